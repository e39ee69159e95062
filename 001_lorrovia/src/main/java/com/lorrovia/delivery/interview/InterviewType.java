package com.lorrovia.delivery.interview;

import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.Util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class represents a type for an value definition.
 */
public class InterviewType {
    // the type name of a boolean value
    private static final String BOOLEAN_TYPE = "boolean";

    // the type name suffix of a directory value
    private static final String DIRECTORY_TYPE = "directory";

    // the type name suffix of a file value
    private static final String FILE_TYPE = "file";

    // the type name prefix of a password value
    private static final String PASSWORD_TYPE = "password";

    // the type name of an option value
    private static final String OPTION_TYPE = "option";

    // the value used to indicate a boolean true type
    public static final String TRUE_VALUE = "TRUE";

    // the value used to indicate a boolean false type
    public static final String FALSE_VALUE = "FALSE";

    // the type string provided by the user(IE. Boolean, Directory, etc..)
    private String displayType = null;

    // the array of options allow on this type
    private InterviewOption[] options;

    // the pattern string given by the user
    // IE. [0-9]+
    private String pattern = null;

    // the type string in all lowercase
    private String type = null;

    // indicates if blank string is allow
    private boolean allowBlank = false;

    // indicates if this value is expandable
    private boolean expandable = true;

    // indicates if this question value is saveable
    private boolean savable = true;

    // indicates if this value can be encrypted
    private boolean encryptable = true;

    // indicates if this question value is maskable
    private boolean maskable = true;

    /**
     * Basic ctor.
     */
    public InterviewType() {
        // With an empty type name every type test (boolean, file, directory, option, password) is
        // false.
        type = "";
        displayType = "";
    }

    /**
     * 
     * @param theType
     *            String the display value for this type, optionally followed by ':' and a pattern
     */
    public InterviewType(String theType) {
        String ivtype = theType;
        // Lowercased before the split, so the built-in patterns below apply only when no ':' is
        // present.
        String lcType = ivtype.toLowerCase();

        int pos = ivtype.indexOf(':');

        if (pos >= 0) {
            // Everything after the first ':' is the pattern. For example, "Name:[a-z]+" gives type
            // "name" with pattern "[a-z]+" instead of the built-in name pattern.
            pattern = ivtype.substring(pos + 1);
            ivtype = ivtype.substring(0, pos);
        } else if (lcType.equals("name")) {
            pattern = "[A-Za-z0-9_]+";
        } else if (lcType.equals("qualifiedname")) {
            pattern = "[A-Za-z0-9_]+([.][A-Za-z0-9_]+)+";
        } else if (lcType.equals("nameorqualifiedname")) {
            pattern = "[A-Za-z0-9_]+([.][A-Za-z0-9_]+)*";
        } else if (lcType.equals("number") || lcType.equals("port")) {
            // validate() uses String.matches, which must match the whole value, so "12a" fails.
            pattern = "^[0-9]+";
        } else if (lcType.equals("signedinteger")) {
            pattern = "[+-]{0,1}[0-9]+";
        } else if (lcType.equals("email")) {
            pattern = Util.getEmailPattern();
        } else if (lcType.equals("dn")) {
            pattern = Util.getDNPattern();
        } else {
            pattern = null;
        }

        displayType = ivtype;
        type = ivtype.toLowerCase();
    }

    /**
     * 
     * @return InterviewOption[] an array of options associated with this type or null if none
     */
    public InterviewOption[] getOptions() {
        return options;
    }

    /**
     * 
     * @return boolean true if this type has options
     */
    public boolean hasOptions() {
        return options != null;
    }

    /**
     * returns true if this is a BOOLEAN_TYPE or an option type with TRUE/FALSE options
     * 
     * @return boolean
     */
    public boolean isBooleanType() {
        // Boolean either by name, or as an option type with exactly two options TRUE and FALSE, in
        // either order and ignoring case.
        return type.equals(BOOLEAN_TYPE)
                || (isOptionType() && hasOptions() && options.length == 2 && ((TRUE_VALUE
                        .equalsIgnoreCase(options[0].getValue()) && FALSE_VALUE.equalsIgnoreCase(options[1].getValue())) || (FALSE_VALUE
                        .equalsIgnoreCase(options[0].getValue()) && TRUE_VALUE.equalsIgnoreCase(options[1].getValue()))));
    }

    /**
     * returns true if this is an OPTION_TYPE
     * 
     * @return boolean
     */
    public boolean isOptionType() {
        return type.equals(OPTION_TYPE);
    }

    /**
     * returns true if this is a DIRECTORY_TYPE
     * 
     * @return boolean
     */
    public boolean isDirectoryType() {
        // Suffix match, so any type name ending in "directory", such as "existingdirectory",
        // counts.
        return type.endsWith(DIRECTORY_TYPE);
    }

    /**
     * returns true if this is a FILE_TYPE
     * 
     * @return boolean
     */
    public boolean isFileType() {
        return type.endsWith(FILE_TYPE);
    }

    /**
     * 
     * @return boolean - is this type a PASSWORD_TYPE
     */
    public boolean isPasswordType() {
        // Prefix match: any type name beginning with "password" counts.
        return type.startsWith(PASSWORD_TYPE);
    }

    /**
     * 
     * @return boolean true if blank string is allowed
     */
    public boolean allowBlank() {
        return allowBlank;
    }

    /**
     * 
     * @param theOptions
     *            InterviewOption[] an array of options to be associated with this type
     */
    public void setOptions(InterviewOption[] theOptions) {
        options = theOptions;
    }

    /**
     * 
     * @return String the display value for this type
     */
    @Override
    public String toString() {
        return displayType;
    }

    /**
     * Checks if the given a_value is valid given this type.
     * 
     * @param a_value
     *            String the given value
     * @param quick
     *            boolean quick check flag (not used)
     * @return String null if not valid, otherwise it returns a properly formatted/expanded a_value
     */
    public String validate(String a_value, boolean quick) {
        String value = a_value;

        if (value == null) {
            return null;
        }

        // If blanks are allowed, an all-whitespace value is returned as "" before any pattern or
        // type check.
        if (allowBlank && value.trim().length() < 1) {
            return value.trim();
        }

        // Checked before options, so a TRUE/FALSE option type also accepts yes/no/on/off and
        // returns TRUE_VALUE or FALSE_VALUE.
        if (isBooleanType()) {
            if (value.equalsIgnoreCase("true")) {
                return TRUE_VALUE;
            }
            if (value.equalsIgnoreCase("yes")) {
                return TRUE_VALUE;
            }
            if (value.equalsIgnoreCase("on")) {
                return TRUE_VALUE;
            }
            if (value.equalsIgnoreCase("false")) {
                return FALSE_VALUE;
            }
            if (value.equalsIgnoreCase("no")) {
                return FALSE_VALUE;
            }
            if (value.equalsIgnoreCase("off")) {
                return FALSE_VALUE;
            }

            return null;
        } else if (hasOptions()) {
            for (int i = 0; i < options.length; i++) {
                if (options[i].getValue().equalsIgnoreCase(value)) {
                    return value;
                }
            }
            return null;
        }
        // The pattern is checked first; the file, directory, port and url checks below run only if
        // it matches.
        if (pattern != null && !value.matches(pattern)) {
            return null;
        } else if (isFileType()) {
            // An existing file passes. "existing..." types require one. A path naming a directory
            // fails. Otherwise the path needs a parent part: "sample.txt" fails, while
            // "out/sample.txt" passes even if "out" is absent.
            File file = new File(value);
            if (file.isFile()) {
                return value;
            } else if (type.startsWith("existing")) {
                return null;
            } else if (file.isDirectory()) {
                return null;
            } else {
                file = file.getParentFile();
                if (file == null) {
                    return null;
                }
            }
        } 
        else if (isDirectoryType()) {
            // Existence is checked on the value as typed, while the cleaned path below is what is
            // returned.
            File dir = new File(value);

            value = Util.fixPath(value);
            // Strips trailing separators, e.g. "/opt/app//" becomes "/opt/app".
            while (value.endsWith(File.separator)) {
                value = value.substring(0, value.length() - 1);
            }

            // On Windows the path must start with a drive letter or a backslash, so relative paths
            // fail.
            if (OsUtil.isWin() && !value.matches("^[a-zA-Z]:.*") && !value.matches("^\\\\.+\\.*")) {
                return null;
            }

            if (dir.isDirectory()) {
                return value;
            } else if (type.startsWith("existing")) {
                return null;
            } else if (dir.isFile()) {
                return null;
            } else if (dir.getParentFile() == null) {
                return null;
            }
        } else if (type.equals("port")) {
            // Digits only, so signs and spaces fail before parsing. Range 1 to 65535: "0" fails,
            // "65535" passes, and "99999999999" fails in parseInt.
            if (!value.matches("[0-9]+")) {
                return null;
            }

            int i;
            try {
                i = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // too many digits for an int
                return null;
            }
            if (i < 1 || i > 65535) {
                return null;
            }
        }
        else if (type.endsWith("url")) {
            try {
                URL url = new URL(value);
                value = url.toExternalForm();
            } catch (MalformedURLException e) {
                return null;
            }
        }
        // Types with no specific check return the value unchanged once the pattern passes.
        return value;
    }

    /**
     * 
     * @return Returns the pattern.
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * @return Returns the allowBlank.
     */
    public boolean isAllowBlank() {
        return allowBlank;
    }

    /**
     * @param allowBlank
     *            The allowBlank to set.
     */
    public void setAllowBlank(boolean allowBlank) {
        this.allowBlank = allowBlank;
    }

    /**
     * @return Returns the expandable.
     */
    public boolean isExpandable() {
        return expandable;
    }

    /**
     * @param expandable
     *            The expandable to set.
     */
    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    /**
     * @param savable
     *            The savable parameter to set.
     */
    public void setSavable(boolean savable) {
        this.savable = savable;
    }

    /**
     * @return Returns the savable.
     */
    public boolean isSavable() {
        return savable;
    }

    /**
     * @param encryptable
     *            The encryptable to set.
     */
    public void setEncryptable(boolean encryptable) {
        this.encryptable = encryptable;
    }

    /**
     * @return Returns the encryptable.
     */
    public boolean isEncryptable() {
        return encryptable;
    }

    /**
     * @param maskable
     *            The maskable to set.
     */
    public void setMaskable(boolean maskable) {
        this.maskable = maskable;
    }

    /**
     * @return Returns the maskable.
     */
    public boolean isMaskable() {
        return maskable;
    }

}
