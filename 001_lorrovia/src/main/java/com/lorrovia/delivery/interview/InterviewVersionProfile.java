/*
 * Holds a sku with an interview file, a configured flag and two version numbers; the constructor
 * fixes every value and the getters only read them back.
 */
package com.lorrovia.delivery.interview;

public class InterviewVersionProfile {

    private String  sku;
    private String  interviewFile;
    private boolean configured;
    private int     interviewVersion;
    private int     compVersion;

    public InterviewVersionProfile(String sku, String interviewFile, boolean configured, int interviewVersion,
            int compVersion) {
        this.sku = sku;
        this.interviewFile = interviewFile;
        this.configured = configured;
        this.compVersion = compVersion;
        this.interviewVersion = interviewVersion;

    }

    public String getSku() {
        return sku;
    }

    public String getInterviewFile() {
        return interviewFile;
    }

    public int getInterviewVersion() {
        return interviewVersion;
    }

    /**
     * The primitive field is autoboxed, so this never returns null.
     */
    public Boolean isConfigured() {
        return configured;
    }

    /**
     * Returns the compVersion given to the constructor.
     */
    public int getOldVersion() {
        return compVersion;
    }

}
