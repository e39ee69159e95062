/*
 * Holds annotation text tied to one condition slot; it counts as valid only when that slot of the
 * check array is exactly 1. Its text is expanded through InterviewContext.evaluate with an empty
 * type and the stored prefix, so %TAG% references are substituted but the text is not passed to
 * Util.fixPath.
 */
package com.lorrovia.delivery.interview;

public class InterviewAnnotation
    extends
        InterviewNode {

    public static final String REVISION_ID  = "$Id: InterviewAnnotation.java,v 1.4 2006/04/12 17:16:11 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    private String annotation;

    private String prefix;

    InterviewAnnotation(
        int condition,
        String label,
        String annotation,
        String pre) {

        super(condition);

        this.annotation = annotation;
        prefix = pre;
    }

    public void act(InterviewContext context) {
        // nothing to do here
    }

    public byte checkValid(byte[] checks, InterviewContext context) {

        // Any value other than 1, including 0 or -1, excludes the annotation; a condition index
        // outside the array throws.
        if (checks[condition] != 1)
            return 0;

        return 1;
    }

    public String getAnnotation() {

        return annotation;
    }

    public String getExpandedAnnotation(InterviewContext context) {

        return context.evaluate(annotation, "", prefix);
    }

    public void print() {

        System.out.print("Annotation ");
        System.out.print("check " + condition);
        System.out.print(", annotation=" + annotation);
        System.out.println(", prefix=" + prefix);
    }

    public void setAnnotation(String text) {

        annotation = text;
    }
}
