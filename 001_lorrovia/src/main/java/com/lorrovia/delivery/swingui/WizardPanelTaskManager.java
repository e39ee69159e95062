/*
 * Holds the page tasks in order, with a cursor on the current one. Moving forward or back scans
 * from the cursor, runs setupPanel on each candidate and passes over any task whose skipPanel is
 * true.
 */
package com.lorrovia.delivery.swingui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class WizardPanelTaskManager {

	private int currentPanelTaskNumber = 0;
	private List<WizardPanelTaskBase> wizardPanelTaskList = new ArrayList<WizardPanelTaskBase>();

	public void add(final WizardPanelTaskBase wizardPanelTask) {
		wizardPanelTaskList.add(wizardPanelTask);
	}

	public void addAll(final Collection<? extends WizardPanelTaskBase> collection) {
		wizardPanelTaskList.addAll(collection);
	}

	public boolean canInstall() {
		// True on the last task; with an empty list size-1 is -1, so a cursor of 0 also counts.
		return currentPanelTaskNumber >= wizardPanelTaskList.size() - 1;
	}

	private int findNextValidPanel() {
		for (int panelTaskNumber = currentPanelTaskNumber + 1; panelTaskNumber < wizardPanelTaskList.size(); panelTaskNumber++) {
			final WizardPanelTaskBase panelTask = getPanelTask(panelTaskNumber);
			panelTask.setupPanel();
			if (!panelTask.skipPanel()) {
				return panelTaskNumber;
			}
		}
		// Callers need a later unskipped task: if -1 is stored as the cursor, getCurrentPanelTask
		// fails with IndexOutOfBoundsException.
		return -1;
	}
	
	private int findPreviousValidPanel() {
		for (int panelTaskNumber = currentPanelTaskNumber - 1; panelTaskNumber > -1; panelTaskNumber--) {
			final WizardPanelTaskBase panelTask = getPanelTask(panelTaskNumber);
			panelTask.setupPanel();
			if (!panelTask.skipPanel()) {
				return panelTaskNumber;
			}
		}
		return -1;
	}
	
	public WizardPanelTaskBase getCurrentPanelTask() {
		return getPanelTask(currentPanelTaskNumber);
	}

	public WizardPanelTaskBase getFirstPanelTask() {
		// Starting at -1 makes the forward scan begin at index 0; if task 0 skips and task 1 does
		// not, the cursor lands on 1.
		currentPanelTaskNumber = -1;
		return getNextPanelTask();
	}

	public WizardPanelTaskBase getNextPanelTask() {
		currentPanelTaskNumber = findNextValidPanel();
		return getCurrentPanelTask();
	}

	private WizardPanelTaskBase getPanelTask(final int panelTaskNumber) {
		return wizardPanelTaskList.get(panelTaskNumber);
	}

	public WizardPanelTaskBase getPreviousPanelTask() {
		currentPanelTaskNumber = findPreviousValidPanel();
		return getCurrentPanelTask();
	}

	public boolean hasNextSubPanelTask() {
		return getCurrentPanelTask().hasNextSubPanel();
	}

	public boolean hasPreviousPanelTask() {
		if (hasPreviousSubPanelTask()) {
			return true;
		}

		// find the preceding non-skip task
		return findPreviousValidPanel() != -1;
	}

	public boolean hasPreviousSubPanelTask() {
		return getCurrentPanelTask().hasPreviousSubPanel();
	}
}
