package com.lorrovia.delivery.interview;

import com.lorrovia.delivery.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Methods specific to the MP interview.
 */
public class InterviewContext {

    public static final String REVISION_ID  = "$Id: InterviewContext.java,v 1.4.2.2.2.1 2007/09/14 21:07:22 builduser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    private final Answers answers;
    private final Answers alt;
    private final Map env;

    /**
     * alt is a fallback answer set and may be null. env is read whenever no answer or default
     * matches, so it must not be null for such lookups.
     */
    public InterviewContext(Answers cfg, Map env, Answers alt) {

        answers = cfg;
        this.env = env;
        this.alt = alt;

        /*
         * Add hostname and fullhostname attributes into properties
         */
        try {
            // The host names are published as JVM-wide system properties, which getAnswer consults
            // last, so %HOSTNAME% can be expanded. If the host cannot be resolved, they expand to
            // "".
            InetAddress lh = InetAddress.getLocalHost();
            System.setProperty("HOSTNAME", lh.getHostName());
            System.setProperty("FULLHOSTNAME", lh.getCanonicalHostName());
        }
        catch (UnknownHostException e) {
            // ignore error
        }
    }

    /**
     * Saves the answers and runs the validation script on them. The output
     * of the script is collected in the given list.
     *
     * @param deliveryDir  the directory holding the validation script
     * @param validateScript a delivery specified script that will report validation errors
     * @param answerPrefix  the prefix passed to the validation script
     * @param vector  vector to collect validation error messages
     * @return true if answers are ok
     */
    boolean checkAnswers(String deliveryDir,
                         String validateScript,
                         String answerPrefix,
                         List vector) {

        // Without a script, the answers are accepted without being saved.
        if (validateScript == null)
            return true;

        try {
            // The script reads the answer file by path, so the answers must be written before it
            // runs. A failed save counts as invalid answers.
            answers.save();
        }
        catch (IOException ioe) {
            return false;
        }
        if (vector == null)
            vector = new ArrayList();

        // Run the cmdfile to check the answers

        String av[] = validateScript.split(" ");
        // The script path is deliveryDir joined directly to the first word, so deliveryDir needs a
        // trailing separator. For example, "/d/" with "check.sh -v" gives "/d/check.sh". The split
        // is on single spaces, so two spaces in a row produce an empty argument.
        List vc = Util.startCommand(deliveryDir + av[0], null);
        vc.add(answers.getAnswerFile());
        if (answerPrefix != null)
            vc.add(answerPrefix);
        Util.addToCommand(vc, av, 1);
        int vcLen = vc.size();
        String cmdarg[] = new String[av.length - 1 + vcLen];
        for (int i = 0; i < vcLen; i++) {
            cmdarg[i] = (String)vc.get(i);
        }
        for (int i = 1; i < av.length; i++) {
            cmdarg[i + vcLen - 1] = av[i];
        }

        if (vector == null)
            vector = new ArrayList();
        // Only exit code 0 counts as valid. The script output is collected into the list.
        return Util.run(vector, cmdarg, Util.makeEnv(env), false) == 0;
    }

    /**
     * Given a string value, substitute any variables that are present with
     * their interview values. If the type is "file" or "directory", then file
     * paths are adjusted for UNIX/DOS systems.
     *
     * @param value the string value to evaluate
     * @param type the question type
     * @param prefix the prefix used in the interview
     * @return the substituted string
     */
    public String evaluate(String value, String type, String prefix) {

        if (value == null)
            return null;

        StringBuffer sb = new StringBuffer(value);

        int start = -1;
        // The text between each pair of '%' is replaced by its answer, for example "%HOME%/bin"
        // with HOME=/u gives "/u/bin". Scanning resumes at the start of the inserted text, so
        // answers that contain %TAG% are expanded in turn. An answer that expands back to itself
        // never terminates. A single unmatched '%' is left as it is.
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == '%') {
                if (start < 0)
                    start = i;
                else {
                    String tag = sb.substring(start + 1, i);
                    sb.replace(start, i + 1, getAnswer(tag, prefix, null));
                    start = start - 1;
                    i = start;
                    start = -1;
                }
            }
        }
        // type must not be null. Types ending in "directory" or "file" get their path fixed.
        if (type.endsWith("directory") || type.endsWith("file"))
            return Util.fixPath(sb.toString());

        return sb.toString();
    }

    /**
     * Given an answer tag, return the answer value.
     *
     * @param tag  the tag to get the new value for
     * @param prefix  the prefix to use to get the answer
     * @return answer for the selected tag
     */
    public String getAnswer(String tag, String prefix, String defaultVal) {

        String val = null;

        /* handle prefix */

        if (tag.equals("PREFIX")) {
            if (prefix == null)
                return "";
            return prefix;
        }

        /* check for value */

        if (prefix != null) {
            // With a prefix, the prefixed answer is looked up first, then alt, then defaultVal.
            // The unprefixed tag is looked up only when all of those are null.
            val = answers.getAnswer(prefix + "." + tag);

            if (val == null && alt != null)
                val = alt.getAnswer(prefix + "." + tag);

            if (val == null)
                val = defaultVal;
        }

        if (val == null)
            val = answers.getAnswer(tag);

        if (val == null && alt != null)
            val = alt.getAnswer(tag);

        if (val == null)
            val = defaultVal;

        if (val == null)
            val = (String)env.get(tag);

        // The final fallback defaults to "", so a missing tag expands to an empty string rather
        // than null.
        if (val == null)
            val = System.getProperty(tag, "");

        return val;
    }

    /**
     * The host specific environment variables.
     * 
     * @return pairs of environment keys and values.
     */
    public Map getEnv() {
        return 	env;
    }

    /**
     * Store the value for the interview question
     * 
     * @param tag the interview property tag
     * @param value the interview property value
     * @param prefix the project prefix
     * @param defaultValue if the vale is the default or not
     */
    public void putAnswer(String tag, String value, String prefix, boolean defaultValue) {

        if (prefix != null) {
            // With a prefix, the value is stored both under the bare tag and under "prefix.tag".
            answers.putAnswer(tag, value, false);
            answers.putAnswer(prefix + "." + tag,
                              value,
                              defaultValue);
        } else {
            answers.putAnswer(tag,
                              value,
                              defaultValue);
        }
    }

    /**
     * Save the interview answer file(s)
     *
     * @throws IOException if the files can't be saved
     */
    public void saveAnswers() throws IOException {

        // Only the main answers are written; alt is never saved here.
        answers.save();
    }
}
