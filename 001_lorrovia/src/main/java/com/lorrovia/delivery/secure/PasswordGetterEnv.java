/*
 * Reads the passkey from a fixed environment variable through Util.getEnv, with no user
 * interaction. Prompts are ignored and help text is discarded because nothing is shown.
 */
package com.lorrovia.delivery.secure;

import com.lorrovia.delivery.util.Util;

/**
 * Retrieves passkeys from environment.
 *
 */
public class PasswordGetterEnv implements PasswordGetter {
    /* (non-Javadoc)
     * @see com.lorrovia.delivery.secure.PasswordGetter#read()
     */
    @Override
    public String read() {
        return Util.getEnv("INFOR_CONFIG_PASSWORD");
    }

    /* (non-Javadoc)
     * @see com.lorrovia.delivery.secure.PasswordGetter#read(String)
     */
    @Override
    public String read(String prompt) {
        return Util.getEnv("INFOR_CONFIG_PASSWORD");
    }

    /* (non-Javadoc)
     * @see com.lorrovia.delivery.secure.PasswordGetter#read(String, String)
     */
    @Override
    public String read(String prompt, String error) {
        // The error goes to stderr, but the same variable is read again, so a repeated call
        // returns the same value as before.
        System.err.println(error);
        return Util.getEnv("INFOR_CONFIG_PASSWORD");
    }

    /* (non-Javadoc)
     * @see com.lorrovia.delivery.secure.PasswordGetter#getRetrievalMode()
     */
    @Override
    public PasswordRetrievalMode getRetrievalMode() {
        return PasswordRetrievalMode.ENVIRONMENT;
    }

    /* (non-Javadoc)
     * @see com.lorrovia.delivery.secure.PasswordGetter#getPermittedRetries()
     */
    @Override
    public int getPermittedRetries() {
        // Zero retries, since reading the variable again cannot give a different answer.
        return 0;
    }

    @Override
    public void setHelpText(String helpText) {
        // Do nothing
    }


}
