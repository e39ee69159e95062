/*
 * Gives install code one set of default owner, group, directory-permission and file-permission
 * strings chosen for the running platform. A static initializer builds exactly one map when the
 * class loads: WindowsConstants when the file separator is a backslash, otherwise ISeriesConstants
 * when Util.getOsLetter() returns 'Q', otherwise UnixConstants. Each String getter looks its key
 * up in that single shared map and casts the result to String. The map classes all delegate the
 * Map interface to a HashMap. A subclass's no-arg constructor lets the base seed owner and group
 * first, then its own initialise adds the permission keys and overwrites those two.
 */
package com.lorrovia.install;

import com.lorrovia.delivery.util.Util;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Some constants used in building the global permissions file
 * A clearinghouse for values that might be OS dependent.
 */
public class Constants {
    public static final String REVISION_ID = "$Id: Constants.java,v 1.6 2006/06/20 21:31:51 jdoe Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
    /**
     * Assigned once in the static block; every branch sets it, so it is non-null after class
     * loading and is read by all getters.
     */
    private static ConstantMap theConstants = null;
    static {
        // The separator test runs first, so the OS-letter check is consulted only on platforms
        // whose separator is not a backslash.
        if (File.separatorChar == '\\') {
            theConstants = new WindowsConstants();
        }
        else if (Util.getOsLetter() == 'Q') {
            theConstants = new ISeriesConstants();
        }
        else {
            theConstants = new UnixConstants();
        }
    }

    private Constants() {
    }

    /**
     * Same value as getDirectoryPerms1()
     */
    public static String getDirectoryPerms() {
        // Like every String getter here, returns null if the key has been removed from the shared
        // map, and throws ClassCastException if a non-String value was put under it.
        return ((String) theConstants.get("DIRECTORY_PERMS_1"));
    }

    public static String getDirectoryPerms1() {
        return ((String) theConstants.get("DIRECTORY_PERMS_1"));
    }

    public static String getDirectoryPerms2() {
        return ((String) theConstants.get("DIRECTORY_PERMS_2"));
    }

    public static String getDirectoryPerms3() {
        return ((String) theConstants.get("DIRECTORY_PERMS_3"));
    }

    /**
     * Same value as getFilePerms1()
     */
    public static String getFilePerms() {
        return ((String) theConstants.get("FILE_PERMS_1"));
    }

    public static String getFilePerms1() {
        return ((String) theConstants.get("FILE_PERMS_1"));
    }

    public static String getFilePerms2() {
        return ((String) theConstants.get("FILE_PERMS_2"));
    }

    public static String getFilePerms3() {
        return ((String) theConstants.get("FILE_PERMS_3"));
    }

    public static String getOwnerName() {
        return ((String) theConstants.get("OWNER_NAME"));
    }

    public static String getGroupName() {
        return ((String) theConstants.get("GROUP_NAME"));
    }

    /**
     * Hands out the shared map itself, not a copy, so put, remove or clear through it changes what
     * every static getter returns from then on.
     */
    public static ConstantMap getConstants() {
        return (theConstants);
    }

    /**
     * Forwards each Map operation to the wrapped HashMap; raw types mean any key or value type is
     * accepted, though the getters expect String values.
     */
    private static class CommonConstants implements Map, ConstantMap {
        public static final String REVISION_ID = "$Id: Constants.java,v 1.6 2006/06/20 21:31:51 jdoe Exp $";
        public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
        private HashMap theConstantValues = null;

        /**
         * Seeds OWNER_NAME and GROUP_NAME; because initialise is private, this always calls the
         * base version, and a subclass constructor runs its own initialise afterwards to overwrite
         * them.
         */
        @SuppressWarnings("unused")
        protected CommonConstants() {
            theConstantValues = new HashMap();
            initialise();
        }

        /**
         * Copies the given entries into a new HashMap and skips initialise, so no default owner or
         * group is added; keys absent from m read back as null.
         */
        @SuppressWarnings("unchecked")
        protected CommonConstants(Map m) {
            theConstantValues = new HashMap(m);
        }

        private void initialise() {
            put("OWNER_NAME", "lawson");
            put("GROUP_NAME", "lawson");
        }

        public void clear() {
            theConstantValues.clear();
        }

        public boolean containsKey(Object key) {
            return (theConstantValues.containsKey(key));
        }

        public boolean containsValue(Object value) {
            return (theConstantValues.containsValue(value));
        }

        /**
         * Returns the HashMap's backing view, so removing through entrySet, keySet or values also
         * removes from the constants.
         */
        public Set entrySet() {
            return (theConstantValues.entrySet());
        }

        public Object get(Object key) {
            return (theConstantValues.get(key));
        }

        public boolean isEmpty() {
            return (theConstantValues.isEmpty());
        }

        public Set keySet() {
            return (theConstantValues.keySet());
        }

        public Object put(Object key, Object value) {
            return (theConstantValues.put(key, value));
        }

        @SuppressWarnings("unchecked")
		public void putAll(Map t) {
            theConstantValues.putAll(t);
        }

        public Object remove(Object key) {
            return (theConstantValues.remove(key));
        }

        public int size() {
            return (theConstantValues.size());
        }

        public Collection values() {
            return (theConstantValues.values());
        }
    }

    private static class WindowsConstants extends CommonConstants {
        public static final String REVISION_ID = "$Id: Constants.java,v 1.6 2006/06/20 21:31:51 jdoe Exp $";
        public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

        /**
         * After super() has put owner and group, this class's initialise adds the six permission
         * keys and replaces both names, giving eight entries.
         */
        @SuppressWarnings("unused")
        protected WindowsConstants() {
            super();
            initialise();
        }

        @SuppressWarnings("unchecked")
        protected WindowsConstants(Map m) {
            super(m);
        }

        private void initialise() {
            put("DIRECTORY_PERMS_1", "F,F,F");
            put("DIRECTORY_PERMS_2", "F,F,F");
            put("DIRECTORY_PERMS_3", "F,F,F");
            put("FILE_PERMS_1", "F,F,R");
            put("FILE_PERMS_2", "F,R,R");
            put("FILE_PERMS_3", "F,R,R");
            put("OWNER_NAME", "Administrators");
            put("GROUP_NAME", "users");
        }
    }

    private static class UnixConstants extends CommonConstants {
        public static final String REVISION_ID = "$Id: Constants.java,v 1.6 2006/06/20 21:31:51 jdoe Exp $";
        public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

        @SuppressWarnings("unused")
        protected UnixConstants() {
            super();
            initialise();
        }

        @SuppressWarnings("unchecked")
        protected UnixConstants(Map m) {
            super(m);
        }

        /**
         * Re-puts owner and group with the same values the base constructor already set, so the
         * Unix map also ends with eight entries.
         */
        private void initialise() {
            put("DIRECTORY_PERMS_1", "775");
            put("DIRECTORY_PERMS_2", "775");
            put("DIRECTORY_PERMS_3", "770");
            put("FILE_PERMS_1", "444");
            put("FILE_PERMS_2", "444");
            put("FILE_PERMS_3", "440");
            put("OWNER_NAME", "lawson");
            put("GROUP_NAME", "lawson");
        }
    }

    private static class ISeriesConstants extends CommonConstants {
        public static final String REVISION_ID = "$Id: Constants.java,v 1.6 2006/06/20 21:31:51 jdoe Exp $";
        public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

        @SuppressWarnings("unused")
        protected ISeriesConstants() {
            super();
            initialise();
        }

        @SuppressWarnings("unchecked")
        protected ISeriesConstants(Map m) {
            super(m);
        }

        /**
         * Differs from the Unix set only in the first two directory entries and in the group name.
         */
        private void initialise() {
            put("DIRECTORY_PERMS_1", "777");
            put("DIRECTORY_PERMS_2", "777");
            put("DIRECTORY_PERMS_3", "770");
            put("FILE_PERMS_1", "444");
            put("FILE_PERMS_2", "444");
            put("FILE_PERMS_3", "440");
            put("OWNER_NAME", "lawson");
            put("GROUP_NAME", "0");
        }
    }
}
