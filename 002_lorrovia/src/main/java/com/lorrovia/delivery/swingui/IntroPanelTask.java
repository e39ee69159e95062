/*
 * Holds the intro page logic. At construction it loads the controller's intro HTML URL into the
 * form's editor pane, and it marks the page to be skipped if that load throws an IOException. The
 * page allows moving forward but not back, and it asks for no title panel.
 */
package com.lorrovia.delivery.swingui;

import java.io.IOException;
import java.net.URL;

public class IntroPanelTask extends WizardPanelTaskBase {
    public static final String REVISION_ID = "$Id: IntroPanelTask.java,v 1.4 2006/04/12 17:16:08 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
    
	private InstallControllerBase controller;

	/**
	 * This flag is set only by initialize and stays false unless setPage threw.
	 */
	boolean skipPanel = false;
	
	public IntroPanelTask(InstallControllerBase controller) {
		super(new IntroPanelForm(controller));
		this.controller = controller;
		initialize();
		addFormListeners();
	}

	private void addFormListeners() {

	}

	public boolean canNext() {
		return true;
	}

	public boolean canPrevious() {
		return false;
	}

	public boolean displayTitlePanel() {
		return false;
	}

	IntroPanelForm getTaskForm() {
		return (IntroPanelForm) this.getForm();
	}

	private void initialize() {

		URL url = controller.getIntroHtmlURL();

		try {
			// An IOException while opening this URL is the only case that turns on skipping.
			this.getTaskForm().getIntroEditorPane().setPage(url);
		} catch (IOException e) {
			skipPanel = true;
		}
	}

	public void setupPanel() {

	}
	
	public boolean skipPanel() {
		return this.skipPanel;
	}

}
