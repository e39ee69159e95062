/*
 * Shows install options as a column of radio buttons in one ButtonGroup, so only one can be
 * selected at a time, with each button followed by an indented description. set() clears the grid
 * and replaces the group, then add() appends one option at a time. Clicking a button calls its
 * row's setSelectedOption. getRadioButton resolves positions in the order the options were added.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.InstallerLabel;
import com.lorrovia.delivery.swingui.InstallerPanel;
import com.lorrovia.delivery.swingui.InstallerRadioButton;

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

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class InstallOptionsPanel extends InstallerPanel {
	private static final long serialVersionUID = 1L;

	private JPanel northPanel;
	/**
	 * This field is replaced on every set() call, so a group fetched earlier through
	 * getRadioButtonGroup no longer reflects the panel.
	 */
	private ButtonGroup radioButtonGroup = new ButtonGroup();
	
	public InstallOptionsPanel() {
		initialize();
		addListeners();
	}
	
	private void initialize() {
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		northPanel = new InstallerPanel();
		northPanel.setLayout(new GridBagLayout());
		add(northPanel, BorderLayout.NORTH);
	}
	
	private void addListeners() {
	
	}
	
	private void addListeners(final InstallOptionRow row, JRadioButton radioButton) {
		radioButton.addActionListener(new ActionListener() { 
			@Override
			public void actionPerformed(ActionEvent e)  {
				row.setSelectedOption();
			}
		});
		radioButton.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Scroll panel to make sure whichever radio button has the focus is visible
				final JRadioButton radioButton = (JRadioButton) e.getSource();
				// The button's bounds are in northPanel's coordinates, so this scrolls an
				// enclosing viewport until the button focused by keyboard is visible.
				northPanel.scrollRectToVisible(radioButton.getBounds());
			}
		});
	}
	
	public void set(List<?> componentRowList) {
		// Clearing first keeps repeated set() calls from stacking old rows under the new ones.
		northPanel.removeAll();
		northPanel.validate();
		northPanel.repaint();
		
		// A new group means old buttons are not counted, so getRadioButtonCount and the indexes
		// match only the current rows.
		radioButtonGroup = new ButtonGroup();
		
		for (int i=0; i<componentRowList.size(); i++) {
			// Every element must be an InstallOptionRow; anything else makes the cast throw
			// ClassCastException.
			InstallOptionRow componentRow = (InstallOptionRow) componentRowList.get(i);
			add(componentRow);
		}	
	}
	
	
	public void add(InstallOptionRow row ) {
		// Add install option button
		JRadioButton installOptionRadioButton = new InstallerRadioButton(row.getName());
	    GridBagConstraints gbc = new GridBagConstraints();
	    gbc.anchor = GridBagConstraints.WEST;
	    // REMAINDER ends the grid row, so each option uses four rows: button, 5-pixel strut,
	    // description, 20-pixel strut.
	    gbc.gridwidth = GridBagConstraints.REMAINDER;
	    gbc.weightx = 1.0;
	    northPanel.add(installOptionRadioButton, gbc);
	    
	    // Add vertical spacing
	    gbc = new GridBagConstraints();
	    gbc.anchor = GridBagConstraints.WEST;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.gridwidth = GridBagConstraints.REMAINDER;
	    gbc.weightx = 1.0;
		northPanel.add(Box.createVerticalStrut(5), gbc);
	    
	    // Add install option description
		JLabel descriptionLabel = new InstallerLabel(row.getDescription());
		gbc = new GridBagConstraints();
	    gbc.anchor = GridBagConstraints.WEST;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.gridwidth = GridBagConstraints.REMAINDER;
	    gbc.weightx = 1.0;
	    // The 35-pixel left inset indents the description under the button's text.
	    gbc.insets = new Insets(0, 35, 0, 0);
		northPanel.add(descriptionLabel, gbc);
	    
	    // Add vertical spacing
	    gbc = new GridBagConstraints();
	    gbc.anchor = GridBagConstraints.WEST;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.gridwidth = GridBagConstraints.REMAINDER;
	    gbc.weightx = 1.0;
		northPanel.add(Box.createVerticalStrut(20), gbc);
	    
	    addListeners(row, installOptionRadioButton);  
	    radioButtonGroup.add(installOptionRadioButton);  
	    
	    // Revalidating after each add lays out the new rows right away.
	    northPanel.validate();
	}
	
	public int getRadioButtonCount() {
		return radioButtonGroup.getButtonCount();
	}
	
	public JRadioButton getRadioButton(int index) {
		// The group enumerates buttons in the order they were added. With three options, index 2
		// returns the third button, while index 3 or -1 finds no match and returns null.
		Enumeration<?> buttons = radioButtonGroup.getElements();
		
		int i=0;
		while (buttons.hasMoreElements()) {
			JRadioButton radioButton = (JRadioButton) buttons.nextElement();
			if (i == index) return radioButton;
			i++;
		}
		
		return null;
	}

	public ButtonGroup getRadioButtonGroup() {
		return radioButtonGroup;
	}
}
