/*
 * Callbacks a wizard page task fires when its button states or titles change.
 */
package com.lorrovia.delivery.swingui;

import java.util.EventListener;

public interface WizardPanelListener extends EventListener {

	public void actionStatusChanged(WizardPanelEvent panelEvent);

	public void panelTitleChanged(WizardPanelEvent panelEvent);
}
