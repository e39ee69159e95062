/*
 * Holds the summary page logic. Titles and HTML text come from the controller, and setupPanel
 * reloads the text into the form's editor pane and moves the caret to the top. The page allows
 * going back and finishing. Default focus goes to the scroll pane because the editor pane itself
 * is not focusable.
 */
package com.lorrovia.delivery.swingui;

import javax.swing.JComponent;

public class SummaryPanelTask extends WizardPanelTaskBase {
	public static final String REVISION_ID = "$Id: SummaryPanelTask.java,v 1.4 2006/04/12 17:16:08 devuser Exp $";
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	private InstallControllerBase controller;

	public SummaryPanelTask(InstallControllerBase controller) {
		super(new SummaryPanelForm());
		this.controller = controller;
		initialize();
		addFormListeners();
	}

	private void addFormListeners() {
	
	}

	public boolean canFinish() {
		return true;
	}

	public boolean canPrevious() {
		return true;
	}

	public JComponent getDefaultFocusableComponent() {
		return getTaskForm().getSummaryScroller();
	}

	/**
	 * standard visible name that is displayed on title panel
	 */
	public String getPanelSubTitle() {
		return controller.getSummaryPanelSubTitle();
	}

	public String getPanelTitle() {
		return controller.getSummaryPanelTitle();
	}

	SummaryPanelForm getTaskForm() {
		return (SummaryPanelForm) this.getForm();
	}

	private void initialize() {

	}

	public void setupPanel() {
		// The text is fetched from the controller each time setupPanel runs rather than once at
		// construction.
		String summaryText = controller.getSummaryHtmlText();
		this.getTaskForm().getSummaryEditorPane().setText(summaryText);
		// Putting the caret at 0 brings the view to the start of the new text.
		this.getTaskForm().getSummaryEditorPane().setCaretPosition(0);
	}

}
