package com.lorrovia.delivery.swingui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Class for a form that displays text. It can also optionally display a button panel.
 */
public class TextDisplayForm extends Form
{
    private String borderText; // the text to put in the border that surrounds the text area
    private JPanel buttonPanel = null; // the button panel
    private boolean displayButtonPanel = true; // Boolean which instructs whether to display the
                                                // option panel.
    private JPanel mainPanel = null; // the main panel 
    private JScrollPane scrollPane = null; // the scroll pane that the text goes into
    private JTextPane textArea = null;  // the text area object 
    private JPanel textAreaPanel = null; // the panel that contains the text area
    
    
    /**
     * Instantiates a new form, optionally with a button panel, using the given text for the
     * border around the text area
     */
    public TextDisplayForm(boolean displayButtonPanel, String borderText) 
    {
        super();
        // getMainPanel reads both values the first time it runs, so they must be stored before
        // buildPanel is called.
        this.displayButtonPanel = displayButtonPanel;
        this.borderText = borderText;
    }

    /**
     * @see com.lorrovia.delivery.swingui.Form#buildPanel()
     */
    @Override
    protected Container buildPanel()
    {
        return getMainPanel();
    }

    /*
     * This method initializes the button panel. It contains the buttons.
     * @return JPanel
     */
    public JPanel getButtonPanel()
    {
        // Created even when displayButtonPanel is false, because TextDisplayTask adds its buttons
        // here either way.
        if (buttonPanel == null)
        {
            buttonPanel = new InstallerPanel();
            buttonPanel.setFocusable(false);
            // A 5 px gap above the buttons only.
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
            buttonPanel.setLayout(new FlowLayout());
        }
        return buttonPanel;
    }

    /*
     * This method initializes the main panel for the dialog
     * @return JPanel
     */
    public JPanel getMainPanel()
    {
        if (mainPanel == null)
        {
            mainPanel = new InstallerPanel();
            mainPanel.setFocusable(false);
            mainPanel.setLayout(new BorderLayout());
            mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            // 600x260 by default; TextDisplayTask enlarges this to 600x400 when the text has more
            // than 10 lines.
            mainPanel.setPreferredSize(new Dimension(600, 260));
            mainPanel.add(getTextAreaPanel(), BorderLayout.CENTER);
            if (displayButtonPanel) 
            {
                mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
            }
        }
        return mainPanel;
    }

    /*
     * This method initializes the scroll pane for the dialog
     * @return JScrollPane
     */
    public JScrollPane getScrollPane()
    {
        if (scrollPane == null)
        {
            // The text pane is attached through setViewportView rather than through the
            // constructor.
            scrollPane = new InstallerScrollPane();
            scrollPane.setFocusable(false);
            scrollPane.setViewportView(getTextArea());
        }
        return scrollPane;
    }

    /*
     * This method initializes the JTextPane or text area for the dialog
     * @return JTextPane
     */
    public JTextPane getTextArea()
    {
        if (textArea == null)
        {
            textArea = new JTextPane();
            // The pane is read-only to the user; TextDisplayTask inserts text through the styled
            // document instead.
            textArea.setEditable(false);
        }
        return textArea;
    }

    /*
     * This method initializes the panel where the text appears for the dialog
     * @return JPanel
     */
    public JPanel getTextAreaPanel()
    {
        if (textAreaPanel == null)
        {
            textAreaPanel = new InstallerPanel();
            textAreaPanel.setLayout(new BorderLayout());
            // Creates a border that surrounds the text area using the border text
            textAreaPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory
                .createEtchedBorder(), borderText), BorderFactory
                .createEmptyBorder(0, 5, 5, 5)));
            textAreaPanel.add(getScrollPane(), BorderLayout.CENTER);
        }
        return textAreaPanel;
    }
}
