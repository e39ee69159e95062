/*
 * Holds the title of one group of interview nodes. Whether the panel appears depends only on its
 * condition slot, through the inherited checkValid that requires the value 1.
 */
package com.lorrovia.delivery.interview;

public class InterviewPanel
    extends
        InterviewNode {

    public static final String REVISION_ID  = "$Id: InterviewPanel.java,v 1.5 2006/04/12 17:16:11 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    private String title;

    public InterviewPanel(int condition, String title) {

        super(condition);
        this.title = title;
    }

    /*
     * Return the title associated with this panel.
     */
    public String getTitle() {

        return title;
    }

    public void print() {

        System.out.print("Panel ");
        System.out.print("check " + condition);
        System.out.println(", title=" + title);
    }
}
