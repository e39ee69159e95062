package com.lorrovia.delivery.swingui;

import javax.swing.JButton;

/**
 * A JButton with the installer's button colours and font.
 */
public class InstallerButton extends JButton implements UX
{
    private static final long serialVersionUID = 1L;

    public InstallerButton(String text)
    {
        super(text);
        setBackground(BUTTON_NORMAL_BACKGROUND);
        setForeground(BUTTON_TEXT_COLOUR);
        setFont(NORMAL_TEXT_FONT);
    }
}
