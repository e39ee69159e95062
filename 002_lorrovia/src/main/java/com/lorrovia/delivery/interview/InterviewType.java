/*
 * Describes one interview answer type, parsed from a type string, and checks candidate answers
 * against it. The constructor splits off an explicit regex after a colon, or picks a built-in
 * regex for a known type name, and builds the email and DN expressions from smaller fragments.
 * validate then runs, in order: boolean word mapping, the option list set through setOptions, the
 * regex, and file, directory, port or URL checks chosen from the lowercase type name. It returns
 * the accepted, possibly normalized, value, or null on rejection.
 */
package com.lorrovia.delivery.interview;

import com.lorrovia.delivery.util.Util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implements the type of an Interview.
 */
public class InterviewType
{
    public static final String REVISION_ID = "$Id: InterviewType.java,v 1.6 2006/04/12 17:16:11 devuser Exp $";
    public static final String REVISION_TAG =
        "$Name: delivery_1_4_14 $";

    /**
     * The type tests use these differently: boolean must equal the type, directory and file need
     * only end it (so existingfile also qualifies), and password need only start it.
     */
    private static final String BOOLEAN_TYPE = "boolean";
    private static final String DIRECTORY_TYPE = "directory";
    private static final String FILE_TYPE = "file";
    private static final String PASSWORD_TYPE = "password";
    /**
     * validate returns these canonical spellings for every accepted boolean answer, whatever word
     * and case was typed.
     */
    public static final String TRUE_VALUE  = "TRUE";
    public static final String FALSE_VALUE = "FALSE";

    /**
     * displayType keeps the caller's case for toString, while type holds the lowercase name,
     * without any colon suffix, that all type tests read.
     */
    private String displayType = null;
    /**
     * Null means no fixed choices; a non-null array, even an empty one, makes validate accept only
     * listed values.
     */
    private InterviewOption[] options;
    /**
     * Null skips the regex check; otherwise the whole answer must match, because String.matches
     * anchors at both ends.
     */
    private String pattern = null;
    private String type = null;

    /**
     * Builds a distinguished-name regex in layers: a quoted-string fragment, then one key=value
     * pair, then plus-joined multi-valued RDNs, then the full separator-joined name. Character
     * classes use Java's && intersection to remove excluded characters from the printable range.
     */
    private static String getDNPattern()
    {
        final String allLettersNums = "A-Za-z0-9";
        final String hexChar = "A-Fa-f0-9";
        final String hexPair = "[" + hexChar + "]{2}";
        final String specialChar = "\\x2C\\x3D\\x2B\\x3C\\x3E\\x23\\x3B";
        final String backwhackCode = "\\x5C";
        final String quoteChar = "\\x22";
        final String printCharSp = "\\x20-\\x7E";
        final String literalBackWhack = "\\\\";
        final String literalPlus = "\\+";

        StringBuffer sb = null;
        sb = new StringBuffer();
        // Quoted string: a quote, then lazily any allowed printable character or a backslash
        // followed by an excluded character or two hex digits, then a closing quote.
        sb.append("("); //quotestring
        sb.append("[");
        sb.append(quoteChar);
        sb.append("]");
        sb.append("(");
        sb.append("[");
        sb.append(printCharSp);
        sb.append("&&");
        sb.append("[^");
        sb.append(quoteChar);
        sb.append(backwhackCode);
        sb.append(specialChar);
        sb.append("]");
        sb.append("]");
        sb.append("|");
        sb.append(literalBackWhack);
        sb.append("(");
        sb.append(quoteChar);
        sb.append(backwhackCode);
        sb.append(specialChar);
        sb.append("|");
        sb.append("(" + hexPair + ")");
        sb.append(")");
        sb.append(")");
        sb.append(")");
        sb.append("*?");
        sb.append("[");
        sb.append(quoteChar);
        sb.append("]");
        sb.append(")");
        final String quoteStringRe = sb.toString();

        sb = new StringBuffer();
        // The key is either letters and digits or a dotted numeric identifier such as 2.5.4.3.
        sb.append("(");
        sb.append("(");

        sb.append("[");
        sb.append(allLettersNums);
        sb.append("]");

        sb.append("+?");
        sb.append(")");
        sb.append("|");
        sb.append("(");

        sb.append("\\d+([.]\\d+?)*");

        sb.append(")");
        sb.append(")");

        sb.append("=");

        // The value is escaped text, a hash followed by hex pairs, or the quoted-string fragment.
        sb.append("(");
        sb.append("(");
        sb.append("(");
        sb.append("[");

        sb.append(printCharSp);
        sb.append("&&");
        sb.append("[^");
        sb.append(backwhackCode);
        sb.append(specialChar);
        sb.append("]");
        sb.append("]");
        sb.append("|");
        sb.append(literalBackWhack);
        sb.append("(");
        sb.append("[");
        sb.append(backwhackCode);
        sb.append(specialChar);
        sb.append(quoteChar);
        sb.append("]");
        sb.append("|");
        sb.append("(");
        sb.append(hexPair);
        sb.append(")");
        sb.append(")");
        sb.append(")");
        sb.append("+?");
        sb.append(")");
        sb.append("|");
        sb.append("(");
        sb.append("#");
        sb.append("(");
        sb.append(hexPair);
        sb.append(")");
        sb.append("+?");
        sb.append(")");
        sb.append("|");
        sb.append("(");
        sb.append(quoteStringRe);
        sb.append(")");
        sb.append(")");
        final String sValRdn = sb.toString();

        sb = new StringBuffer(sValRdn);
        sb.append("(");
        sb.append(literalPlus);
        sb.append(sValRdn);
        sb.append(")");
        sb.append("*");
        final String rdn = sb.toString();

        // RDNs are joined by a fixed separator escape that may carry one space on either side.
        sb = new StringBuffer();
        sb.append(rdn);
        sb.append("(");
        sb.append("\\x20{0,1}\\x2C\\x20{0,1}");
        sb.append(rdn);
        sb.append(")*");
        final String dnPattern = sb.toString();

        return dnPattern;
    }

    private static String getEmailPattern()
    {
        final String sp                  = "\\x20";//space
        final String special             = "\\x3C\\x3E\\x28\\x29\\x5B\\x5D\\x5C\\x2E\\x2C\\x3B\\x3A\\x40\\x22\\x00-\\x1F\\x7F";
        final String mustEscape          = sp + special;
        // ch is any character in the base range minus the must-escape set; escapePair lets those
        // excluded characters appear after a backslash.
        final String ch                  = "[\\x00-\\x7F&&[^" + mustEscape + "]]";
        final String literalBackWhack    = "\\\\";
        final String escapePair          = literalBackWhack + "[" + mustEscape + "]";
        final String quoteChar           = "[\\x22]";
        final String xc                  = "\\x0D\\x0A\\x22\\x5C";
        final String qchar               = "[\\x00-\\x7F&&[^"+xc+"]]";
        final String xchar               = "["+xc+"]";

        StringBuffer sb = null;
        sb = new StringBuffer();
        sb.append("(");
        sb.append(ch);
        sb.append("|");
        sb.append("(");
        sb.append(escapePair);
        sb.append(")");
        sb.append(")");
        sb.append("+?");
        final String atom = sb.toString();

        // Atoms are joined by single dots, so a leading, trailing or doubled dot fails; for
        // example, a..b is rejected.
        sb = new StringBuffer();
        sb.append("(");
        sb.append(atom);
        sb.append("([.]");
        sb.append(atom);
        sb.append(")");
        sb.append("*?");
        sb.append(")");
        final String dotString = sb.toString();

        sb = new StringBuffer();
        sb.append(quoteChar);
        sb.append("(");
        sb.append("(");
        sb.append(literalBackWhack);
        sb.append(xchar);
        sb.append(")");
        sb.append("|");
        sb.append(qchar); //qtext
        sb.append(")");
        sb.append("+?");
        sb.append(quoteChar);
        final String quoteString = sb.toString();

        //localpart
        sb = new StringBuffer();
        sb.append("(");
        sb.append("(");
        sb.append(dotString);
        sb.append(")");
        sb.append("|");
        sb.append("(");
        sb.append(quoteString);
        sb.append(")");
        sb.append(")");
        final String localpart = sb.toString();


        //domain
        sb = new StringBuffer();
        // A domain label starts with a letter and ends with a letter or digit, with hyphens only
        // inside. A label may instead be a hash and digits or a bracketed four-part dotted number.
        final String name = "[A-Za-z]+?[A-Za-z0-9-]*?[A-Za-z0-9]+?";
        final String octothorpNum = "[#]\\d+?";
        final String arpaAddr = "[\\x5B]\\d{1,3}[.]\\d{1,3}[.]\\d{1,3}[.]\\d{1,3}[\\x5D]";
        sb.append("(");
        sb.append("(");
        sb.append(name);
        sb.append(")");
        sb.append("|");
        sb.append("(");
        sb.append(octothorpNum);
        sb.append(")");
        sb.append("|");
        sb.append("(");
        sb.append(arpaAddr);
        sb.append(")");
        sb.append(")");

        sb.append("([.]");
        sb.append("(");
        sb.append("(");
        sb.append(name);
        sb.append(")");
        sb.append("|");
        sb.append("(");
        sb.append(octothorpNum);
        sb.append(")");
        sb.append("|");
        sb.append("(");
        sb.append(arpaAddr);
        sb.append(")");
        sb.append(")");
        sb.append(")*?");

        final String domain = sb.toString();

        sb = new StringBuffer();
        sb.append(localpart);
        sb.append("[@]");
        sb.append(domain);
        return sb.toString();
    }

    /**
     * A colon splits an explicit regex from the name: "string:[a-z]+" gives type string and
     * pattern [a-z]+. Without a colon, the lowercase name selects a built-in pattern or none. A
     * null argument throws NullPointerException.
     */
    public InterviewType(String theType)
    {
        String ivtype = theType;
        String lcType = ivtype.toLowerCase();
        int pos = ivtype.indexOf(':');
        if (pos >= 0)
        {
            pattern = ivtype.substring(pos + 1);
            ivtype = ivtype.substring(0, pos);
        }
        else if (lcType.equals("name"))
        {
            pattern = "[A-Za-z0-9_]+";
        }
        else if (lcType.equals("qualifiedname"))
        {
            pattern = "[A-Za-z0-9_]+([.][A-Za-z0-9_]+)+";
        }
        else if (lcType.equals("nameorqualifiedname"))
        {
            pattern = "[A-Za-z0-9_]+([.][A-Za-z0-9_]+)*";
        }
        else if (lcType.equals("number") ||
                 lcType.equals("port"))
        {
            pattern = "[0-9]+";
        }
        else if (lcType.equals("signedinteger"))
        {
            pattern = "[+-]{0,1}[0-9]+";
        }
        else if (lcType.equals("email"))
        {
            pattern = getEmailPattern();
        }
        else if (lcType.equals("dn"))
        {
            pattern = getDNPattern();
        }
        else
        {
            pattern = null;
        }
        this.displayType = ivtype;
        this.type = ivtype.toLowerCase();
    }

    public InterviewOption[] getOptions()
    {
        return options;
    }

    public boolean hasOptions()
    {
        return (options != null);
    }

    public boolean isBooleanType()
    {
        return type.equals(BOOLEAN_TYPE);
    }

    public boolean isDirectoryType()
    {
        return type.endsWith(DIRECTORY_TYPE);
    }

    public boolean isFileType()
    {
        return type.endsWith(FILE_TYPE);
    }

    public boolean isPasswordType()
    {
        return type.startsWith(PASSWORD_TYPE);
    }

    public void setOptions(InterviewOption[] options)
    {
        this.options = options;
    }

    public String toString()
    {
        return this.displayType;
    }

    /**
     * The first applicable check decides: booleans and option lists return at once and so bypass
     * the pattern and the type checks. Null means rejected.
     */
    public String validate(String value, boolean quick)
    {
        if (value == null)
        {
            return null;
        }
        if (isBooleanType())
        {
            if (value.equalsIgnoreCase("true"))
                return TRUE_VALUE;
            if (value.equalsIgnoreCase("yes"))
                return TRUE_VALUE;
            if (value.equalsIgnoreCase("on"))
                return TRUE_VALUE;
            if (value.equalsIgnoreCase("false"))
                return FALSE_VALUE;
            if (value.equalsIgnoreCase("no"))
                return FALSE_VALUE;
            if (value.equalsIgnoreCase("off"))
                return FALSE_VALUE;
            return null;
        }

        // The match ignores case but returns the answer as typed, not the option's spelling.
        if (hasOptions())
        {
            for (int i = 0; i < options.length; ++i)
            {
                if (options[i].getValue().equalsIgnoreCase(value))
                {
                    return value;
                }
            }
            return null;
        }

        if (pattern != null && !value.matches(pattern))
        {
            return null;
        }

        // An existing file passes. Otherwise, unless the type starts with existing, the answer
        // must not be a directory and must have a parent path: out.txt is rejected, logs/out.txt
        // is accepted.
        if (isFileType())
        {
            File file = new File(value);
            if (file.isFile())
            {
                return value;
            }
            else if (type.startsWith("existing"))
            {
                return null;
            }
            else if (file.isDirectory())
            {
                return null;
            }
            file = file.getParentFile();
            if (file == null)
            {
                return null;
            }
        }
        else if (isDirectoryType())
        {
            // The File is built before fixPath and separator stripping, so the existence tests use
            // the answer as typed while the cleaned string is returned.
            File dir = new File(value);

            value = Util.fixPath(value);

            // strip trailing separators
            while (value.endsWith(File.separator))
            {
                value = value.substring(0, value.length() - 1);
            }
            // With backslash separators, the answer must start with a drive letter and colon:
            // C:\tmp passes, tmp\data is rejected.
            if (File.separatorChar == '\\' && !value.matches("^[a-zA-Z]:.*"))
            {
                return null;
            }
            if (dir.isDirectory())
            {
                return value;
            }
            else if (type.startsWith("existing"))
            {
                return null;
            }
            else if (dir.isFile())
            {
                return null;
            }
            if (dir.getParentFile() == null)
            {
                return null;
            }
        }
        else if (type.equals("port"))
        {
            // The digits check repeats here because a colon pattern can replace the built-in one.
            // 99999999999 fails in parseInt and is rejected, as are 0 and 65536.
            if (!value.matches("[0-9]+"))
            {
                return null;
            }
            int i;
            try
            {
                i = Integer.parseInt(value);
            }
            catch (NumberFormatException e)
            {
                return null;
            }
            if (i < 1 || i > 65535)
            {
                return null;
            }
        }
        else if (type.endsWith("url"))
        {
            try
            {
                // Any type ending in url is parsed with java.net.URL, and the URL's external form
                // is returned instead of the input text.
                URL url = new URL(value);
                value = url.toExternalForm();
            }
            catch (MalformedURLException e)
            {
                return null;
            }
        }
        return value;
    }
}
