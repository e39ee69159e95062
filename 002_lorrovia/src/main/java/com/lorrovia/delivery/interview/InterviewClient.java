package com.lorrovia.delivery.interview;

/**
 * Interface between the User Interface specific part and the core part of
 * InterviewExecutor. This allows any UI to implement the same routines to
 * interact with the core.
 */
public interface InterviewClient {

    /**
     * Interface fields are implicitly public static final, so these strings are constants visible
     * through every implementing class.
     */
    public static final String REVISION_ID  =
        "$Id: InterviewClient.java,v 1.4 2006/04/12 17:16:11 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    /**
     * The answers of this interview.
     *
     * @return the related Answers object
     */
    public Answers getAnswers();

    /**
     * Gets the java class that will be used to do the interview tasks
     *
     * @return the context object
     */
    public InterviewContext getInterviewContext();

    /**
     * Gets wrapped wizard nodes for this interview.
     *
     * @param context the context used to validate the nodes
     * @return an array of en enabled interview nodes
     */
    public InterviewNode[] getInterviewNodes(InterviewContext context);

    /**
     * Indicates if the delivery specified InterviewFileList is not empty
     * 
     * @return true if at least one interview file has been located
     */

    public boolean hasInterviewFiles();

    /**
     * Get the maximum lenght allocated to question labels.
     *
     * @return the number of characters for the longest question label
     */
    int getMaxLabelWidth();

    /**
     * Gets the preferred panel width.
     *
     * @return the preferred width in characters
     */
    int getPreferredPanelWidth();

}
