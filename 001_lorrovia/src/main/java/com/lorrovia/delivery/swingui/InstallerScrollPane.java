/*
 * Colours both the scroll pane and its viewport with the installer's background. The viewport
 * paints over the pane wherever the view does not fill it, so setting the pane alone would leave a
 * differently coloured gap.
 */
package com.lorrovia.delivery.swingui;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * A JScrollPane with the installer's background colour.
 */
public class InstallerScrollPane extends JScrollPane implements UX
{
    private static final long serialVersionUID = 1L;

    public InstallerScrollPane()
    {
        super();
        setBackground(BACKGROUND_COLOUR);
        getViewport().setBackground(BACKGROUND_COLOUR);
    }

    public InstallerScrollPane(Component view)
    {
        super(view);
        setBackground(BACKGROUND_COLOUR);
        getViewport().setBackground(BACKGROUND_COLOUR);
    }
}
