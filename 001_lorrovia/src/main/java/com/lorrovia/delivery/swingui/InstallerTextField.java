package com.lorrovia.delivery.swingui;

import javax.swing.JTextField;

/**
 * A JTextField with the installer's text colour and font.
 */
public class InstallerTextField extends JTextField implements UX
{
    private static final long serialVersionUID = 1L;

    public InstallerTextField()
    {
        super();
        setForeground(FOREGROUND_COLOUR);
        setFont(NORMAL_TEXT_FONT);
    }
}
