/*
 * Builds a vertical list of install options, each shown as a radio button with an indented
 * description beneath it, inside a GridBagLayout panel pinned to the top of a BorderLayout. set
 * clears the panel and rebuilds it from a list of InstallOptionRow objects by calling add for each
 * one. add lays out the rows for one option and registers listeners that tell the row when its
 * button is chosen and scroll the button into view when it gains focus. The buttons share one
 * ButtonGroup, and getRadioButton looks buttons up by their order in that group, so the panel
 * should be filled with set before buttons are asked for.
 */
package com.lorrovia.install.swingui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A panel containing a set of radio buttons for selecting an install option.
 *
 */

public class InstallOptionsPanel extends JPanel {

    public static final String REVISION_ID = "$Id: InstallOptionsPanel.java,v 1.7 2006/06/20 15:00:29 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    /**
     * Holds every option component. It sits in the NORTH slot of the BorderLayout so the rows stay
     * at the top instead of stretching to fill the height. It is package-private and is read by
     * the focus listener.
     */
    JPanel northPanel;
    /**
     * Groups the option buttons so that selecting one deselects the rest. set replaces it, and its
     * insertion order is the order that getRadioButton indexes.
     */
    private ButtonGroup radioButtonGroup = new ButtonGroup();

    /**
     * initialize runs first because add and set both use the northPanel it creates.
     */
    public InstallOptionsPanel() {
        initialize();
        addListeners();
    }

    private void initialize() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        northPanel = new JPanel();
        northPanel.setLayout(new GridBagLayout());
        add(northPanel,BorderLayout.NORTH);
    }

    private void addListeners() {

    }

    /**
     * Wires one option's button. Clicking it notifies its row, and gaining focus, for example by
     * keyboard traversal, asks the enclosing scroll area to show the button's bounds. Those bounds
     * are in northPanel coordinates because the button is a direct child of northPanel.
     */
    private void addListeners(final InstallOptionRow row, JRadioButton radioButton) {
        radioButton.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent e) {
                row.setSelectedOption();
            }
        });

        radioButton.addFocusListener (new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                JRadioButton focusedButton = (JRadioButton) e.getSource();
                northPanel.scrollRectToVisible(focusedButton.getBounds());
            }
        });
    }

    public void set(List componentRowList) {
        // Removes the previous options before rebuilding. validate and repaint make the emptied
        // panel take effect even if the new list is empty.
        northPanel.removeAll();
        northPanel.validate();
        northPanel.repaint();
        // The old group is discarded rather than emptied, so buttons from the previous list are no
        // longer counted by getRadioButtonCount or returned by getRadioButton.
        radioButtonGroup = new ButtonGroup(); // makes sure radio button group is empty

        for (int i=0; i <componentRowList.size(); i++) {
            // Each element must be an InstallOptionRow, since this cast throws ClassCastException
            // for any other type.
            InstallOptionRow componentRow = (InstallOptionRow)componentRowList.get(i);
            add(componentRow);
        }
    }

    /**
     * Appends one option as four full-width rows: the button, a 5-pixel gap, the description
     * indented 35 pixels so it sits under the button, and a 20-pixel gap before the next option.
     * The REMAINDER gridwidth ends each row, so the components stack vertically.
     */
    public void add(InstallOptionRow row) {
        JRadioButton installOptionRadioButton = new JRadioButton(row.getName());

        GridBagConstraints gbc;

        // Radio Button
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = GridBagConstraints.REMAINDER; // end-of-line
        gbc.weightx = 1.0;
        northPanel.add(installOptionRadioButton,gbc);

        // 5
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER; // end-of-line
        gbc.weightx = 1.0;
        northPanel.add(Box.createVerticalStrut(5),gbc);

        // Description Label
        JLabel descriptionLabel = new JLabel(row.getDescription());
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER; // end-of-line
        gbc.weightx = 1.0;
        gbc.insets = new Insets(0, 35, 0, 0); // top, left, bottom, right padding
        northPanel.add(descriptionLabel,gbc);

        // 20
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER; // end-of-line
        gbc.weightx = 1.0;
        northPanel.add(Box.createVerticalStrut(20), gbc);
        
        // The button joins the group after it is laid out and wired. Its index in the group
        // therefore matches the order in which add was called.
        addListeners(row, installOptionRadioButton);
        radioButtonGroup.add(installOptionRadioButton);
        
        // Revalidates so the newly added rows are laid out right away.
        northPanel.validate();
    }
    
    public int getRadioButtonCount() {
    	return radioButtonGroup.getButtonCount();
    }
    
    /**
     * Get the radio button corresponding to the index
     * 
     * @param index  [0..n] assumes radio buttons are numbered sequentially
     */
    public JRadioButton getRadioButton(int index) {
    	// Walks the group's enumeration, counting buttons until the count equals index. For
    	// example, index 2 with three buttons returns the third button added. A negative index, or
    	// one at or past the button count, returns null.
    	int i = 0;
    	@SuppressWarnings("unchecked")
		Enumeration<AbstractButton> elements = radioButtonGroup.getElements();
        while (elements.hasMoreElements()) {
            JRadioButton radioButton = (JRadioButton) elements.nextElement();
            if (i == index) {
            	return radioButton;
            }
            i++;
        }
        return null;
    }
    
    /**
     * Exposes the live group. set replaces it on each call, so a reference held across a set call
     * still points at the old buttons.
     */
    public ButtonGroup getRadioButtonGroup() {
    	return radioButtonGroup;
    }
}
