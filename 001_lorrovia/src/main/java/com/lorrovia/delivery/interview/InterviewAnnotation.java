package com.lorrovia.delivery.interview;

import java.io.PrintStream;

/**
 * An InterviewAnnotation will contain text that is to be displayed for the given interview if the condition can be
 * satisfied.
 *
 */
public class InterviewAnnotation extends InterviewNode {

    private String annotation;
    private String prefix;

    /**
     * Construct an annotation.
     */
    InterviewAnnotation(int theCondition, String tagValue, String annotationValue, String prefixValue) {
        // An annotation is always displayable. tagValue is not kept.
        super(theCondition);
        annotation = annotationValue;
        prefix = prefixValue;

        setDisplayable(true);
    }

    /**
     * Do nothing.
     */
    @Override
    public void act(InterviewContext context) {
        ;
    }

    /**
     * This is always valid as long as it hasn't been marked previously as being invalid (preceeds an invalid annotation
     * tag).
     */
    @Override
    public InterviewContext.Condition checkValid(InterviewContext.Condition[] conditions, InterviewContext context) {
        // Only an exact VALID in this node's condition slot passes; NEGATABLE counts as INVALID.
        // condition must be a valid index into the array.
        if (conditions[condition] != InterviewContext.Condition.VALID) {
            return InterviewContext.Condition.INVALID;
        }
        return InterviewContext.Condition.VALID;
    }

    /**
     * Retrieve the annotation text.
     */
    public String getAnnotation() {
        return annotation;
    }

    /**
     * Retrieve annotation text after expanding variables.
     */
    public String getExpandedAnnotation(InterviewContext context) {
        // Expansion uses a fresh default InterviewType, so the expansion and path handling follow
        // that type's defaults.
        return context.evaluate(annotation, new InterviewType(), prefix);
    }

    @Override
    public void print(PrintStream out) {
        out.print("Annotation ");
        out.print("check " + condition);
        out.print(", annotation=" + annotation);
        out.println(", prefix=" + prefix);
    }

    /**
     * Set the text for this annotation.
     */
    public void setAnnotation(String theAnnotation) {
        this.annotation = theAnnotation;
    }

}
