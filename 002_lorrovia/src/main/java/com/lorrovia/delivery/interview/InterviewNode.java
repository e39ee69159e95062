package com.lorrovia.delivery.interview;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * InterviewNode is the base class for InterviewPanel, InterviewQuestion, and
 * InterviewOption. It contains those methods that are common to all
 * specializations of InterviewNode.
 */
public class InterviewNode {

    public static final String REVISION_ID  = "$Id: InterviewNode.java,v 1.5 2006/04/12 17:16:11 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    /**
     * Index into the checks array given to checkValid. It must be within that array's bounds.
     */
    protected int condition;

    /**
     * Returns the last "tag=word" found and strips every such occurrence, with its trailing
     * whitespace, from the buffer in place. For example, "Name tag=HOST  ?" returns "HOST" and
     * leaves "Name ?". With no match it returns null and the text is unchanged.
     */
    public static String getQuestionTag(StringBuffer rawQuestion) {

        Pattern TagPattern = Pattern.compile("tag=(\\w+)\\s*");
        Matcher tm = TagPattern.matcher(rawQuestion.toString());
        String tag = null;

        // The matcher works on a copy of the text, so the buffer can be cleared and then rebuilt
        // from the matches.
        rawQuestion.setLength(0);
        while (tm.find()) {
            tag = tm.group(1);
            tm.appendReplacement(rawQuestion, "");
        }
        tm.appendTail(rawQuestion);

        return tag;
    }

    InterviewNode(int condition) {
        this.condition = condition;
    }

    /*
     * Perform the action of this node. The base node does nothing.
     */
    public void act(InterviewContext context) {
    }

    /*
     * Check whether this node is valid, meaning that it will be included in
     * the current interview. This depends solely on the condition value and
     * the array of values returned from the condition evaluation. The
     * subclass may want to take some action upon determining validity.
     */
    public byte checkValid(byte[] conditions, InterviewContext context) {

        // Only an exact 1 includes the node; every other value excludes it.
        if (conditions[condition] == 1)
            return 1;
        return 0;
    }

    /*
     * Indicate whether this node must be validated.
     */
    public boolean mustValidate() {
        return false;
    }

    public void print() {
        System.out.println("check " + condition);
    }

    /*
     * Validate this item. For leaf nodes, the entered value must be
     * validated.
     */
    public boolean validate(InterviewContext context, StringBuffer reason) {
        return true;
    }
}
