package com.lorrovia.install;

import com.lorrovia.delivery.util.OsUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Constants
 * <p>
 * Purpose: Platform specific constants used by the application.
 */
public class
Constants
{
    /**
     * Set once in the static block below from the platform and never replaced, so every getter
     * reads the same shared map.
     */
    private static ConstantMap theConstants = null;

    /**
     * CommonConstants - Key-Value pair storage that is used by the platform specific classes.
     */
    private static class
    CommonConstants
    implements ConstantMap, Map<String, String>
    {
        private Map<String, String> theConstantValues = null;

        /**
         * CommonConstants - Object instantiater
         */
        protected CommonConstants()
        {
            // The map is created before initialise runs, so the puts there and in subclasses
            // always have a map to write to.
            theConstantValues = new HashMap<String, String>();
            // initialise is private, so this call runs CommonConstants' own version even while a
            // subclass is being built. The subclass constructor then runs its own and overwrites
            // the owner and group.
            this.initialise();
        }

        /**
         * CommonConstants - Object instantiater that will "overwrite" the default value
         * with what is in the provided map.
         * @param override - Map of settings to be used instead of defaults.
         */
        protected CommonConstants(Map<String, String> override)
        {
            // The entries are copied from override and initialise is not run, so any key missing
            // from override has no value.
            theConstantValues = new HashMap<String, String>(override);
        }

        /**
         * initialise - load the default values for all of the constants.
         */
        private void initialise()
        {
            this.put("OWNER_NAME", "lawson");
            this.put("GROUP_NAME", "lawson");
        }

        @Override
        public void clear() { theConstantValues.clear(); }

        @Override
        public boolean containsKey(Object key) { return theConstantValues.containsKey(key); }

        @Override
        public boolean containsValue(Object value) { return theConstantValues.containsValue(value); }

        @Override
        public Set<Entry<String, String>> entrySet() { return theConstantValues.entrySet(); }

        @Override
        public String get(Object key) { return theConstantValues.get(key); }

        @Override
        public boolean isEmpty() { return theConstantValues.isEmpty(); }

        @Override
        public Set<String> keySet() { return theConstantValues.keySet(); }

        @Override
        public String put(String key, String value) { return theConstantValues.put(key, value); }

        @Override
        public void putAll(Map<? extends String, ? extends String> t) { theConstantValues.putAll(t); }

        @Override
        public String remove(Object key) { return theConstantValues.remove(key); }

        @Override
        public int size() { return theConstantValues.size(); }

        @Override
        public Collection<String> values() { return theConstantValues.values(); }
    }
    
    /**
     * WindowsConstants - Windows specific key-value pairs that will be used if the System is
     * a Windows OS.
     */
    private static class
    WindowsConstants
    extends CommonConstants
    {
        /**
         * WindowsConstants - Object instantiater that overrides the defaults
         * with the Windows specific values.
         */
        protected WindowsConstants()
        {
            // super() stores the common defaults first, and the values below then replace them.
            super();
            this.initialise();
        }
        
        /**
         * initialise - set all Windows specific constants
         */
        private void initialise()
        {
            this.put("DIRECTORY_PERMS_1", "F,F,F");
            this.put("DIRECTORY_PERMS_2", "F,F,F");
            this.put("DIRECTORY_PERMS_3", "F,F,F");
            this.put("FILE_PERMS_1", "F,F,R");
            this.put("FILE_PERMS_2", "F,R,R");
            this.put("FILE_PERMS_3", "F,R,R");
            // These replace the common default owner and group.
            this.put("OWNER_NAME", "Administrators");
            this.put("GROUP_NAME", "Users");
        }
    }

    /**
     * UnixConstants - Constants that are specific to Unix like platforms.
     */
    private static class
    UnixConstants
    extends CommonConstants
    {
        /**
         * UnixConstants - Object instantiater that overrides the defaults
         * with the Unix specific values.
         */
        protected UnixConstants()
        {
            super();
            this.initialise();
        }

        /**
         * initialise - set all Unix specific constants
         */
        private void initialise()
        {
            this.put("DIRECTORY_PERMS_1", "775");
            this.put("DIRECTORY_PERMS_2", "775");
            this.put("DIRECTORY_PERMS_3", "770");
            this.put("FILE_PERMS_1", "444");
            this.put("FILE_PERMS_2", "444");
            this.put("FILE_PERMS_3", "440");
            this.put("OWNER_NAME", "lawson");
            this.put("GROUP_NAME", "lawson");
        }
    }

    /**
     * ISeriesConstants - IBM ISeries specific constants.
     */
    private static class
    ISeriesConstants
    extends CommonConstants
    {
       /**
        * ISeriesConstants - Object instantiater that overrides the defaults
        * with the ISeries specific values.
        */
        protected ISeriesConstants()
        {
            super();
            this.initialise();
        }
        
        /**
         * initialise - set all ISeries specific constants
         */
        private void initialise()
        {
            this.put("DIRECTORY_PERMS_1", "777");
            this.put("DIRECTORY_PERMS_2", "777");
            this.put("DIRECTORY_PERMS_3", "770");
            this.put("FILE_PERMS_1", "444");
            this.put("FILE_PERMS_2", "444");
            this.put("FILE_PERMS_3", "440");
            this.put("OWNER_NAME", "lawson");
            this.put("GROUP_NAME", "0");
        }
    }

    /**
     * Static constructor to get the constants for
     * the correct platform.
     */
    static
    {
        // Order matters: Windows is checked before iSeries, and any other platform gets the Unix
        // set. The choice is made once, when the class loads.
        if (OsUtil.isWin())
        {
            theConstants = new WindowsConstants();
        }
        else if (OsUtil.isISeries())
        {
            theConstants = new ISeriesConstants();
        }
        else
        {
            theConstants = new UnixConstants();
        }
    }

    /**
     * Constants 
     * <p>
     * Constructor - set to private so that it
     * will never be called.
     */
    private
    Constants() { }

    /**
     * getDirectoryPerms - Return the Directory Permissions based on the System.
     * @return String of Directory Permissions
     */
    public static String
    getDirectoryPerms()
    {
        // Reads the same key as getDirectoryPerms1.
        return theConstants.get("DIRECTORY_PERMS_1");
    }

    /**
     * getDirectoryPerms1 - Return the Directory Permissions based on the System.
     * @return String of Directory Permissions
     */
    public static String
    getDirectoryPerms1()
    {
        return theConstants.get("DIRECTORY_PERMS_1");
    }

    /**
     * getDirectoryPerms2 - Return the Directory Permissions based on the System.
     * @return String of Directory Permissions
     */
    public static String
    getDirectoryPerms2()
    {
        return theConstants.get("DIRECTORY_PERMS_2");
    }
    /**
     * getDirectoryPerms3 - Return the Directory Permissions based on the System.
     * @return String of Directory Permissions
     */
    public static String
    getDirectoryPerms3()
    {
        return theConstants.get("DIRECTORY_PERMS_3");
    }

    /**
     * getFilePerms - Return the File Permissions based on the System.
     * @return String of File Permissions
     */
    public static String
    getFilePerms()
    {
        // Reads the same key as getFilePerms1.
        return theConstants.get("FILE_PERMS_1");
    }

    /**
     * getFilePerms1 - Return the File Permissions based on the System.
     * @return String of File Permissions
     */
    public static String
    getFilePerms1()
    {
        return theConstants.get("FILE_PERMS_1");
    }

    /**
     * getFilePerms2 - Return the File Permissions based on the System.
     * @return String of File Permissions
     */
    public static String
    getFilePerms2()
    {
        return theConstants.get("FILE_PERMS_2");
    }

    /**
     * getFilePerms3 - Return the File Permissions based on the System.
     * @return String of File Permissions
     */
    public static String
    getFilePerms3()
    {
        return theConstants.get("FILE_PERMS_3");
    }

    /**
     * getOwnerName - Return the name of the owner based on the System.
     * @return String of the owners name for the System
     */
    public static String
    getOwnerName()
    {
        return theConstants.get("OWNER_NAME");
    }

    /**
     * getGroupName - Return the name of the group based on the System.
     * @return String of the group name for the System
     */
    public static String
    getGroupName()
    {
        return theConstants.get("GROUP_NAME");
    }

    /**
     * getConstants - returns the ConstantMap that has all of the constant attributes based
     * on the System.
     * @return ConstantMap having all of the appropriate Key-Value pairs
     */
    public static ConstantMap
    getConstants()
    {
        // Returns the shared instance itself, not a copy. Typed as ConstantMap, it offers callers
        // no way to change values.
        return theConstants;
    }
}
