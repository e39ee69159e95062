/*
 * Styles a radio button with the installer's background, text colour and font. The no-argument
 * constructor passes null text, so that button has no label.
 */
package com.lorrovia.delivery.swingui;

import javax.swing.JRadioButton;

/**
 * A JRadioButton with the installer's colours and font.
 */
public class InstallerRadioButton extends JRadioButton implements UX
{
    private static final long serialVersionUID = 1L;

    public InstallerRadioButton()
    {
        this(null);
    }

    public InstallerRadioButton(String text)
    {
        super(text);
        setBackground(BACKGROUND_COLOUR);
        setForeground(FOREGROUND_COLOUR);
        setFont(NORMAL_TEXT_FONT);
    }
}
