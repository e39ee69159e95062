/*
 * Holds one selectable choice for a question: the stored value and the text shown for it. Validity
 * comes from the inherited checkValid on its condition slot, and InterviewQuestion.evalOptions
 * keeps only options whose slot is 1 before handing them to the question type.
 */
package com.lorrovia.delivery.interview;

public class InterviewOption
    extends
        InterviewNode {

    public static final String REVISION_ID  = "$Id: InterviewOption.java,v 1.4 2006/04/12 17:16:11 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    private String value;

    private String display;

    InterviewOption(int condition, String value, String display) {

        super(condition);

        this.value = value;
        this.display = display;
    }

    public String getDisplay() {

        return display;
    }

    public String getValue() {

        return value;
    }

    public void print() {

        System.out.print("Option ");
        System.out.print("check " + condition);
        System.out.print(", display=" + display);
        System.out.println(", value=" + value);
    }
}
