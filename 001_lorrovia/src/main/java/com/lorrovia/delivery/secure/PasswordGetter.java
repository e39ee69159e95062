/*
 * Common contract for the console, environment and Swing dialog passkey sources, so a caller such
 * as PasswordReader can read a passkey without knowing where it comes from.
 */
package com.lorrovia.delivery.secure;

/**
 * Abstracts interaction to get passkeys.
 */
public interface PasswordGetter {
    public static final String DEFAULT_PROMPT =
            "Enter passkey used to protect secure data in saved configuration properties";
    /**
     * Built once when the interface is initialized, so the rule list from PasswordUtil is fixed at
     * that point.
     */
    public static final String DEFAULT_HELP =
            "Enter a passkey.  The two values must match. \n" +
                    "Valid passkeys must meet certain criteria:\n" + PasswordUtil.describeRules();

    public String read();
    public String read(String prompt);
    public String read(String prompt, String error);
    public PasswordRetrievalMode getRetrievalMode();
    public int getPermittedRetries();
    public void setHelpText(String helpText);
    
    
    
    
    /** Represents how passwords retrieved */
    public enum PasswordRetrievalMode { CONSOLE, ENVIRONMENT, GUI; }

}
