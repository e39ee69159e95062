/*
 * Styles a panel with the installer's background colour. Both constructors, with the default
 * layout or a given one, set that colour right after the JPanel constructor runs.
 */
package com.lorrovia.delivery.swingui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A JPanel with the installer's background colour.
 */
public class InstallerPanel extends JPanel implements UX
{
    private static final long serialVersionUID = 1L;

    public InstallerPanel()
    {
        super();
        setBackground(BACKGROUND_COLOUR);
    }

    public InstallerPanel(LayoutManager layout)
    {
        super(layout);
        setBackground(BACKGROUND_COLOUR);
    }
}
