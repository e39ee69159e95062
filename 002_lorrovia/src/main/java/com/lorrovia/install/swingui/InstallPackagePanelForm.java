/*
 * Lays out the package-selection page. A main panel holds a borderless scroll pane in its NORTH
 * slot, and the pane's view wraps a GridBagLayout panel in another NORTH slot so the buttons stay
 * at the top. Components are created lazily on the first getter call. addRadioButton appends a
 * full-width row for each package and puts every button into one ButtonGroup, so only one package
 * can be selected. addHorizontalSpace inserts vertical gaps between the rows.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.Form;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

/**
 * A form (panel) for selecting the install package.
 * 
 */

public class InstallPackagePanelForm extends Form {
	
    public static final String REVISION_ID = "$Id: InstallPackagePanelForm.java,v 1.8 2006/06/20 15:00:29 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
	private JPanel mainPanel = null;
	private JPanel installPackagePanel = null;
    private JScrollPane scrollPane = null;
    /**
     * One group for every button added by addRadioButton. It lives as long as the form and is
     * never cleared.
     */
    private ButtonGroup buttonGroup = new ButtonGroup();

	/**
	 * Constructor
	 */
	public InstallPackagePanelForm() {
		super();
	}
    
    protected Container buildPanel() {
    	return getMainPanel();
    }
    
    public JPanel getMainPanel() {
    	if (mainPanel == null) {
    		mainPanel = new JPanel();
            mainPanel.setFocusable(false);
    		mainPanel.setLayout(new BorderLayout());
            // In the NORTH slot the scroll pane gets only its preferred height, not the full
            // height of the main panel.
            mainPanel.add(getScrollPane(),BorderLayout.NORTH);
    	}
    	return mainPanel;
    }
    
    private JScrollPane getScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane();
            scrollPane.setFocusable(false);

            // Putting the package panel in this wrapper's NORTH slot keeps the rows packed at the
            // top when the viewport is taller than the content.
            JPanel panel = new JPanel(new BorderLayout());
            panel.setFocusable(false);
            panel.add(getInstallPackagePanel(), BorderLayout.NORTH);

            scrollPane.setViewportView(panel);
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
        }
        return scrollPane;
    }

    /**
     * The children of this panel are the buttons plus any struts, in the order they were added.
     */
    protected JPanel getInstallPackagePanel() {
		if (installPackagePanel == null) {
			installPackagePanel = new JPanel();
            installPackagePanel.setFocusable(false);
			installPackagePanel.setLayout(new GridBagLayout());
			installPackagePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		}
		return installPackagePanel;
	}

	/**
	 * horizontalSpacing is the height in pixels of a strut placed after the button, and zero or a
	 * negative value adds nothing. For example, addRadioButton(name, 10) adds the button row and
	 * then a 10-pixel gap row.
	 */
	public JRadioButton addRadioButton(String packageName, int horizontalSpacing) {

		JRadioButton radioButton = new JRadioButton(packageName);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = GridBagConstraints.REMAINDER; // end-of-line
        gbc.weightx = 1.0;
        getInstallPackagePanel().add(radioButton,gbc);

        if (horizontalSpacing > 0) {
            addHorizontalSpace(horizontalSpacing);
        }

        // The button is returned so the caller can attach listeners to it, disable it or click it.
        buttonGroup.add(radioButton);		

        return radioButton;
	}

    public void addHorizontalSpace(int pixels) {
        // A non-positive size adds no component, so the panel's child count stays the same.
        if (pixels <= 0) {
            return;
        }
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = GridBagConstraints.REMAINDER; // end-of-line
        gbc.weightx = 1.0;
        // The strut is vertical and fills its own row, so the gap falls between button rows.
        getInstallPackagePanel().add(Box.createVerticalStrut(pixels),gbc);
    }
}
