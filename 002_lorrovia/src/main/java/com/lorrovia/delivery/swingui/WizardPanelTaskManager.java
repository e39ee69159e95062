package com.lorrovia.delivery.swingui;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Description: Manages a list of WizardPanelTasks.  This handles the logic for identifying
 * the current panel task, the next and the previous panel task.
 */
class WizardPanelTaskManager {

	// Class level constants
	public static final String REVISION_ID = "$Id: WizardPanelTaskManager.java,v 1.5 2006/04/12 17:16:08 devuser Exp $";
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
	
	// Instance variables
	private int currentPanelTaskNumber = 0;
	/**
	 * Raw list: every element must be a WizardPanelTaskBase, or getPanelTask throws
	 * ClassCastException.
	 */
	private ArrayList wizardPanelTaskList = new ArrayList();

	/**
	 * Constructor
	 */
	public WizardPanelTaskManager() {
	}
	
	/**
	 * Adds a WizardPanelTaskBase object the the wizard panel task list.
	 * @param					WizardPanelTaskBase to add
	 */
	public void add(WizardPanelTaskBase inWizardPanelTask) {
		wizardPanelTaskList.add(inWizardPanelTask);
	}

	/**
	 * Adds a collection of WizardPanelTaskBase objects to the wizard panel task list.
	 * @param					Collection to add
	 */
	public void addAll(Collection inWizardPanelTasked) {
		wizardPanelTaskList.addAll(inWizardPanelTasked);
	}

	/**
	 * Whether the actual installation can start.  This means that
	 * we have reached the last panel in the wizard.
	 * @return		boolean of whether install can start
	 */
	public boolean canInstall() {
		// True once the current index reaches the last entry. With 4 panels, index 3 gives 3 >= 3.
		// An empty list also yields true (0 >= -1).
		return currentPanelTaskNumber >= wizardPanelTaskList.size() - 1;
	}
	
	/**
	 * Finds the next valid panel starting from the current
	 * panel.
	 */
	private int findNextValidPanel() {
		for (int index = currentPanelTaskNumber + 1; index < wizardPanelTaskList.size(); index++) {
			// Setup the panel prior to checking if it should be skipped
			WizardPanelTaskBase panel = getPanelTask(index);
			// setupPanel runs on every candidate examined, including ones then skipped, and also
			// when only hasNextPanelTask or hasPreviousPanelTask is asked.
			panel.setupPanel();
			if (!panel.skipPanel()) {
				return index;
			}
		}
		// -1 means none was found. getNextPanelTask and getPreviousPanelTask store it, and the
		// following getCurrentPanelTask then throws IndexOutOfBoundsException, so check
		// hasNextPanelTask or hasPreviousPanelTask first.
		return -1;  // Default state
	}

	/**
	 * Finds the previous valid panel starting from the current
	 * panel.
	 */
	private int findPreviousValidPanel() {
		for (int index = currentPanelTaskNumber - 1; index > -1; index--) {
			// Setup the panel prior to checking if it should be skipped
			WizardPanelTaskBase panel = getPanelTask(index);
			panel.setupPanel();
			if (!panel.skipPanel()) {
				return index;
			}
		}
		return -1;  // Default state
	}

	/**
	 * Gets the currently executing wizard panel task.
	 * @return		WizardPanelTask
	 */
	public WizardPanelTaskBase getCurrentPanelTask() {
		// Throws IndexOutOfBoundsException when the list is empty or the index is -1.
		return getPanelTask(currentPanelTaskNumber);
	}
	
	/**
	 * Gets the first panel in the installation process.
	 * @return		WizardPanelTask
	 */
	public WizardPanelTaskBase getFirstPanelTask() {
		// Set the current panel task number to -1 because
		// getNextPanelTask will use that information.
		currentPanelTaskNumber = -1;
		return getNextPanelTask();
	}

	/**
	 * Gets the next valid panel task and makes it the current one.
	 */
	public WizardPanelTaskBase getNextPanelTask() {
		currentPanelTaskNumber = findNextValidPanel();

		// Retrieve the current panel task and return it.
		return getCurrentPanelTask();
	}
	
	/**
	 * Gets the WizardPanelTaskBase object at the specified index.
	 * @param					int index to retrieve
	 * @return					WizardPanelTaskBase at index
	 */
	private WizardPanelTaskBase getPanelTask(int inIndex) {
		return (WizardPanelTaskBase) wizardPanelTaskList.get(inIndex);
	}

	/**
	 * Gets the previous WizardPanelTask in the installation process.  There will
	 * always be a previous WizardPanelTask because you cannot go backwards until
	 * at least the first panel is invoked.
	 * @return						Previous WizardPanelTask
	 */
	public WizardPanelTaskBase getPreviousPanelTask() {
		currentPanelTaskNumber = findPreviousValidPanel();

		// Retrieve the previous panel task and return it.
		return getCurrentPanelTask();
	}

	/**
	 * Returns true if there is a next panel task or if there is a next
	 * sub panel.
	 * @return						boolean if there is a next panel.
	 */
	public boolean hasNextPanelTask() {
		// Sub panels of the current task take precedence, and the panel search runs only when
		// there are none.
		if (hasNextSubPanelTask()) {
			return true;
		}
		return findNextValidPanel() != -1;
	}

	/**
	 * Returns true if there are sub panels and there is another
	 * sub panel.  Returns false if no sub panels or there can
	 * be no next panel for the current sub panel.
	 * @return						boolean if there is a next panel.
	 */
	public boolean hasNextSubPanelTask() {	
		return getCurrentPanelTask().hasNextSubPanel();
	}
	
	/**
	 * Returns true if there is a previous panel task or if there is a
	 * previous sub panel.
	 * @return						boolean if there is a previous panel.
	 */
	public boolean hasPreviousPanelTask() {
		if (hasPreviousSubPanelTask()) {
			return true;
		}
		return findPreviousValidPanel() != -1;
	}

	/**
	 * Returns true if there are sub panels and there is another
	 * sub panel.  Returns false if no sub panels or there can
	 * be no previous panel for the current sub panel.
	 * @return						boolean if there is a previous panel.
	 */
	public boolean hasPreviousSubPanelTask() {	
		return getCurrentPanelTask().hasPreviousSubPanel();
	}
}
