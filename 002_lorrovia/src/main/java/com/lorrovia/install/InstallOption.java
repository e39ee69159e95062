package com.lorrovia.install;

/**
 * A single install option.
 */
public interface InstallOption {

	/**
	 * The revision identifier.
	 */
	public static final String REVISION_ID = "$Id: InstallOption.java,v 1.8.6.1 2007/01/14 18:17:46 devuser Exp $";

	/**
	 * The revision tag.
	 */
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	/**
	 * Get the description to display in the 
	 * install panel.
	 * @return the description
	 */
	public String getDescription();
	
	/**
	 * Get the name to display for this option.
	 * @return the name
	 */
	public String getName();
	
	/**
	 * Determine if this option has that component
	 * as a dependency.
	 * @param component component to check
	 * @return true if this option has that component as a dependency, false otherwise
	 */
	public boolean hasDependency(InstallComponent component);
	
	/**
	 * Returns true if this is a custom option.
	 * @return true or false
	 */
	public boolean isCustom();
	
	/**
	 * Returns true if this is a delete option.
	 * @return true or false
	 */
	public boolean isDelete();
	
	/**
	 * Returns true if this is an install option.
	 * @return true or false
	 */
	public boolean isInstall();

	/**
	 * Returns true if this is a reload option.
	 * @return true or false
	 */
	public boolean isReload();

	/**
	 * Returns true if this is a remove option.
	 * @return true or false
	 */
	public boolean isRemove();
	
	/**
	 * Returns true if this option is a restart option.
	 * @return true or false
	 */
	public boolean isRestart();

	/**
	 * Returns true if this option is a revert option.
	 * @return true or false
	 */
	public boolean isRevert();
	
	/**
	 * Returns true if this option is an update option.
	 * @return true or false
	 */
	public boolean isUpdate();
	
	/**
	 * Determine if the given InstallOption equals this.
	 * @param installOption the option to compare with
	 * @return true if it does, false otherwise
	 */
	public boolean equals(InstallOption installOption);
	
	/**
	 * Determine if the given install option type matches this.
	 * @param installOptionType the option type to compare with
	 * @return true if it does, false otherwise
	 */
	public boolean equals(String installOptionType);
	
	/**
	 * Get the type of this Install Option
	 * @return the type of this option
	 */
	public String getType();
}
