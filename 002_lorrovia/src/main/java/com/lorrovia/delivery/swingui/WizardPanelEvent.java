package com.lorrovia.delivery.swingui;

import java.util.EventObject;

/**
 * Description: Event passed between WizardPanelTasks and Task.
 */
public class WizardPanelEvent extends EventObject {

	// Class level constants
	public static final String REVISION_ID = "$Id: WizardPanelEvent.java,v 1.4 2006/04/12 17:16:08 devuser Exp $";
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
	
	/**
	 * A fixed serialVersionUID keeps serialized forms compatible when this class is recompiled.
	 */
	private static final long serialVersionUID = 295371623641850293L;

	/**
	 * Constructor
	 * @param		inSource		the source of the event
	 */
	public WizardPanelEvent(Object inSource) {
		super(inSource);
	}

	/**
	 * Indicates whether the panel can finish.
	 * @return							boolean of whether the panel can finish
	 */
	public boolean canFinish() {
		// Each query reads the task's state at call time, not a snapshot taken when the event was
		// fired.
		return getWizardPanelTask().canFinish();
	}

	/**
	 * Indicates whether the panel can go to the next panel.
	 * @return							boolean of whether the panel can go to
	 *	 								the next panel
	 */
	public boolean canNext() {
		return getWizardPanelTask().canNext();
	}

	/**
	 * Indicates whether the panel can go to the previous panel.
	 * @return							boolean of whether the panel can go to
	 * 									the previous panel
	 */
	public boolean canPrevious() {
		return getWizardPanelTask().canPrevious();
	}

	/**
	 * Indicates whether the panel title should be displayed
	 * @return							true if panel title should be displayed
	 */
	public boolean displayTitlePanel() {
		return getWizardPanelTask().displayTitlePanel();
	}

	/**
	 * Return any error that occurred during this panel.
	 * @return		the error message
	 */
	public String getPanelError() {
		return getWizardPanelTask().getPanelError();
	}

	/**
	 * Return the subtitle for the panel.
	 * @return		the subtitle message
	 */
	public String getPanelSubTitle() {
		return getWizardPanelTask().getPanelSubTitle();
	}

	/**
	 * Return the title for the panel.
	 * @return		the title message
	 */
	public String getPanelTitle() {
		return getWizardPanelTask().getPanelTitle();
	}

	/**
	 * Returns the WizardPanelTask that generated this event.
	 * @return		WizardPanelTask
	 */
	public WizardPanelTaskBase getWizardPanelTask() {
		// The source must be a WizardPanelTaskBase. Any other source makes this method and every
		// query method throw ClassCastException.
		return (WizardPanelTaskBase) getSource();
	}

	/**
	 * Determines whether help is available for the panel.
	 * @return							boolean of whether help is available for the panel
	 */
	public boolean helpAvailable() {
		return getWizardPanelTask().helpAvailable();
	}
}
