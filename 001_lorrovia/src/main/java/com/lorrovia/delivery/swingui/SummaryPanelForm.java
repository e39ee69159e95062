package com.lorrovia.delivery.swingui;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This class is used to display a summary of the install actions that will be
 * performed or have been performed.
 */
public class SummaryPanelForm extends Form
{
    private JPanel mainPanel = null;
    private JEditorPane summaryEditorPane = null;
    private JPanel summaryPanel = null;
    private JScrollPane summaryScroller = null;

    /**
     * Constructor for SummaryPanelForm
     */
    public SummaryPanelForm()
    {
        super();
    }

    /**
     * @see com.lorrovia.delivery.swingui.Form#buildPanel()
     */
    @Override
    protected Container buildPanel()
    {
        return getMainPanel();
    }

    /**
     * This method initializes mainPanel
     * 
     * @return JPanel
     */
    public JPanel getMainPanel()
    {
        // Each getter builds its component once and returns the same instance after that, so
        // repeated buildPanel calls reuse one component tree.
        if (mainPanel == null)
        {
            mainPanel = new InstallerPanel();
            mainPanel.setFocusable(false);
            mainPanel.setLayout(new BorderLayout());
            mainPanel.add(getSummaryPanel(), BorderLayout.CENTER);
        }
        return mainPanel;
    }

    /**
     * This method initializes summaryEditorPane
     * 
     * @return JEditorPane
     */
    public JEditorPane getSummaryEditorPane()
    {
        if (summaryEditorPane == null)
        {
            // Uses HTML content so the controller's summary markup is rendered. It stays empty
            // until setupPanel fills it.
            summaryEditorPane = new JEditorPane("text/html", "");
            summaryEditorPane.setFocusable(false);
            summaryEditorPane.setEditable(false);
        }
        return summaryEditorPane;
    }

    /**
     * This method initializes summaryPanel
     * 
     * @return JPanel
     */
    private JPanel getSummaryPanel()
    {
        if (summaryPanel == null)
        {
            summaryPanel = new InstallerPanel();
            summaryPanel.setFocusable(false);
            summaryPanel.setLayout(new BorderLayout());
            // 10 px of empty space on every side of the scroller.
            summaryPanel
                    .setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            summaryPanel.add(getSummaryScroller(), BorderLayout.CENTER);
        }
        return summaryPanel;
    }

    /**
     * This method initializes summaryScroller
     * 
     * @return javax.swing.JScrollPane
     */
    public JScrollPane getSummaryScroller()
    {
        if (summaryScroller == null)
        {
            // The scroller wraps the editor pane and is the task's default focus target.
            summaryScroller = new InstallerScrollPane(getSummaryEditorPane());
        }
        return summaryScroller;
    }

}
