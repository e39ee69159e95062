package com.lorrovia.delivery.interview;

import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a wrapper for the context in which an interview can be evaluated. This has the answers and the
 * external environment in which the interview is running.
 *
 *
 */
public class InterviewContext {

    public static enum Condition {
        INVALID, VALID, NEGATABLE
    }

    private final Answers answers;

    private final Answers alt;

    private Map<String, String> env = new HashMap<String, String>();

    /**
     * Construct an instance.
     */
    public InterviewContext(Answers theAnswers, Map<String, String> env, Answers configFile) {

        this.answers = theAnswers;
        this.env = env;
        this.alt = configFile;

        // Publishes HOSTNAME and FULLHOSTNAME as system properties, which getAnswer consults last,
        // so %HOSTNAME% can resolve. If the lookup fails they are not set.
        try {
            InetAddress lh = InetAddress.getLocalHost();
            System.setProperty("HOSTNAME", lh.getHostName());
            System.setProperty("FULLHOSTNAME", lh.getCanonicalHostName());
        } catch (UnknownHostException e) {
        }

    }

    /**
     * Return true if the given check script works.
     */
    boolean checkAnswers(InterviewReader.Validator validateScript, String prefix, List<String> scriptOutput) {
        if (validateScript == null) {
            return true;
        }

        try {
            // The answers are written before the validator runs, even when unchanged, so the
            // script sees current values. A write failure counts as a failed check.
            answers.saveAs(answers.getAnswerFile());
        } catch (IOException e) {
            return false;
        }

        return validateScript.run(prefix, answers, env, scriptOutput);
    }

    /**
     * Evaluate a string containing % characters to produce a string for the given type.
     *
     * @param value
     *            the string
     * @param type
     *            the desired InterviewType
     * @return the evaluated answer
     */
    public String evaluate(String value, InterviewType type, String prefix) {
        if (value == null) {
            return null;
        }

        if (type == null) {
            type = new InterviewType();
        }
        final StringBuilder sb = new StringBuilder(value);

        // Replace sub-strings delimited by % with the value of the corresponding answer.
        int mark = -1;
        for (int i = 0; i < sb.length(); ++i) {
            // When the type is not expandable nothing is replaced. With A="/opt", "%A%/x" becomes
            // "/opt/x". An unpaired trailing % stays literal.
            if (type.isExpandable() && sb.charAt(i) == '%') {
                if (mark < 0) {
                    // This is the start of an answer keyword.
                    mark = i;
                } else {
                    // This is the end of an answer keyword.
                    String tag = sb.substring(mark + 1, i);
                    sb.replace(mark, i + 1, getAnswer(tag, prefix, null));
                    // Scanning restarts at the inserted text, so tags inside an answer are
                    // expanded too; if A is "%B%", B is expanded next.
                    i = mark - 1;
                    mark = -1;
                }
            }
        }

        // Types whose name ends in "directory" or "file" get the result normalized as a path.
        if (type.toString().endsWith("directory") || type.toString().endsWith("file")) {
            return Util.fixPath(new File(sb.toString()).toString());
        } else {
            return sb.toString();
        }
    }

    /**
     * Retrieve an answer from the external environment. If the fully qualified name doesn't exist, the short name will
     * be attempted. If that fails, then the defaults will be attempted. If none of that works, then use Util.getEnv()
     * and if that doesn't work then check the system properties.
     *
     * @param tag
     *            the answer fully qualified name (prefix concatenated to short name) to look for
     * @param defaultValue
     *            value to return when answer is missing from answer & default
     * @return the answer or an empty string if it doesn't exist
     */
    public String getAnswer(String tag, String prefix, String defaultValue) {
        // Lookup order: prefixed name in answers, then in alt; plain name in answers, then alt;
        // then the default, env, Util.getEnv(), system property, and finally "".
        String value = null;

        // PREFIX is reserved. With prefix "db", "%PREFIX%.log" expands to "db.log"; with no prefix
        // it gives "".
        if (tag.equals("PREFIX")) {
            if (prefix == null) {
                return "";
            } else {
                return prefix;
            }
        }

        if (prefix != null && answers != null) {
            value = answers.getAnswer(prefix + "." + tag);
            if (value == null && alt != null) {
                value = alt.getAnswer(prefix + "." + tag);
            }
            if (value == null) {
                value = answers.getAnswer(tag);
            }
        }

        if (value == null && answers != null) {
            value = answers.getAnswer(tag);
        }
        if (value == null && alt != null) {
            value = alt.getAnswer(tag);
        }
        if (value == null) {
            // Try the default value next.
            value = defaultValue;
        }
        if (value == null && env != null) {
            // Try our environment.
            value = env.get(tag);
        }
        if (value == null) {
            // Try Collie's environment.
            value = (String) Util.getEnv().get(tag);
        }

        if (value == null) {
            // This never returns null; a name found nowhere yields "".
            value = System.getProperty(tag, "");
        }
        return value;
    }

    /**
     * Put an answer value in the answer collection, also under the prefixed name when a prefix is given.
     */
    public void putAnswer(String tag, String value, String prefix, boolean isDefault, InterviewType type) {
        if (prefix != null) {

            // With a prefix the value is stored twice, so tag HOST with prefix db stores both HOST
            // and DB.HOST.
            answers.putAnswer(tag, value, type);
            answers.putAnswer(prefix + "." + tag, value, type);
        } else {
            answers.putAnswer(tag, value, type);
        }
    }

    /**
     * Save the current answers to disk.
     */
    public void saveAnswers() throws IOException {
        answers.save();
    }

    /** check if given commmand is on PATH */
    public boolean onPath(String isCmd) {
        // env must contain PATH, or this throws NullPointerException. Each entry is checked for
        // the bare name and, on Windows, also with .exe, .bat and .cmd.
        String[] path = env.get("PATH").split(File.pathSeparator);
        for (int i = 0; i < path.length; i++) {
            String dir = path[i];
            if (new File(dir, isCmd).isFile()) {
                return true; // unix
            }
            if (OsUtil.isWin()) {
                if (new File(dir, isCmd + ".exe").isFile()) {
                    return true;
                }
                if (new File(dir, isCmd + ".bat").isFile()) {
                    return true;
                }
                if (new File(dir, isCmd + ".cmd").isFile()) {
                    return true;
                }
            }
        }
        return false;
    }

}
