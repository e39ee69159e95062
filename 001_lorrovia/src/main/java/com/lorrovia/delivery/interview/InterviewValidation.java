package com.lorrovia.delivery.interview;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a validation script that checks the collected answers.
 */

public class InterviewValidation extends InterviewNode {

    // the variable prefix used for this validation
    private String prefix;

    // the validation script
    private InterviewReader.Validator validateScript;

    /**
     * Create a node whose only purpose is to validate answers.
     * 
     * @param theCondition
     *            int the index referring to the associated condition in a set of conditions that must be met
     * @param theValidateScript
     *            Validator the script to evaluate
     * @param thePrefix
     *            String the prefix to use from a context
     */
    public InterviewValidation(int theCondition, InterviewReader.Validator theValidateScript, String thePrefix) {
        super(theCondition);

        prefix = thePrefix;
        validateScript = theValidateScript;
    }

    /**
     * Validation nodes collect no answers, so acting stores nothing.
     */
    @Override
    public void act(InterviewContext context) {
        // nothing to do here
    }

    /**
     * returns true indicating that this node must always be validated.
     * 
     * @return boolean.
     */
    @Override
    public boolean mustValidate() {
        // The only node type here that reports it must always be validated; every other node
        // returns false.
        return true;
    }

    /**
     * Prints debugging information about this validation
     * 
     * @param out
     *            print writer to use
     */
    @Override
    public void print(PrintStream out) {
        out.print("Validate ");
        out.print("check " + condition);
        out.print(", script= " + validateScript);
        out.println(", prefix=" + prefix);
    }

    /**
     * Checks the answers with the validation script
     * 
     * @param context
     *            Context in which to retrieve user's previous input
     * @param message
     *            string buffer for the error message
     * @return boolean true if it validates
     */
    @Override
    public boolean validate(InterviewContext context, StringBuffer message) {
        // Receives the messages from checkAnswers. On success they are discarded and message is
        // left untouched.
        List<String> out = new ArrayList<String>();

        if (context.checkAnswers(validateScript, prefix, out)) {
            return true;
        }

        Iterator<String> i = out.iterator();

        // Each message is appended on its own line after any text already in the buffer. The
        // buffer is never cleared. A failed check with no messages returns false and appends
        // nothing.
        while (i.hasNext()) {
            message.append(i.next());
            message.append('\n');
        }

        return false;
    }
}
