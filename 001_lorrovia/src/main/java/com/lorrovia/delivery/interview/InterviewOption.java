package com.lorrovia.delivery.interview;

import java.io.PrintStream;

/**
 * This class represents a choice option
 */
public class InterviewOption extends InterviewNode {
    // the display text for this item
    private String display;

    // the value for this item
    private String value;

    /**
     * 
     * @param theCondition
     *            int the index referring to the associated condition in a set of conditions that must be met
     * @param theValue
     *            String value for this item
     * @param theDisplay
     *            String display text
     */
    InterviewOption(int theCondition, String theValue, String theDisplay) {
        // Options are marked displayable when built, whereas the base node starts hidden.
        super(theCondition);
        value = theValue;
        display = theDisplay;
        setDisplayable(true);

    }

    /**
     * 
     * @return String display text
     */
    public String getDisplay() {
        return display;
    }

    /**
     * 
     * @return String value for this item
     */
    public String getValue() {
        return value;
    }

    /**
     * Prints debugging information about this option
     * 
     * @param out
     *            print writer to use
     */
    @Override
    public void print(PrintStream out) {
        // Prints the whole option on one line, ending with its value.
        out.print("Option ");
        out.print("check " + condition);
        out.print(", display=" + display);
        out.println(", value=" + value);
    }

}
