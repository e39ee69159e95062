package com.lorrovia.delivery.interview;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a value to be asked for.
 */
public class InterviewQuestion extends InterviewNode {

    /**
     * Where the current value of a question comes from.
     */
    public static enum ValueType {
        NO_VALUE(),

        DEFAULT_VALUE(),

        USER_VALUE();
    }

    // list of options for this question
    private List<?> optionList = null;

    // the variable prefix used to identify this question
    private String prefix;

    // the question to ask
    private String question;

    // the default answer of this question if one is not provided by the user
    private String defaultValue;

    // the id of this question
    private String tag;

    // the optional help information
    private String help;

    // the type of interview
    private InterviewType type;

    // indicates where the current value comes from
    private ValueType valueType;

    // tells if this question is optional or not
    private boolean optional;

    // the version of this question, 0 if none was given
    private int version;

    /**
     * 
     * @param theCondition
     *            int the index referring to the associated condition in a set of conditions that must be met
     * @param theTag
     *            String id of this question
     * @param theQuestion
     *            String question
     * @param value
     *            String default answer if the user doesn't provide one
     * @param theType
     *            InterviewType the value's type
     * @param thePrefix
     *            String variable prefix
     * @param optional
     *            boolean tells if this question is optional or not
     * @param theVersion
     *            String the version associated with this question, empty for none
     */
    InterviewQuestion(int theCondition, String theTag, String theQuestion, String value, InterviewType theType,
            String thePrefix, boolean optional, String theVersion) {
        super(theCondition);

        tag = theTag;
        question = theQuestion;
        defaultValue = value;
        type = theType;
        prefix = thePrefix;
        valueType = ValueType.NO_VALUE;
        this.optional = optional;
        // An empty string means version 0. Any other text must parse as an int ("3" gives 3),
        // otherwise NumberFormatException; null throws NullPointerException.
        version = theVersion.equals("") ? 0 : Integer.parseInt(theVersion);
        setDisplayable(true);

    }

    /**
     * retrieve and store the answer to the question
     * 
     * @param context
     *            Context in which to retrieve user's previous input
     */
    @Override
    public void act(InterviewContext context) {
        // getValue() already stores the raw answer. putValue() then stores it again in the type's
        // validated form, e.g. "yes" becomes "TRUE" for a boolean type.
        putValue(getValue(context), context);
    }

    /**
     * Checks the status of this question (valid, invalid) and evaluates its options
     * 
     * @param conditions
     *            Conditions array with known values
     * @return Condition - VALID if the associated condition is VALID, INVALID otherwise
     */
    @Override
    public InterviewContext.Condition checkValid(InterviewContext.Condition[] conditions, InterviewContext context) {
        // Options are only re-evaluated when the question itself is valid. An invalid question
        // keeps the options it had before.
        if (conditions[condition] != InterviewContext.Condition.VALID) {
            return InterviewContext.Condition.INVALID;
        }

        evalOptions(conditions);
        return InterviewContext.Condition.VALID;
    }

    /**
     * Applies the options whose conditions are valid to this question's type.
     * 
     * @param conditions
     *            Conditions array with known values
     */
    private void evalOptions(InterviewContext.Condition[] conditions) {
        if (optionList == null) {
            return;
        }

        // Two passes: count the valid options, then fill an array of exactly that size. With four
        // options where the 2nd and 4th are valid, the array is [2nd, 4th], in list order.
        int size = 0;

        //Determine the valid options for this particular question
        Iterator<?> i = optionList.iterator();
        while (i.hasNext()) {
            InterviewNode node = (InterviewNode) i.next();
            // The context is passed as null; options use the base check, which reads only the
            // conditions array.
            if (node.checkValid(conditions, null) == InterviewContext.Condition.VALID) {
                size++;
            }
        }

        //Create the valid options array List
        InterviewOption[] options = new InterviewOption[size];
        size = 0;
        // The loop stops once the array is full, not at the end of the list. A slot is overwritten
        // until a valid option lands in it. Every list entry must be an InterviewOption, and the
        // conditions must not change between the two passes.
        for (int i1 = 0; size < options.length; i1++) {
            options[size] = (InterviewOption) optionList.get(i1);
            if (options[size].checkValid(conditions, null) == InterviewContext.Condition.VALID) {
                size++;
            }
        }
        //Apply the valid options array to this question's type.
        type.setOptions(options);
    }

    /**
     * 
     * @return String the display value of the type
     */
    public String getDisplayType() {
        return type.toString();
    }

    /**
     * 
     * @return String question with replacement strings
     */
    public String getExpandedQuestion(InterviewContext context) {
        return context.evaluate(question, type, prefix);
    }

    /**
     * 
     * @return String optional help information for this question
     */
    public String getHelp() {
        // A null or empty help text falls back to generated help, which can itself be "".
        return (help == null || help.equals("")) ? getDefaultHelp() : help;
    }

    /**
     * 
     * @return String a question
     */
    public String getQuestion() {
        return question;
    }

    /**
     * 
     * @return InterviewType the value's type
     */
    public InterviewType getType() {
        return type;
    }

    /**
     * 
     * @return int the question's version, 0 means no version
     */
    public int getVersion() {
        return version;
    }

    /**
     * 
     * @param context
     *            Context in which to retrieve user's previous input
     * @return String the value or null if none found
     */
    public String getValue(InterviewContext context) {
        // The default is re-evaluated on every call, so it follows any values it refers to.
        String theDefault = context.evaluate(defaultValue, type, prefix);

        // use the default answer
        String value = theDefault;

        // look up the stored answer unless the default is in use
        if (valueType == ValueType.USER_VALUE || valueType == ValueType.NO_VALUE) {
            // Once the answer equals the default, later calls skip this lookup and use the freshly
            // evaluated default.
            value = context.getAnswer(tag, prefix, theDefault);
        }

        // did we get a value?
        if (value != null) {
            // A user answer identical to the default is recorded as DEFAULT_VALUE.
            if (value.equals(theDefault)) {
                valueType = ValueType.DEFAULT_VALUE;
            } else {
                valueType = ValueType.USER_VALUE;
            }
            // store the answer
            context.putAnswer(tag, value, prefix, valueType == ValueType.DEFAULT_VALUE, type);
        } else {
            // No stored answer and no default: nothing is stored.
            valueType = ValueType.NO_VALUE;
        }
        return value;
    }

    /**
     * tells if this question is optional or not
     * 
     * @return boolean true if this question is optional, false otherwise
     */
    public boolean isOptional() {
        return optional;
    }

    /**
     * 
     * @return boolean true if blank string is allowed
     */
    public boolean allowBlank() {
        return type.allowBlank();
    }

    /**
     * Prints debugging information about this question
     * 
     * @param out
     *            print writer to use
     */
    @Override
    public void print(PrintStream out) {
        out.print("Question ");
        out.print("check " + condition);
        out.print(",\t tag=" + tag);
        out.print(",\t question=\"" + question + "\"");
        out.print(",\t default=" + defaultValue);
        out.print(",\t type=" + type);
        out.print(",\t prefix=" + prefix);
        out.print(",\t optional=" + optional);

        out.print(",\t allowBlank=" + allowBlank());
        out.print(",\t savable=" + type.isSavable());
        out.print(",\t encryptable=" + type.isEncryptable());
        out.print(",\t maskable=" + type.isMaskable());

        out.println(",\t help=\"" + getHelp() + "\"");
    }

    /**
     * Stores the given answer and records whether it equals the default value.
     * 
     * @param a_value
     *            String the value
     * @param context
     *            Context in which to store the answer
     * @return boolean true if the value is valid for the type
     */
    public boolean putValue(String a_value, InterviewContext context) {
        // Returns the answer in the type's format, or null if it is invalid for the type.
        String value = type.validate(a_value, true);
        // An invalid answer is still stored as typed. Only the return value reports the failure.
        String answer = (value != null) ? value : a_value;
        // Without a default, the answer always counts as a user value.
        boolean isDefault = (defaultValue != null);

        if (isDefault) {
            isDefault = context.evaluate(defaultValue, type, prefix).equals(answer);
        }
        context.putAnswer(tag, answer, prefix, isDefault, type);
        if (isDefault) {
            valueType = ValueType.DEFAULT_VALUE;
        } else {
            valueType = ValueType.USER_VALUE;
        }

        return (value != null);
    }

    /**
     * 
     * @param theTag
     *            String question ID
     * @return boolean true if the ID are the same
     */
    public boolean sameTag(String theTag) {
        return tag.equals(theTag);
    }

    /**
     * set or override the help information
     * 
     * @param theHelp
     *            String help information
     */
    public void setHelp(String theHelp) {
        help = theHelp;
    }

    /**
     * Generate help information based on question type
     * 
     * @return Auto generated help information for this question
     */
    private String getDefaultHelp() {
        String hlp = "";

        if (type.isDirectoryType()) {
            hlp = "Example Directory : \"c:\\vendor\\sample\" or \"/dev/usr/\"";
        } else if (type.isFileType()) {
            hlp = "Example File : \"c:\\sample.txt\"";
        }

        return hlp;
    }

    /**
     * 
     * @param theOptions
     *            List InterviewOptions
     */
    public void setOptions(List<?> theOptions) {
        optionList = theOptions;
        // An empty array, not null, makes hasOptions() true. Until checkValid() supplies the valid
        // options, every value is rejected unless the type is boolean.
        type.setOptions(new InterviewOption[0]);
    }

    /**
     * set/change a question
     * 
     * @param theQuestion
     *            String question
     */
    public void setQuestion(String theQuestion) {
        question = theQuestion;
    }

    /**
     * Validates a question given the set of responses. Question should already have a response
     * 
     * @param context
     *            used to retrieve user's previous input
     * @return boolean true if the question validates
     */
    public boolean validate(InterviewContext context) {
        // getValue() also stores the answer as a side effect. A null value fails.
        return type.validate(getValue(context), false) != null;
    }

    /**
     * Builds the prompt help for a question.
     * 
     * @return String[] the expected input description and the help information
     */
    public static String[] promptHelp(InterviewQuestion qType, String pattern) {

        String[] data = new String[2];
        StringBuilder msg = new StringBuilder();
        
        // Runs of whitespace collapse to single spaces so the help stays on one line.
        String helpInfo = qType.getHelp() == null ? "" : qType.getHelp().replaceAll("[\r\n\t ]+", " ");
        // Types with options ask for "Number"; others show the display type in upper case, e.g.
        // "\tPORT".
        msg.append(qType.getType().hasOptions() ? "\tNumber " : "\t" + qType.getDisplayType().toUpperCase());
        msg.append(" expected ");
        // A pattern from the caller replaces the type's own, and skips the email and dn cases
        // below.
        if (pattern != null && !pattern.equals("")) {
            msg.append("[").append(pattern).append("]");
        } else {
            pattern = (qType.getType().getPattern() == null) ? "" : "[" + qType.getType().getPattern() + "]";

            // Compared exactly, so a type written as "Email" keeps its bracketed type pattern.
            // Here the literal regex is shown without brackets.
            if (qType.getDisplayType().equals("email")) {
                pattern = "^[a-zA-Z][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]";
                helpInfo = helpInfo.equals("") ? "Example Email: <myemail@domain.com>" : helpInfo;
            }

            if (qType.getDisplayType().equals("dn")) {
                pattern = "";
                helpInfo = helpInfo.equals("") ? "Example DN: o=Foo Widgets, c=us" : helpInfo;
            }

            msg.append(pattern);
        }

        // Example: a "port" type with no pattern argument gives "\tPORT expected [^[0-9]+]".
        data[0] = msg.toString();
        data[1] = helpInfo;

        return data;
    }

 
    private boolean active;

    /**
     * @return Returns the active.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @param active
     *            The active to set.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

}
