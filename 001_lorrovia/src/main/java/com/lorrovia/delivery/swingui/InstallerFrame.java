package com.lorrovia.delivery.swingui;

import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * A JFrame in the system look and feel with the installer's background colour.
 */
public class InstallerFrame extends JFrame implements UX
{
    private static final long serialVersionUID = 1L;

    public InstallerFrame()
    {
        super();
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e)
        {
            System.out.println("Unable to set Application look and feel to the System look and feel");
        }
        getContentPane().setBackground(BACKGROUND_COLOUR);
    }
}
