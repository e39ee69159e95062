/*
 * Event whose source must be a WizardPanelTaskBase; each query casts the source and forwards to
 * that task, so listeners read the panel's state at the moment they call.
 */
package com.lorrovia.delivery.swingui;

import java.util.EventObject;

public class WizardPanelEvent extends EventObject {

	private static final long serialVersionUID = 295371623641850293L;

	public WizardPanelEvent(final Object source) {
		super(source);
	}

	public boolean canFinish() {
		return getWizardPanelTask().canFinish();
	}

	public boolean canNext() {
		return getWizardPanelTask().canNext();
	}

	public boolean canPrevious() {
		return getWizardPanelTask().canPrevious();
	}

	public boolean displayTitlePanel() {
		return getWizardPanelTask().displayTitlePanel();
	}

	public String getPanelError() {
		return getWizardPanelTask().getPanelError();
	}

	public String getPanelSubTitle() {
		return getWizardPanelTask().getPanelSubTitle();
	}

	public String getPanelTitle() {
		return getWizardPanelTask().getPanelTitle();
	}

	public WizardPanelTaskBase getWizardPanelTask() {
		// A source of any other type makes this cast, and so every query, throw
		// ClassCastException.
		return (WizardPanelTaskBase)getSource();
	}

	public boolean helpAvailable() {
		return getWizardPanelTask().helpAvailable();
	}
}
