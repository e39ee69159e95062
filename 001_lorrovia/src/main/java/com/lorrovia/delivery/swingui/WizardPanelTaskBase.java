/*
 * Base for one wizard page's task. By default it allows Previous but not Next or Finish, and has
 * no help, sub-panels, title text or error. Subclasses override these queries and call
 * fireActionStatusChanged or firePanelTitleChanged, so listeners added through
 * addWizardPanelListener read the new state through a WizardPanelEvent. WizardPanelTaskManager
 * runs setupPanel before it asks skipPanel.
 */
package com.lorrovia.delivery.swingui;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

public abstract class WizardPanelTaskBase extends Task {

	protected EventListenerList listenerList = new EventListenerList();

	protected WizardPanelTaskBase(final Form form) {
		super(form);
	}

	public void addWizardPanelListener(final WizardPanelListener l) {
		listenerList.add(WizardPanelListener.class, l);
	}

	public boolean canFinish() {
		return false;
	}

	public boolean canNext() {
		return false;
	}

	public boolean canPrevious() {
		return true;
	}

	public void displayHelp() {
	}

	public boolean displayTitlePanel() {
		return true;
	}

	public boolean finish() {
		return false;
	}

	protected void fireActionStatusChanged() {
		final Object[] listeners = listenerList.getListenerList();
		WizardPanelEvent e = null;
		// EventListenerList stores class and listener pairs in one array, so the loop steps by two
		// from the last pair and calls the newest listener first; one event is built, and only if
		// some listener exists.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == WizardPanelListener.class) {
				if (e == null) {
					e = new WizardPanelEvent(this);
				}
				((WizardPanelListener)listeners[i + 1]).actionStatusChanged(e);
			}
		}
	}

	protected void firePanelTitleChanged() {
		Object[] listeners = listenerList.getListenerList();
		WizardPanelEvent e = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == WizardPanelListener.class) {
				if (e == null) {
					e = new WizardPanelEvent(this);
				}
				((WizardPanelListener)listeners[i + 1]).panelTitleChanged(e);
			}
		}
	}

	public JComponent getDefaultFocusableComponent() {
		return null;
	}

	public String getPanelError() {
		return null;
	}

	public String getPanelSubTitle() {
		return "";
	}

	public String getPanelTitle() {
		return "";
	}

	public boolean hasNextSubPanel() {
		return false;
	}

	public boolean hasOptional() {
		return false;
	}

	public boolean hasPreviousSubPanel() {
		return false;
	}

	public boolean hasSubPanels() {
		return false;
	}

	public boolean helpAvailable() {
		return false;
	}

	public boolean nextSubPanel() {
		return false;
	}

	public boolean previousSubPanel() {
		return false;
	}

	/**
	 * Removes one registration of l from the same list addWizardPanelListener fills.
	 */
	public void removeActionListener(final WizardPanelListener l) {
		listenerList.remove(WizardPanelListener.class, l);
	}

	public abstract void setupPanel();

	public boolean skipPanel() {
		return false;
	}

	public void validateCurrentPanel(final PanelValidationListener listener) {
		// By default, validation completes immediately.
		listener.validationComplete(1);
	}
}
