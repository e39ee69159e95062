package com.lorrovia.delivery.swingui;

import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * <b>Title:</b> TitlePanel.java<br>
 * <b>Description:</b> Panel use to display the title text for a wizard panel<br>
 */
public class TitlePanel extends InstallerPanel
{
    private static final long serialVersionUID = 5563046169961157207L;

    private InstallControllerBase controller = null;
    private boolean displayDivider = false;

    private JLabel subTitleField = null;

    private JLabel titleField = null;
    
       
    /**
     * @param controller the controller that supplies the title icon
     */
    public TitlePanel(InstallControllerBase controller)
    {
        // Only this constructor makes the panel non-focusable and shows the divider.
        this(controller, true);
        this.setFocusable(false);
    }


    /**
     * Constructor
     */
    public TitlePanel(InstallControllerBase controller, boolean displayDivider)
    {
        super();
        this.controller = controller;
        this.displayDivider = displayDivider;
        this.initialize();
    }


    /**
     * Set the panel's min size.
     */
    @Override
    public Dimension getMinimumSize()
    {
        // Minimum and preferred widths are fixed at 400; only the height comes from the layout.
        return new Dimension(400, super.getMinimumSize().height);
    }


    /**
     * Set the panel's preferred size.
     * 
     * @see java.awt.Component#getPreferredSize()
     */
    @Override
    public Dimension getPreferredSize()
    {
        return new Dimension(400, super.getPreferredSize().height);
    }

    
    /**
     * This method initializes the subTitleField property
     * 
     * @return the subTitleField
     */
    private JLabel getSubTitleField()
    {
        if (subTitleField == null)
        {
            subTitleField = new InstallerLabel();
            subTitleField.setFocusable(false);
            // Copies the panel background at creation. initialize sets the panel colour before
            // these labels are built, so that order must stay.
            subTitleField.setBackground(this.getBackground());
            subTitleField.setText("");

        }
        return subTitleField;
    }


    /**
     * This method initializes the titleField property
     * 
     * @return javax.swing.JLabel
     */
    private JLabel getTitleField()
    {
        if (titleField == null)
        {
            titleField = new InstallerLabel();
            titleField.setFocusable(false);
            titleField.setBackground(this.getBackground());

            // Increase the font size by two points and make it boldface
            Font font = titleField.getFont();
            // Two points larger and bold, so a 12-point font becomes 14-point bold.
            Font newFont = new Font(font.getName(), Font.BOLD,
                    font.getSize() + 2);
            titleField.setFont(newFont);
            titleField.setText("");
        }
        return titleField;
    }


    /**
     * Initialize the panel
     */
    private void initialize()
    {
        this.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        this.setBackground(UX.BACKGROUND_COLOUR);
        this.setLayout(new GridBagLayout());

        JLabel iconLabel = new InstallerLabel();
        iconLabel.setBorder(BorderFactory.createEmptyBorder());
        // The controller or its icon may be null; the label then stays empty but still takes the
        // first grid cell.
        if (controller != null)
        {
            Icon icon = controller.getTitlePanelIcon();
            if (icon != null)
                iconLabel.setIcon(icon);
        }

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridwidth = 1;
        // The icon spans two rows so the title and subtitle stack to its right.
        gbc.gridheight = 2;
        gbc.weighty = 1.0;
        add(iconLabel, gbc);

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // REMAINDER ends the row, so the subtitle starts a new row below the title.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(10, 10, 0, 0);
        add(getTitleField(), gbc);

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        // A left inset of 25 against the title's 10 indents the subtitle 15 px further.
        gbc.insets = new Insets(0, 25, 5, 0);
        add(getSubTitleField(), gbc);
    }

    
    /**
     * Show an error in the subtitle area.  Text is ruby.
     */
    public void showError(String error)
    {
        // Errors and subtitles share one label. Each call sets its own colour, so a later
        // showSubTitle removes the ruby colour.
        getSubTitleField().setForeground(UX.COLOUR_RUBY);
        getSubTitleField().setText(error);
    }
    

    /**
     * Set the subtitle to the given text
     * 
     * @param subTitle
     *            the subtitle to use
     */
    public void showSubTitle(String subTitle)
    {
        getSubTitleField().setForeground(UX.FOREGROUND_COLOUR);
        getSubTitleField().setText(subTitle);
    }

    
    /**
     * Set the title to the given text
     * 
     * @param title
     *            the title to use
     */
    public void showTitle(String title)
    {
        getTitleField().setText(title);
    }
    
    
}
