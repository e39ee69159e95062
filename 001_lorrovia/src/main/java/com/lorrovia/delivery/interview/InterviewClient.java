/*
 * Declares what an interview client supplies: its answers, its context, the nodes for a given
 * context, and label and panel widths.
 */
package com.lorrovia.delivery.interview;

public interface InterviewClient {

    public Answers getAnswers();

    public InterviewContext getInterviewContext();

    public InterviewNode[] getInterviewNodes(InterviewContext context);

    public int getMaxLabelWidth();

    public int getPreferredPanelWidth();

    public boolean hasInterviewFiles();
}
