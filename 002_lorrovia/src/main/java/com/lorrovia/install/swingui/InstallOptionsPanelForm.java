/*
 * Builds the install-options page of the wizard as a chain of lazily created containers. A padded
 * main panel holds a titled, etched "Install Options" area, which holds a borderless scroll pane
 * whose view is an InstallOptionsPanel. Each getter creates its component on its first call and
 * reuses it afterwards, and the outer getters call the inner ones. The first call to buildPanel or
 * getMainPanel therefore assembles the whole tree, and getInstallOptionsPanel is how callers reach
 * the option list to fill it.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.Form;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

/**
 * A form (panel) for selecting an install option.
 * 
 */

public class InstallOptionsPanelForm extends Form {
	
    public static final String REVISION_ID = "$Id: InstallOptionsPanelForm.java,v 1.8 2006/06/20 15:00:29 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
	private JPanel mainPanel = null;
	private JPanel installOptionsAreaPanel = null;
    private JScrollPane scrollPane = null;
	private InstallOptionsPanel installOptionsPanel = null;

	/**
	 * Constructor
	 */
	public InstallOptionsPanelForm() {
		super();
	}
    
    /**
     * Form asks for its content here. Returning the cached main panel means repeated calls give
     * the same component tree.
     */
    protected Container buildPanel() {
    	return getMainPanel();
    }
    
    public JPanel getMainPanel() {
    	if (mainPanel == null) {
    		mainPanel = new JPanel();
            // The containers in this chain are non-focusable, so focus traversal lands on the
            // option buttons rather than on the wrappers.
            mainPanel.setFocusable(false);
    		mainPanel.setLayout(new BorderLayout());
            mainPanel.add(getInstallOptionsAreaPanel());
    		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    	}
    	return mainPanel;
    }
    
	private JPanel getInstallOptionsAreaPanel() {
		if (installOptionsAreaPanel == null) {
			installOptionsAreaPanel = new JPanel();
            installOptionsAreaPanel.setFocusable(false);
			installOptionsAreaPanel.setLayout(new BorderLayout());
			installOptionsAreaPanel.add(getScrollPane(),BorderLayout.CENTER);
            
            TitledBorder titledBorder = BorderFactory.createTitledBorder (BorderFactory.createEtchedBorder(), " Install Options ");
            // The compound border adds 5 pixels of padding inside the etched title frame on the
            // left, bottom and right, and none on top.
            CompoundBorder compoundBorder = BorderFactory.createCompoundBorder(titledBorder, BorderFactory.createEmptyBorder(0,5,5,5));
            installOptionsAreaPanel.setBorder(compoundBorder);
		}
		return installOptionsAreaPanel;
	}
    
    private JScrollPane getScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane();
            scrollPane.setFocusable(false);
            // The options panel is the viewport view, so the scrollRectToVisible calls it makes on
            // focus scroll this pane.
            scrollPane.setViewportView(getInstallOptionsPanel());
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
        }
        return scrollPane;
    }
    
    public InstallOptionsPanel getInstallOptionsPanel() {
    	if (installOptionsPanel == null) {
    		installOptionsPanel = new InstallOptionsPanel();
            installOptionsPanel.setFocusable(false);
    	}
    	return installOptionsPanel;
    }
}
