/*
 * Builds the Swing panel for a license step: a read-only editor pane inside a scroll pane, with an
 * accept checkbox in the row below. Each component is created on the first call to its getter and
 * kept in a field, so later calls return the same instance. buildPanel hands the main panel to the
 * Form base, and building the main panel in turn builds the scroll pane, the editor pane and the
 * checkbox.
 */
package com.lorrovia.delivery.swingui;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;

public class EULAPanelForm extends Form {
	/** The RCS revision id. */
	public static final String REVISION_ID = "$Id: EULAPanelForm.java,v 1.3 2006/04/12 17:16:08 jdoe Exp $";
	
	/** The RCS revision tag. */
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	/**
	 * These stay null until their getters first run, so other code should use the getters rather
	 * than read the fields.
	 */
	private JCheckBox acceptCheckBox = null;
	private JEditorPane eulaEditorPane = null;
	private JPanel mainPanel = null;
	private JScrollPane scrollPane = null;
public EULAPanelForm() {
	super();
}
protected Container buildPanel() {
	return getMainPanel();
}
/**
 * @return JCheckBox
 */
public JCheckBox getAcceptCheckBox() {
	if (acceptCheckBox == null) {
		acceptCheckBox = new JCheckBox();
		acceptCheckBox.setText("Accept License Terms");
		acceptCheckBox.setMnemonic('A');		
	}
	return acceptCheckBox;
}
/**
 * @return JEditorPane
 */
public JEditorPane getEULATextArea() {
	if (eulaEditorPane == null) {
		eulaEditorPane = new JEditorPane();
		// The pane is read-only and cannot take focus, so keyboard focus goes to the checkbox.
		eulaEditorPane.setEditable(false);
		eulaEditorPane.setFocusable(false);
	}
	return eulaEditorPane;
}
/**
 * @return JPanel
 */
public JPanel getMainPanel() {
	if (mainPanel == null) {
		mainPanel = new JPanel();
		mainPanel.setFocusable(false);
		
		GridBagLayout layout = new GridBagLayout();
		mainPanel.setLayout(layout);
		

		CompoundBorder compoundBorder = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), 
			BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), " License Agreement "));
		mainPanel.setBorder(compoundBorder);

		GridBagConstraints gbc = new GridBagConstraints();

		// Add the license text scroll pane
		gbc.anchor = GridBagConstraints.WEST;
		// With fill BOTH and both weights at 1.0, the scroll pane takes all extra space as the
		// panel grows. REMAINDER ends the row, so the checkbox starts a new row.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.insets = new Insets(0, 5, 0, 5);
		mainPanel.add(getScrollPane(), gbc);

		// Add the accept checkbox
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(5, 2, 3, 0);
		mainPanel.add(getAcceptCheckBox(), gbc);
	}
	return mainPanel;
}
/**
 * @return javax.swing.JScrollPane
 */
private JScrollPane getScrollPane() {
	if (scrollPane == null) {
		scrollPane = new JScrollPane();
		scrollPane.setFocusable(false);
		// Adding the editor to the viewport makes it the view that scrolls.
		scrollPane.getViewport().add(getEULATextArea());
	}
	return scrollPane;
}
}
