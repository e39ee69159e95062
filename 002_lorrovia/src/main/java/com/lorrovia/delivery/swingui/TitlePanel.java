package com.lorrovia.delivery.swingui;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * This panel should be included on every screen of the wizard. The title can be
 * displayed in large bold text. This is helpful for page orientation if a significant amount
 * of other content is on the page. The subtitle or description text can be used to give 
 * more detail on what is expected on the particular screen. The title panel is
 * initialized with a controller and therefore has access to its icon. A separator line can be 
 * displayed at the bottom of the panel.
 */
public class TitlePanel extends JPanel {
    /**
     * The RCS ID of this file, which will be automatically updated whenever the file
     * is checked in.
     */
    public static final String REVISION_ID = "$Id: TitlePanel.java,v 1.4 2006/04/12 17:16:08 devuser Exp $"; 
    
    /**
     * The RCS tag of this file, which will be automatically updated whenever the file
     * is checked in using a sticky tag. 
     */
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $"; 

    private static final long serialVersionUID = 5563046169961157207L;

  	/**
	 * InstallControllerBase associated with this panel. Used to get icons.
	 */
	private InstallControllerBase controller;
	
    /**
     * Captured when the subtitle label is created during initialize(), so showSubTitle can restore
     * it after showError.
     */
    private Color defaultForegroundColor;

	private boolean displayDivider;
    
    /**
     * Read once at construction from the current look and feel. If the key is absent this is null,
     * and the label then takes its parent's foreground.
     */
    private Color errorForegroundColor = UIManager.getColor("ToolBar.dockingForeground");

    /**
     * JLabel which represents the text describing the task in more detail. Created and
     * accessed through a getter method so that lazy initialization can be used.
     */
    private JLabel subTitleField = null;

    /**
     * JLabel which represents the texts describing the current screen. Created and
     * accessed through a getter method so that lazy initialization can be used.
     */
    private JLabel titleField = null;

    /**
     * Delegates with the divider shown. Only this constructor makes the panel itself
     * non-focusable.
     */
    public TitlePanel(InstallControllerBase controller) {
        this(controller, true);
        this.setFocusable(false);

    }

    public TitlePanel(InstallControllerBase controller, boolean displayDivider){
        this.controller = controller;
        this.displayDivider = displayDivider;
        this.initialize();
    }

    /**
     * Width is fixed at 400 for both minimum and preferred size. Only the height follows the
     * content.
     */
    public Dimension getMinimumSize() {
        return new Dimension(400, super.getMinimumSize().height);
    }

    public Dimension getPreferredSize() {
        return new Dimension(400, super.getPreferredSize().height);
    }

    /**
     * This method initializes the subTitleField.
     * @return javax.swing.JLabel
     */
    private JLabel getSubTitleField() {
        if (subTitleField == null) {
            subTitleField = new JLabel();
			subTitleField.setFocusable(false);
            subTitleField.setBackground(this.getBackground());
            // Taken before any showError call can change the label's color.
            this.defaultForegroundColor = subTitleField.getForeground();
	        subTitleField.setText("");
        }
        return subTitleField;
    }

    /**
     * This method initializes the titleField.
     * @return javax.swing.JLabel
     */
    private JLabel getTitleField() {
        if (titleField == null) {
            titleField = new JLabel();
			titleField.setFocusable(false);
            titleField.setBackground(this.getBackground());
	        Font font = titleField.getFont();
	        // Same face, bold, two points larger; for example, 12 point becomes 14 point bold.
	        Font newFont = new Font(font.getName(), Font.BOLD, font.getSize() + 2);
	        titleField.setFont(newFont);
	        titleField.setText("");
        }
        return titleField;
    }

    /**
     * This method initializes this panel.
     */
    private void initialize() {
        // With right-to-left orientation, GridBagLayout places the first cell (the icon) at the
        // right edge, and the texts follow to its left.
        this.setComponentOrientation(java.awt.ComponentOrientation.RIGHT_TO_LEFT);
        this.setBackground(Color.white);
        this.setLayout(new GridBagLayout());

        // The label is added even without a controller or icon, so the title and subtitle keep the
        // same columns.
        JLabel iconLabel = new JLabel();
        iconLabel.setBorder(BorderFactory.createEmptyBorder());
        if (controller != null) {
            Icon icon = controller.getTitlePanelIcon();
            if (icon != null) {
                iconLabel.setIcon(icon);
            }
        }
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridwidth = 1;
        // Spanning two rows puts the icon beside both the title and the subtitle.
        gbc.gridheight = 2;
        gbc.weighty = 1;
    
        this.add(iconLabel, gbc);
        
        // Use separate GridBagConstraints instances so that properties set for one
        // component don't carry over to the next.
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // REMAINDER ends the row, so the title, subtitle and divider each take a row of their own.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 1;		
        gbc.weightx = 1.0;
        // Title sits 10 pixels below the top and 10 from the right. The subtitle below uses 25
        // from the right and 5 underneath.
        gbc.insets = new Insets(10, 0, 0, 10);
        this.add(getTitleField(), gbc);
        
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 1;		
        gbc.weightx = 1.0;
        gbc.insets = new Insets(0,0,5,25);
        this.add(getSubTitleField(), gbc);
        
        if (displayDivider) {
	        gbc = new GridBagConstraints();
	        gbc.anchor = GridBagConstraints.EAST;
	        gbc.fill = GridBagConstraints.HORIZONTAL;
	        gbc.gridwidth = GridBagConstraints.REMAINDER;
	        gbc.weightx = 1.0;
	        gbc.insets = new Insets(0,0,0,0);
	        this.add(new EtchedLinePanel(), gbc);
        }
    }
    
    /**
     * Changes the subtitle display to show an error (parameter sent in) in the error color.
     * 
     * @param error the error to display as the subtitle.
     */
    public void showError(String error) {
    		// Error and normal subtitles share one label; only the foreground color tells them
    		// apart.
    		getSubTitleField().setForeground(errorForegroundColor);
    		getSubTitleField().setText(error);
    }
    
    /**
     * If the display is in error mode, changes the display to show a regular subtitle. Otherwise just
     * sets the text for the subtitle.
     * 
     * @param subTitle the String to display in the subtitle field.
     */
    public void showSubTitle(String subTitle) {
    		getSubTitleField().setForeground(defaultForegroundColor);
    		getSubTitleField().setText(subTitle);
    }
    
    /**
     * Changes the title to the new title passed in to the method call.
     * 
     * @param title the title to display.
     */
    public void showTitle(String title) {
        getTitleField().setText(title);
    }
}
