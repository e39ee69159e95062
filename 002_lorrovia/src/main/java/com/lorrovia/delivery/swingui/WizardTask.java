package com.lorrovia.delivery.swingui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * Description: A Swing based task that executes in a task frame.
 * This task is appropriately named in that the task operates like
 * a Wizard.
 */
public class WizardTask extends Task {

	// Class level constants
	public static final String REVISION_ID = "$Id: WizardTask.java,v 1.5 2006/04/12 17:16:08 devuser Exp $";
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	// Instance variables.
	private JFrame frame;

	/**
	 * Constructor
	 * @param						frame for the panel to execute in
	 */
	public WizardTask(JFrame inTaskFrame) {
		this(inTaskFrame, null);
	}

	/**
	 * Constructor
	 * @param						frame for the panel to execute in
	 * @param						installation controller for the wizard task
	 */
	public WizardTask(JFrame inTaskFrame, InstallControllerBase inInstallController) {
		// The form is built before frame is set. initialize runs from this constructor, before
		// subclass field initializers. addFormListeners needs frame, so it comes last, and a null
		// frame throws NullPointerException there.
		super(new WizardForm(inInstallController));
    	frame = inTaskFrame;
    	initialize();
    	addFormListeners();
	}

	/**
	 * Adds form listeners to simplify the process of navigating through the wizard
	 */		
	protected void addFormListeners() {
		// Setup the default button
		frame.getRootPane().setDefaultButton(getTaskForm().getNextButton());
		// Focusing Previous or Next makes it the default button, so Enter activates it. When focus
		// leaves both, Next becomes the default again.
		FocusAdapter resetDefaultButton = new FocusAdapter() {
			public void focusGained(FocusEvent inEvent) {
				JButton b = (JButton) inEvent.getSource();
				frame.getRootPane().setDefaultButton(b);
			}
			public void focusLost(FocusEvent inEvent) {
				if (!getTaskForm().getPreviousButton().hasFocus() && !getTaskForm().getNextButton().hasFocus()) {
					frame.getRootPane().setDefaultButton(getTaskForm().getNextButton());
				}
			}
		};
		getTaskForm().getPreviousButton().addFocusListener(resetDefaultButton);
		getTaskForm().getNextButton().addFocusListener(resetDefaultButton);
	}

	/**
	 * Return the form cast to a wizard form.
	 * @return		wizard form
	 */
	public WizardForm getTaskForm() {
		return (WizardForm) getForm();
	}

	/**
	 * Subclasses can implement, by default a no-op.
	 */
	protected void initialize() {
	}
}
