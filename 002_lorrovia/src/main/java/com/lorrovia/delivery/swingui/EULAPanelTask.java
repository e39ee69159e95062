package com.lorrovia.delivery.swingui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.JComponent;

/**
 * Wizard step that allows Next only while the license box is ticked. It reports itself as
 * skippable when the license page cannot be opened.
 */
public class EULAPanelTask extends WizardPanelTaskBase {
	/** The RCS revision id. */
	public static final String REVISION_ID = "$Id: EULAPanelTask.java,v 1.5 2006/04/12 17:16:08 jdoe Exp $";
	
	/** The RCS revision tag. */
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	private InstallControllerBase controller;
	boolean skipPanel = false;
/**
 * @param panelController com.lorrovia.delivery.swingui.InstallControllerBase
 */
public EULAPanelTask(InstallControllerBase panelController) {
	super(new EULAPanelForm());
	controller = panelController;
	// Loads the page during construction, so skipPanel() already has its final answer once the
	// task exists.
	initialize();
	addFormListeners();
}
private void addFormListeners() {
	// add a listener to the accept checkbox
	getTaskForm().getAcceptCheckBox().addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// canNext depends on the checkbox, so every toggle signals a change of action status.
			EULAPanelTask.this.fireActionStatusChanged();
		}
	});
}
/**
 * @return boolean
 */
public boolean canNext() {
	return getTaskForm().getAcceptCheckBox().isSelected();
}
public JComponent getDefaultFocusableComponent() {
	return getTaskForm().getAcceptCheckBox();
}
/**
 * 
 * @return String
 */
public String getPanelSubTitle() {
	return controller.getEULAPanelSubTitle();
}
/**
 * @return java.lang.String
 */
public String getPanelTitle() {
	return controller.getEULAPanelTitle();
}
/**
 * @return com.lorrovia.delivery.swingui.EULAPanelForm
 */
EULAPanelForm getTaskForm() {
	return (EULAPanelForm) getForm();
}
private void initialize() {
	// get the HTML document URL
	URL url = controller.getEULAHtmlURL();
	try {
		// Only an IOException is caught here. A page that fails to open marks the panel as skipped
		// instead of showing an empty pane.
		getTaskForm().getEULATextArea().setPage(url);
	} catch (IOException e) {
		// if we can't open the page, skip this panel
		skipPanel = true;
	}
}
/**
 * Nothing to set up for this panel.
 */
public void setupPanel() {
}
public boolean skipPanel() {
	return skipPanel;
}
}
