package com.lorrovia.delivery.swingui;

import javax.swing.JComboBox;

/**
 * A JComboBox with the installer's colours and font.
 */
public class InstallerComboBox extends JComboBox<Object> implements UX
{
    private static final long serialVersionUID = 1L;

    public InstallerComboBox()
    {
        super();
        setBackground(BACKGROUND_COLOUR);
        setForeground(FOREGROUND_COLOUR);
        setFont(NORMAL_TEXT_FONT);
    }
}
