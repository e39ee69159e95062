package com.lorrovia.delivery.swingui;

import javax.swing.JLabel;

/**
 * A JLabel with the installer's text colour and font, which can be highlighted to mark an error.
 */
public class InstallerLabel extends JLabel implements UX
{
    private static final long serialVersionUID = 1L;

    public InstallerLabel()
    {
        this("");
    }

    public InstallerLabel(String text)
    {
        super(text);
        highlight(false);
    }

    /**
     * Shows the label in the error colour and font, or in the normal ones.
     * 
     * @param error true to mark the label as in error
     */
    public void highlight(boolean error)
    {
        setForeground(error ? COLOUR_RUBY : FOREGROUND_COLOUR);
        setFont(error ? ERROR_TEXT_FONT : NORMAL_TEXT_FONT);
    }
}
