package com.lorrovia.install;

public interface InstallComponent {
	/**
	 * These strings are printable labels, and setAction(String) selects by this name, so renaming
	 * one changes both the display and the matching.
	 */
	public static final String ADD_ACTION = "Add";
	public static final String NOOP_ACTION = "No Change";
 	public static final String REMOVE_ACTION = "Remove";
 	public static final String RELOAD_ACTION = "Reload";
 	public static final String REVERT_ACTION = "Revert";
 	public static final String UPDATE_ACTION = "Update";
 	public static final String OMIT_ACTION = "Omit";
 	
 	/**
 	 * Each set begins with the action it is named for. Indexes from setAction(int) and getIndex()
 	 * point into the array returned by getActions(), so reordering a set changes which action an
 	 * index picks.
 	 */
 	public static final String[] updateActions = {InstallComponent.UPDATE_ACTION,InstallComponent.REMOVE_ACTION};
 	public static final String[] reloadActions = {InstallComponent.RELOAD_ACTION,InstallComponent.NOOP_ACTION,InstallComponent.REMOVE_ACTION};
 	public static final String[] addActions = {InstallComponent.ADD_ACTION,InstallComponent.OMIT_ACTION};
 	/**
 	 * Same two actions as addActions in reverse order. The two sets differ only in which action
 	 * sits at index 0.
 	 */
 	public static final String[] omitActions = {InstallComponent.OMIT_ACTION,InstallComponent.ADD_ACTION};
 	public static final String[] revertActions = {InstallComponent.REVERT_ACTION,InstallComponent.REMOVE_ACTION};
 	   	
  	/**
  	 * Each required set is the matching set above minus Remove or Omit, so none of them lets a
  	 * component be taken out.
  	 */
  	public static final String[] requiredUpdateActions = {InstallComponent.UPDATE_ACTION};
 	public static final String[] requiredReloadActions = {InstallComponent.RELOAD_ACTION,InstallComponent.NOOP_ACTION};
 	public static final String[] requiredAddActions = {InstallComponent.ADD_ACTION};
 	public static final String[] requiredRevertActions = {InstallComponent.REVERT_ACTION};

	/**
	 * Set the action associated with this InstallComponent to actionIndex
	 * @param actionIndex index into actions[]
	 * @see #getActions()
	 */
	public abstract void setAction(int actionIndex);
	
	/**
	 * Set the action associated with this InstallComponent to "action"
	 * @param action The named action to be assigned
	 * @see #getActions()
	 */
	public abstract void setAction(String action);

	/**
	 * Returns true if this Component must be installed
	 * @return required true or false
	 */
	public abstract boolean isRequired();

	/**
	 * get the name of the RrrInstallComponent to be installed
	 * @return name
	 */
	public abstract String getName();

	/**
	 * get the sku of the RrrInstallComponent to be installed
	 */
	public abstract String getSku();

	/**
	 * get the description string for the RrrInstallComponent associated with this one
	 */
	public abstract String getDescription();

	/**
	 * get a printable array of String actions associated with this RrInstallComponent
	 * @return String[]
	 */
	public abstract String[] getActions();
	/**
	 * Return the action set for this component
	 * @return the current action
	 * @see #getActions()
	 * @see #setAction(int actionIndex)
	 */
	public abstract String getAction();

	/**
	 * get the index (into actions) of the current RrrInstallComponent action
	 * @return int
	 */
	public abstract int getIndex();

	/**
	 * set the index (into actions) of the current RrrInstallComponent action
	 */
	public abstract void setIndex(int index);
}
