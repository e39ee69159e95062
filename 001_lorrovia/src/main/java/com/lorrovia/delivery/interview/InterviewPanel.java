package com.lorrovia.delivery.interview;

import java.io.PrintStream;

/**
 * This class represents a panel with a title and a subtitle.
 */
public class InterviewPanel extends InterviewNode {
    // the title for this panel
    private String title;

    // the subtitle for this panel
    private String subTitle;

    /**
     * 
     * @param theCondition
     *            int the index referring to the associated condition in a set of conditions that must be met
     * @param theTitle
     *            String title for this panel
     * @param theSubTitle
     *            String subtitle for this panel
     */
    public InterviewPanel(int theCondition, String theTitle, String theSubTitle) {
        // Panels keep the base default of not displayable until setDisplayable(true) is called.
        super(theCondition);
        title = theTitle;
        subTitle = theSubTitle;
    }

    /**
     * 
     * @return String title for this panel
     */
    public String getTitle() {
        return title;
    }

    /**
     * 
     * @return String subtitle for this panel, or an empty string if none
     */
    public String getSubTitle() {
        // A missing subtitle is returned as "" so callers need no null check. getTitle() can still
        // return null.
        return subTitle == null ? "" : subTitle;
    }

    /**
     * Prints debugging information about this panel
     * 
     * @param out
     *            print writer to use
     */
    @Override
    public void print(PrintStream out) {
        out.print("Panel ");
        out.print("check " + condition);
        out.println(", title=" + title);
    }
}
