package com.lorrovia.delivery.interview;

import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents a component with a condition tag.
 */
public class InterviewNode {

    /**
     * Parses out the value of the last "tag=value" entry in the passed string buffer and removes all such entries
     * from the buffer.
     * 
     * @param message stringBuffer containing tag=sometext.
     * @return String, the value of tag from tag=sometext; or null, if no tag is found.
     */
    public static String getQuestionTag(StringBuffer message) {
        // The trailing \s* also removes the whitespace after each entry, so "Enter name
        // tag=user_name please" becomes "Enter name please" and returns "user_name".
        Pattern p = Pattern.compile("tag=(\\w+)\\s*");
        Matcher m = p.matcher(message.toString());
        // The matcher reads a copy made by toString(), so clearing the buffer here is harmless.
        // appendReplacement then rebuilds the text without the tag entries.
        message.setLength(0);
        String tag = null;
        // Every match is removed, but each later match replaces the returned value, so only the
        // last tag's value is kept.
        while (m.find()) {
            tag = m.group(1);
            m.appendReplacement(message, "");
        }
        // Copies the text after the last match. With no match the whole original text is restored
        // and null is returned.
        m.appendTail(message);
        return tag;

    }

    // index of the condition in the conditions array that must hold for this node
    protected int condition;


    /** 
     * Tells if this node is shown to the user
     */
    protected boolean isDisplayable = false; 

    /**
     * @param theCondition
     *            int the index referring to the associated condition in a set of conditions that must be met
     */
    InterviewNode(int theCondition) {
        condition = theCondition;
    }

    /**
     * Performs the action of this node; does nothing by default
     * 
     * @param context
     *            Context in which to retrieve user's previous input
     */
    public void act(InterviewContext context) {
        // nothing to do here
    }


    /**
     * Checks the status of this node (valid, invalid)
     * 
     * @param conditions
     *            Conditions array with known values
     * @return Condition - VALID if the associated condition is VALID, INVALID otherwise
     */
    public InterviewContext.Condition checkValid(InterviewContext.Condition[] conditions, InterviewContext context) {
        // condition must be a valid index into conditions, or this throws. Any state other than
        // VALID is reported as INVALID.
        if (conditions[condition] == InterviewContext.Condition.VALID) {
            return InterviewContext.Condition.VALID;
        }
        return InterviewContext.Condition.INVALID;
    }

    /**
     * Tells if this node must always be validated.
     * 
     * @return boolean true if this node must always be validated
     */
    public boolean mustValidate() {
        return false;
    }

    /**
     * Prints debugging information about this node
     * 
     * @param out
     *            print writer to use
     */
    public void print(PrintStream out) {
        out.println("check " + condition);
    }

    /**
     * Validates script or answers.xml fragment
     * 
     * @param context
     *            Context in which to retrieve user's previous input
     * @param message
     *            Buffer to describe error
     * @return boolean true if it validates correctly
     */
    public boolean validate(InterviewContext context, StringBuffer message) {
        return true;
    }

    /**
     * @return Returns the isDisplayable.
     */
    public boolean isDisplayable() {
        return this.isDisplayable;
    }

    /**
     * @param isDisplayable
     *            The isDisplayable to set.
     */
    public void setDisplayable(boolean isDisplayable) {
        this.isDisplayable = isDisplayable;
    }


}
