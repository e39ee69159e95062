package com.lorrovia.delivery.interview;

import java.util.Iterator;
import java.util.List;

/**
 * A question bound to an answer tag. valueType records whether the current value came from the
 * default or from the user.
 */
public class InterviewQuestion
    extends
        InterviewNode {

    public static final String REVISION_ID  = "$Id: InterviewQuestion.java,v 1.4 2006/04/12 17:16:11 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    static final int NO_VALUE = 0;

    static final int DEFAULT_VALUE = 1;

    static final int USER_VALUE = 2;

    private String tag;

    private String question;

    private String defaultValue;

    private InterviewType type;

    private String prefix;

    private String help;

    private int valueType;

    private boolean optional;

    private List optionList = null;

    InterviewQuestion(
        int condition,
        String tag,
        String question,
        String defvalue,
        InterviewType type,
        String prefix,
        String optional) {

        super(condition);

        this.tag = tag;
        this.question = question;
        defaultValue = defvalue;
        this.type = type;
        this.prefix = prefix;
        valueType = NO_VALUE;
        // Only "yes" (in any case) makes the question optional. Null or any other text gives
        // false.
        this.optional = (optional == null) ? false :
                        ("yes".equalsIgnoreCase(optional)) ? true : false;
    }

    /*
     * Store the current value of the question into the answers.
     */
    public void act(InterviewContext context) {

        putValue(getValue(context), context);
    }

    /*
     * If a question is valid, then evaluate the options.
     */
    public byte checkValid(byte[] checks, InterviewContext context) {

        if (checks[condition] != 1)
            return 0;

        // Options are recomputed on every valid check, so the choices offered follow the current
        // check values.
        evalOptions(checks);
        return 1;
    }

    /*
     * Set up the valid options for this question, based on the current check
     * values in "checks".
     */
    private void evalOptions(byte[] checks) {

        int numinc = 0;

        // Without an option list, the options already set on the type are kept.
        if (optionList == null)
            return;

        for (Iterator it = optionList.iterator(); it.hasNext();) {

            InterviewNode opt = (InterviewNode)it.next();
            // A null context is passed, which the inherited checkValid does not use.
            if (opt.checkValid(checks, null) == 1) {
                numinc++;
            }
        }

        // Second pass: j walks the list and i counts the kept options, preserving list order. For
        // example, checks of [1,0,1] keep the first and third entries. Every entry must be an
        // InterviewOption.
        InterviewOption[] options = new InterviewOption[numinc];
        int i = 0;
        int j = 0;
        while (i < options.length) {
            options[i] = (InterviewOption)optionList.get(j);
            if (options[i].checkValid(checks, null) == 1) {
                i++;
            }
            j++;
        }

        type.setOptions(options);
    }

    /*
     * Gets the display type of this question.
     */
    public String getDisplayType() {
        return type.toString();
    }

    /**
     * Gets the expanded question, with any variables dereferenced.
     *
     * @param context the context used to determine the questions expanded value
     * @return the expanded question
     */
    public String getExpandedQuestion(InterviewContext context) {

        return context.evaluate(question, type.toString(), prefix);
    }

    /**
     * Returns the help string for this question.
     *
     * @return the help string for the question
     */
    public String getHelp() {

        return help;
    }

    public String getQuestion() {

        return question;
    }

    public InterviewType getType() {

        return type;
    }

    /**
     * Gets the current value of the question.
     *
     * @param context the current interview context
     * @return the current value
     */
    public String getValue(InterviewContext context) {

        String value;
        // The default is re-evaluated on every call because it may refer to other answers.
        String theDefault = context.evaluate(defaultValue,
                                             type.toString(),
                                             prefix);
        value = theDefault;
        // In DEFAULT_VALUE state the stored answer is skipped, so a default that refers to other
        // answers keeps tracking them.
        if (valueType == USER_VALUE || valueType == NO_VALUE) {
            value = context.getAnswer(tag, prefix, theDefault);
        }

        if (value != null) {
            // A user entry that equals the default is treated as the default from then on.
            if (value.equals(theDefault)) {
                valueType = DEFAULT_VALUE;
            } else {
                valueType = USER_VALUE;
            }
            // Reading a value also stores it, so a question counts as answered once it has been
            // read.
            context.putAnswer(tag, value, prefix, (valueType == DEFAULT_VALUE));
        } else {
            valueType = NO_VALUE;
        }

        return value;
    }

    /**
     * Return true if this is an optional question
     *
     * @return true if the question is optional
     */
    public boolean isOptional() {
        return optional;
    }

    /**
     * Prints question information to standard out.
     */
    public void print() {

        System.out.print("Question ");
        System.out.print("check " + condition);
        System.out.print(", tag=" + tag);
        System.out.print(", question=" + question);
        System.out.print(", default=" + defaultValue);
        System.out.print(", type=" + type);
        System.out.print(", prefix=" + prefix);
        System.out.println(", optional=" + optional);
    }

    /**
     * Store the value for this question
     *
     * @param newValue the value of the selected question
     * @param context the interview context
     * @return true if the new value is valid
     */
    public boolean putValue(String newValue, InterviewContext context) {

        // type.validate may rewrite the value. A null result means the value is rejected: nothing
        // is stored and valueType is unchanged.
        newValue = type.validate(newValue, true);
        if (newValue != null) {
            // A question without a default is never flagged as holding its default.
            boolean defaultVal = (defaultValue != null);
            if (defaultVal) {
                defaultVal =
                    context.evaluate(defaultValue, type.toString(), prefix).equals(newValue);
            }
            context.putAnswer(tag, newValue, prefix, defaultVal);
            if (defaultVal) {
                valueType = DEFAULT_VALUE;
            } else {
                valueType = USER_VALUE;
            }
        }

        return (newValue != null);
    }

    public boolean sameTag(String s) {
        return tag.equals(s);
    }

    /**
     * Sets the help string for this question.
     *
     * @param help the help text.
     */
    public void setHelp(String help) {

        this.help = help;
    }

    /*
     * Set the options list that is used to set up the valid set of options
     * for this question. This set is based on the InterviewQuestion checks.
     */
    public void setOptions(List optionList) {

        this.optionList = optionList;
        // The options stay empty until the next checkValid evaluates them against the checks.
        type.setOptions(new InterviewOption[0]);
    }

    /*
     * Set the question to a new value.
     */
    public void setQuestion(String question) {

        this.question = question;
    }

    /*
     * Check whether the current value of this question is valid for its type.
     */
    public boolean validate(InterviewContext context) {

        // Check if the interview question is answered
        String text = getValue(context);
        // getValue also stores the value. Only whether type.validate returns null decides the
        // result.
        if (!(type.validate(text, false) != null)) {
            return false;
        }

        return true;
    }
}
