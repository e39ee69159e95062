package com.lorrovia.install;

/**
 * Convenience interface for minimal "option-like" functionality
 */
public interface InstallOption  {
	/**
	 * get the id (aka name or title)  of the Option
	 * @return id String
	 */
	public abstract String getName();
	/**
	 * @return the description of the option
	 */
	public abstract String getDescription();
	/**
	 * get the type associated with the Option
	 * @return type String
	 * @see #equals(String)
	 */
	public abstract String getType();
	/**
	 * @return true if option is to restart the process
	 */
	public abstract boolean isRestart();
	/**
	 * @return true if option is to update a key 
	 */
	public abstract boolean isUpdate(); 
	/**
	 * @return true if option is to remove/prune a key or class
	 */
	public abstract boolean isDelete();
	/**
	 * @return true if option is to cause classes to be reloaded
	 */
	public abstract boolean isReload();
	/**
	 * @return true if option is to remove a key or class
	 */
	public abstract boolean isRemove();
	/**
	 * @return true if option is to return to previous key value or tree
	 */
	public abstract boolean isRevert();
	/**
	 * @return true if option is available for install 
	 */
	public abstract boolean isInstall();
	/**
	 * @return true if option is associated with a custom action
	 */
	public abstract boolean isCustom();
	/**
	 * @param item the type name to test
	 * @return true if  type equals this object is of type "name"
	 * @see #getType()
	 */
	public abstract boolean equals(String item);
	/**
	 * @param installOption the option to test
	 * @return true if  this object equals this object in the name or type field
	 * @see "getName()"
	 * @see #getType()
	 */
	public abstract boolean equals(InstallOption installOption);
	/**
	 * @param installOption the item to test for dependencies
	 * @return true if parent object has a dependency associated with this object
	 */
	public abstract boolean hasDependency(InstallComponent installOption);
}
