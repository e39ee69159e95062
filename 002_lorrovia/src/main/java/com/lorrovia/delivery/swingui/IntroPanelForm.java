/*
 * Lays out the intro page in one row: the controller's image on the left, an etched vertical line,
 * then a read-only editor pane filling the rest. Components are created lazily and cached by their
 * getters. The controller is stored at construction and read only when the image label is first
 * built. The editor pane borrows the intro panel's background so its text appears directly on the
 * panel.
 */
package com.lorrovia.delivery.swingui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class IntroPanelForm extends Form {
    public static final String REVISION_ID = "$Id: IntroPanelForm.java,v 1.3 2006/04/12 17:16:08 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
	
	private InstallControllerBase controller;

	
	private JEditorPane introEditorPane = null;

	private JLabel introImageLabel = null;

	private JPanel introPanel = null;

	private JPanel mainPanel = null;

	public IntroPanelForm(InstallControllerBase controller) {
		this.controller = controller;
	}

	protected Container buildPanel() {
		return getMainPanel();
	}

	/**
	 * @return Returns the introEditorPane.
	 */
	public JEditorPane getIntroEditorPane() {
		if (introEditorPane == null) {
			introEditorPane = new JEditorPane();
			introEditorPane.setFocusable(false);

			// Each of the two getters assigns its field before calling the other, so this mutual
			// call ends after one round whichever getter runs first.
			introEditorPane.setBackground(getIntroPanel().getBackground());
			introEditorPane.setEditable(false);
		}
		return introEditorPane;
	}

	/**
	 * @return Returns the introImageLabel.
	 */
	public JLabel getIntroImageLabel() {
		if (introImageLabel == null) {
			introImageLabel = new JLabel();
			introImageLabel.setFocusable(false);
			// The icon is fetched once, when the label is first created, and shown as returned.
			ImageIcon icon = controller.getIntroImageIcon();
			introImageLabel.setIcon(icon);
		}
		return introImageLabel;
	}

	/**
	 * @return Returns the introPanel.
	 */
	private JPanel getIntroPanel() {
		if (introPanel == null) {
			introPanel = new JPanel();
			introPanel.setFocusable(false);

			introPanel.setLayout(new BorderLayout());
			introPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			introPanel.add(this.getIntroEditorPane(), BorderLayout.CENTER);
		}
		return introPanel;
	}

	/**
	 * @return Returns the mainPanel.
	 */
	public JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setFocusable(false);

			mainPanel.setLayout(new GridBagLayout());
			GridBagConstraints gbc = null;

			gbc = new GridBagConstraints();
			// The image and etched line fill only vertically and have no horizontal weight, so
			// they keep their preferred widths and all extra width goes to the intro panel.
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.VERTICAL;
			gbc.weighty = 1.0;
			mainPanel.add(this.getIntroImageLabel(), gbc);

			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.VERTICAL;
			gbc.weighty = 1.0;
			mainPanel.add(new EtchedLinePanel(), gbc);

			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.BOTH;
			// REMAINDER makes the intro panel the last cell of the row, and its weights of 1 in
			// both directions let it take all spare space.
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			mainPanel.add(this.getIntroPanel(), gbc);

		}
		return mainPanel;
	}

}
