package com.lorrovia.install;

/**
 * A component of an installation.
 */
public interface InstallComponent {
	public static final String REVISION_ID = "$Id: InstallComponent.java,v 1.7.6.1 2007/01/14 18:17:46 devuser Exp $";
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	public static final String ADD_ACTION = "Add";
	public static final String NOOP_ACTION = "No Change";
	public static final String REMOVE_ACTION = "Remove";
	public static final String RELOAD_ACTION = "Reload";
	public static final String REVERT_ACTION = "Revert";
	public static final String UPDATE_ACTION = "Update";
	public static final String OMIT_ACTION = "Omit";

	/**
	 * The array references are final, but their elements are not. Assigning into one changes it
	 * for every user of the interface, so treat these arrays as read-only.
	 */
	public static final String[] updateActions = new String[] { UPDATE_ACTION, REMOVE_ACTION };
	public static final String[] reloadActions = new String[] { RELOAD_ACTION, NOOP_ACTION, REMOVE_ACTION };
	public static final String[] addActions = new String[] { ADD_ACTION, OMIT_ACTION };
	public static final String[] revertActions = new String[] { REVERT_ACTION, REMOVE_ACTION };

	/**
	 * Each required list is its counterpart above minus REMOVE_ACTION or OMIT_ACTION, so a
	 * component offered only these cannot be removed or omitted. Reload keeps NOOP_ACTION in both
	 * forms.
	 */
	public static final String[] requiredUpdateActions = new String[] { UPDATE_ACTION };
	public static final String[] requiredReloadActions = new String[] { RELOAD_ACTION, NOOP_ACTION };
	public static final String[] requiredAddActions = new String[] { ADD_ACTION };
	public static final String[] requiredRevertActions = new String[] { REVERT_ACTION };

	/**
	 * Set the index of this component.
	 * 
	 * @param index
	 *            the index.
	 */
	public void setIndex(int index);

	/**
	 * Get the index of this component.
	 * 
	 * @return the index.
	 */
	public int getIndex();

	/**
	 * Get the currently selected action for this component.
	 * 
	 * @return the currently selected action
	 */
	public String getAction();

	/**
	 * Get the valid actions for this component.
	 * 
	 * @return the valid actions
	 */
	public String[] getActions();

	/**
	 * Get the component's description.
	 * 
	 * @return the description.
	 */
	public String getDescription();

	/**
	 * Get the component's name.
	 * 
	 * @return the component name.
	 */
	public String getName();

	/**
	 * Get the component's sku.
	 * 
	 * @return the component sku.
	 */
	public String getSku();

	/**
	 * Determine whether or not this component is a required component.
	 * 
	 * @return true if this component is required; false otherwise.
	 */
	public boolean isRequired();

	/**
	 * Set the currently selected action for this component.
	 * 
	 * @param action
	 *            the action
	 */
	public void setAction(String action);

	/**
	 * Set the action based on an index.
	 * 
	 * @param index
	 *            the action index.
	 */
	public void setAction(int index);
}
