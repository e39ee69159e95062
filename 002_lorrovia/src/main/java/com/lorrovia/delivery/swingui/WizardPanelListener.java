package com.lorrovia.delivery.swingui;

import java.util.EventListener;

/**
 * Description: This is the API for event listeners to provide the appropriate behavior
 * when wizard panel status or title changes.
 */
public interface WizardPanelListener extends EventListener {

	// Interface level constants
	public static final String REVISION_ID = "$Id: WizardPanelListener.java,v 1.4 2006/04/12 17:16:08 devuser Exp $";
	/**
	 * Listeners are called in reverse registration order, all sharing one event whose source is
	 * the firing WizardPanelTaskBase.
	 */
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
	
	/**
	 * This is called when one of the actions is enabled or disabled
	 */
	public void actionStatusChanged(WizardPanelEvent e);

	/**
	 * This is called when the panel title or subtitle is changed
	 */
	public void panelTitleChanged(WizardPanelEvent e);
}
