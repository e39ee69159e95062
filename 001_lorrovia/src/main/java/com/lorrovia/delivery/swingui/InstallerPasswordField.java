package com.lorrovia.delivery.swingui;

import javax.swing.JPasswordField;

/**
 * A JPasswordField with the installer's text colour and font.
 */
public class InstallerPasswordField extends JPasswordField implements UX
{
    private static final long serialVersionUID = 1L;

    public InstallerPasswordField()
    {
        super();
        setForeground(FOREGROUND_COLOUR);
        setFont(NORMAL_TEXT_FONT);
    }
}
