package com.lorrovia.delivery.swingui;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

/**
 * Description: Abstract class for a Wizard Panel Task which implements built in functionality
 * for the majority of Wizard Panel Tasks.  This class can be subclassed
 * to only implement functionality which needs to be a part of the panel.
 * Other simple functionality can be implemented.
 */
public abstract class WizardPanelTaskBase extends Task {

	// Class level constants
	public static final String REVISION_ID = "$Id: WizardPanelTaskBase.java,v 1.4 2006/04/12 17:16:08 devuser Exp $";
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
	
	// Instance variables
	protected EventListenerList listenerList = new EventListenerList();
	
	// Variables used to lazy load a class
	static Class wizardPanelListenerClass = null;
	
	/**
	 * Constructor
	 */
	protected WizardPanelTaskBase(Form inForm) {
		super(inForm);
	}

	/**
	 * Adds a listener to the listener list that's notified each time the
	 * action status or the panel title changes.
	 * @param l WizardPanelListener
	 */
	public void addWizardPanelListener(WizardPanelListener l) {
		// The listener is stored paired with the WizardPanelListener class, and the fire methods
		// select entries by that same class object. The class is resolved once and cached in a
		// static field.
		listenerList.add((wizardPanelListenerClass == null) 
				? (wizardPanelListenerClass = loadClass("com.lorrovia.delivery.swingui.WizardPanelListener")) : wizardPanelListenerClass, l);
	}

	/**
	 * Indicates whether the panel can finish.  Default implementation returns
	 * false.  Do not call super implementation when overriding.
	 * @return							boolean of whether the panel can finish
	 */
	public boolean canFinish() {
		return false;
	}

	/**
	 * Indicates whether the panel can go to the next panel.  Default implementation
	 * returns false.  Do not call super implementation when overriding.
	 * @return							boolean of whether the panel can go to the next panel.
	 */
	public boolean canNext() {
		return false;
	}

	/**
	 * Indicates whether the panel can go to the previous panel.  Default implementation
	 * returns true.  Do not call super implementation when overriding.
	 * @return							boolean of whether the panel can go to the previous panel.
	 */
	public boolean canPrevious() {
		// Only canPrevious and displayTitlePanel default to true. A subclass that overrides
		// nothing reports that it can neither go next nor finish.
		return true;
	}

	/**
	 * Perform context sensitive help behavior.  Default implementation does nothing.
	 * This should be overridden in a subclass.
	 */
	public void displayHelp() {
		// Implemented in a subclass
	}

	/**
	 * Display the title for the panel.  Default implementation returns true.
	 * @return 		true if panel title should be displayed
	 */
	public boolean displayTitlePanel() {
		return true;
	}

	/**
	 * Perform custom logic when the finish button is selected.  Default
	 * implementation returns false.  Do not call super implementation
	 * when overriding.
	 * @return boolean							boolean of whether the finish button
	 *	 										operation succeeded.
	 */
	public boolean finish() {
		return false;
	}

	/**
	 * This notifies all listeners that the action status has changed.  This 
	 * is a factoring of code used in case another custom listener is implemented.
	 */
	public void fireActionStatusChanged() {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		WizardPanelEvent event = null;
		// getListenerList returns a flat array of (class, listener) pairs, so i steps by 2 from
		// the last pair's class and i+1 is its listener. Listeners registered last are notified
		// first. Example: 3 listeners give length 6 and i = 4, 2, 0.
		for (int i=listeners.length-2; i>=0; i-=2) {
			if (listeners[i]==((wizardPanelListenerClass == null) 
					? (wizardPanelListenerClass = loadClass("com.lorrovia.delivery.swingui.WizardPanelListener")) : wizardPanelListenerClass)) {
				// One event is created lazily and shared by all matching listeners. None is
				// created when no listener is registered.
				if (event == null) {
					event = new WizardPanelEvent(this);
				}
				((WizardPanelListener) listeners[i+1]).actionStatusChanged(event);
			}
		}
	}

	/**
	 * Fires a panel title changed event notification.
	 */
	protected void firePanelTitleChanged() {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		WizardPanelEvent event = null;
		// Same pair walk and ordering as fireActionStatusChanged.
		for (int i=listeners.length-2; i>=0; i-=2) {
			if (listeners[i]==((wizardPanelListenerClass == null) 
					? (wizardPanelListenerClass = loadClass("com.lorrovia.delivery.swingui.WizardPanelListener")) : wizardPanelListenerClass)) {
				if (event == null) {
					event = new WizardPanelEvent(this);
				}
				((WizardPanelListener) listeners[i+1]).panelTitleChanged(event);
			}
		}

	}

	/**
	 * Get the defaulted focused component.  This is used as the default component to receive
	 *	keyboard focus.
	 * @return			the defaulted focused component.  Default is null.
	 */
	public JComponent getDefaultFocusableComponent() {
		return null;
	}

	/**
	 * Return any error that occurred during this panel.  Default implementation
	 * returns NULL.  Override if this panel can return an error.
	 * @return		the error message
	 */
	public String getPanelError() {
		// Null means no error, so callers must handle null.
		return null;
	}

	/**
	 * Return the subtitle for the panel.  Default implementation
	 * returns an empty string.  Override if the panel should
	 * have a subtitle.
	 * @return		the subtitle message
	 */
	public String getPanelSubTitle() {
		// Returns an empty string, not null, by default; getPanelTitle does the same.
		return "";
	}

	/**
	 * Return the title for the panel.  Default implementation
	 * returns an empty string.  Override if the panel should
	 * have a title.
	 * @return		the title message
	 */
	public String getPanelTitle() {
		return "";
	}

	/**
	 * Indicates whether there is another sub panel to be viewed.
	 * Default implementation assumes there are no sub panels.
	 * @return							boolean of whether the next
	 *	 								sub panel exists
	 */
	public boolean hasNextSubPanel() {
		return false;
	}

	/**
	 * Indicates whether there are optional items to go.
	 * @return		boolean of whether there are optional items.
	 */
	public boolean hasOptional() {
		return false;
	}

	/**
	 * Indicates whether there is a previous sub panel to be viewed.
	 * Default implementation assumes there are no sub panels.
	 * @return							boolean of whether there is a
	 *	 								previous sub panel
	 */
	public boolean hasPreviousSubPanel() {
		return false;
	}

	/**
	 * Indicates whether this panel has sub panels.  This indicates
	 * whether next/previous panel should be executed or next/previous
	 * panel sub panel.
	 * @return		boolean indicating whether there are sub panels
	 */
	public boolean hasSubPanels() {
		return false;
	}

	/**
	 * Determines whether help is available for the panel.  Default
	 * implementation returns false.  Override if a help button should
	 * be added to the panel.
	 * @return							boolean of whether help is available for the panel
	 */
	public boolean helpAvailable() {
		return false;
	}

	/**
	 * 	Perform custom logic when the next sub panel button is selected.
	 *	Default implementation returns false.  Do not call super implementation
	 *	when overriding.
	 * @return		boolean of whether the next operation succeeded
	 */
	public boolean nextSubPanel() {
		return false;
	}
	
	/**
	 * Perform custom logic when the previous sub panel button is selected.
	 * Default implementation returns false.  Do not call super implementation
	 * when overriding.
	 * @return		boolean of whether the previous operation succeeded
	 */
	public boolean previousSubPanel() {
		return false;
	}

	/**
	 * Removes a listener from the listener list that's notified each time the
	 * action status or the panel title changes.
	 * @param l WizardPanelListener
	 */
	public void removeActionListener(WizardPanelListener l) {
		// Removes by the same class key used in addWizardPanelListener. Removing a listener that
		// was never added changes nothing.
		listenerList.remove((wizardPanelListenerClass == null) 
				? (wizardPanelListenerClass = loadClass("com.lorrovia.delivery.swingui.WizardPanelListener")) : wizardPanelListenerClass, l);
	}

	/**
	 * Make sure the panel is set up with proper information.  Required
	 * implementation of setupPanel which needs to be implemented.
	 */
	public abstract void setupPanel();

	/**
	 * Default implementation returns false.  Override to true if panel
	 * should be skipped.
	 * @return							boolean of whether the panel
	 *	 								should be skipped.
	 */
	public boolean skipPanel() {
		// WizardPanelTaskManager calls this only after setupPanel, so overrides may rely on state
		// set there.
		return false;
	}

	/**
	 * Validate the current panel information.  Override this method if
	 * there are validations to perform; the default logic reports the
	 * panel as valid to the listener.
	 * @param		listener		validation listener callback
	 */
	public void validateCurrentPanel(PanelValidationListener listener) {
		// The listener is called before this method returns. A null listener throws
		// NullPointerException.
		listener.validationComplete(1);
	}

	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException ex)
		{
			// A missing class surfaces as an Error carrying the ClassNotFoundException as its
			// cause, so callers need not catch a checked exception.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}
}
