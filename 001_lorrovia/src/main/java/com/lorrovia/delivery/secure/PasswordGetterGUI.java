/*
 * Reads the passkey through a Swing PasswordPopUp dialog. Each read creates a new dialog, hands it
 * the current help text, shows it with whatever prompt and error were given, and returns what
 * getPassword reports once showDialog returns. Only the help text persists between calls.
 */
package com.lorrovia.delivery.secure;

import com.lorrovia.delivery.secure.swingui.PasswordPopUp;

/**
 * Retrieves passkeys from a Swing-based GUI (dialog).
 *
 */
public class PasswordGetterGUI implements PasswordGetter {
    /**
     * Same default and null handling as the console getter; set it before a read so the next
     * dialog receives it.
     */
    private String helpText = DEFAULT_HELP;

    /* (non-Javadoc)
     * @see com.lorrovia.delivery.secure.PasswordGetter#read()
     */
    @Override
    public String read() {
        PasswordPopUp p = new PasswordPopUp();
        p.setHelpText(helpText);
        p.showDialog();
        return p.getPassword();
    }

    /* (non-Javadoc)
     * @see com.lorrovia.delivery.secure.PasswordGetter#read(String)
     */
    @Override
    public String read(String prompt) {
        PasswordPopUp p = new PasswordPopUp();
        p.setHelpText(helpText);
        p.showDialog(prompt);
        return p.getPassword();
    }

/* (non-Javadoc)
 * @see com.lorrovia.delivery.secure.PasswordGetter#read(String, String)
 */
    @Override
    public String read(String prompt, String error) {
        PasswordPopUp p = new PasswordPopUp();
        p.setHelpText(helpText);
        p.showDialog(prompt, error);
        return p.getPassword();
    }

    /* (non-Javadoc)
     * @see com.lorrovia.delivery.secure.PasswordGetter#getRetrievalMode()
     */
    @Override
    public PasswordRetrievalMode getRetrievalMode() {
        return PasswordRetrievalMode.GUI;
    }

    /* (non-Javadoc)
     * @see com.lorrovia.delivery.secure.PasswordGetter#getPermittedRetries()
     */
    @Override
    public int getPermittedRetries() {
        // Reported only; no attempts are counted in this class.
        return 5;
    }

    @Override
    public void setHelpText(String helpText) {
        if (helpText == null) {
            this.helpText = "";
        }
        else {
            this.helpText = helpText;
        }
    }



}
