/*
 * Reads a passkey from the terminal through PasswordField, reading again whenever the entry begins
 * with "?" and printing the help text in between. All three read overloads go through
 * readWithHelp. Each one turns an IOException into a stderr message and a null result, which
 * PasswordReader treats as a cancel.
 */
package com.lorrovia.delivery.secure;

import java.io.IOException;

/**
 * Retrieves passkeys from console or stdin.  Also permits "?"
 * which results in displaying help text.
 *
 */
public class PasswordGetterConsole implements PasswordGetter {
    /**
     * Starts as the shared default help; setHelpText replaces it and never stores null.
     */
    private String helpText = DEFAULT_HELP;

    /**
     * Loops until an entry not starting with "?" arrives, so "?" or "?anything" only shows help
     * and asks again.
     */
    private String readWithHelp(String prompt, String error) throws IOException {

        while (true) {
            String password = null;
            // The error overload is used whenever an error is given, even an empty one, and the
            // prompt is passed through as is, possibly null.
            if (error == null) {
                if (prompt == null) {
                    password = PasswordField.readPassword();
                }
                else {
                    password = PasswordField.readPassword(prompt);
                }
            }
            else {
                password = PasswordField.readPassword(prompt, error);
            }
            if (!password.startsWith("?")) {
                return password;
            }
            // Puts each sentence on its own line: "passkey.  The two" becomes "passkey.\nThe two".
            System.out.println(helpText.replaceAll("\\. +", ".\n"));
        }

    }

    /* (non-Javadoc)
     * @see com.lorrovia.delivery.secure.PasswordGetter#read()
     */
    @Override
    public String read() {
        try {
            return readWithHelp(null, null);
        }
        catch (IOException e) {
            System.err.println("Error occurred reading the password: " + e.getMessage());
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.lorrovia.delivery.secure.PasswordGetter#read(String)
     */
    @Override
    public String read(String prompt) {
        try {
            return readWithHelp(prompt, null);
        }
        catch (IOException e) {
            System.err.println("Error occurred reading the password: " + e.getMessage());
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.lorrovia.delivery.secure.PasswordGetter#read(String, String)
     */
    @Override
    public String read(String prompt, String error) {
        try {
            return readWithHelp(prompt, error);
        }
        catch (IOException e) {
            System.err.println("Error occurred reading the password: " + e.getMessage());
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.lorrovia.delivery.secure.PasswordGetter#getRetrievalMode()
     */
    @Override
    public PasswordRetrievalMode getRetrievalMode() {
        return PasswordRetrievalMode.CONSOLE;
    }

    /* (non-Javadoc)
     * @see com.lorrovia.delivery.secure.PasswordGetter#getPermittedRetries()
     */
    @Override
    public int getPermittedRetries() {
        // Reported only; readWithHelp loops without counting attempts.
        return 5;
    }

    @Override
    public void setHelpText(String helpText) {
        // Null becomes empty so the replaceAll in readWithHelp never runs on null.
        if (helpText == null) {
            this.helpText = "";
        }
        else {
            this.helpText = helpText;
        }
    }

}
