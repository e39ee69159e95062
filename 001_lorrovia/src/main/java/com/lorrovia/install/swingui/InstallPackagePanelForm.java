package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.Form;
import com.lorrovia.delivery.swingui.InstallerPanel;
import com.lorrovia.delivery.swingui.InstallerRadioButton;
import com.lorrovia.delivery.swingui.InstallerScrollPane;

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
 * Lists packages as radio buttons in one shared group, so only one package is selected at a time.
 */
public class InstallPackagePanelForm extends Form  {

	private JPanel mainPanel = null;

	private JPanel installPackagePanel = null;

	private JScrollPane scrollPane = null;

	private final ButtonGroup buttonGroup = new ButtonGroup();

	/**
	 * This is the overridden method responsible for actually building the
	 * panel. All changes and additions to this panel must be done inside
	 * this method. Extending classes can override this method to modify
	 * the functionality.
	 * 
	 */
	@Override
	protected Container buildPanel() {
		return getMainPanel();
	}

	/**
	 * This method initializes mainPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	public JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new InstallerPanel();
			mainPanel.setFocusable(false);
			mainPanel.setLayout(new BorderLayout());
			// NORTH placement keeps the scroll pane at its preferred height instead of stretching
			// to fill mainPanel.
			mainPanel.add(getScrollPane(), BorderLayout.NORTH);
		}
		return mainPanel;
	}

	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new InstallerScrollPane();
			scrollPane.setFocusable(false);
			JPanel panel = new InstallerPanel(new BorderLayout());
			panel.setFocusable(false);
			// The wrapper keeps the GridBag rows at the top of the viewport.
			panel.add(getInstallPackagePanel(), BorderLayout.NORTH);
			scrollPane.setViewportView(panel);
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
		}
		return scrollPane;
	}
	
	/**
	 * This method initializes installPackagePanel
	 * 
	 * @return javax.swing.JPanel
	 */
	protected JPanel getInstallPackagePanel() {
		if (installPackagePanel == null) {
			installPackagePanel = new InstallerPanel();
			installPackagePanel.setFocusable(false);
			installPackagePanel.setLayout(new GridBagLayout());
			// 10 px of padding on every side of the package list.
			installPackagePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		}
		return installPackagePanel;
	}
	
	/**
	 * Convenience method to add a radio button to the package panel.
	 * 
	 * @param packageName label of the radio button
	 * @param horizontalSpacing spacing added after the button, if positive
	 * @return Added radio button
	 */
	public JRadioButton addRadioButton(String packageName, int horizontalSpacing) {
		JRadioButton radioButton = new InstallerRadioButton(packageName);
		GridBagConstraints gbc = new GridBagConstraints();
	    gbc.anchor = GridBagConstraints.WEST;
	    // REMAINDER gives each button its own row.
	    gbc.gridwidth = GridBagConstraints.REMAINDER;
	    gbc.weightx = 1.0;
		getInstallPackagePanel().add(radioButton, gbc);
		// A spacing of zero or less adds nothing; the task passes -1.
		if (horizontalSpacing > 0) addHorizontalSpace(horizontalSpacing);
		this.buttonGroup.add(radioButton);
		return radioButton;
	}
	
	public void addHorizontalSpace(int pixels) {
		// Adds a vertical strut of this height; values of zero or less are ignored.
		if (pixels <= 0) return;
	    GridBagConstraints gbc = new GridBagConstraints();
	    gbc.anchor = GridBagConstraints.WEST;
	    gbc.gridwidth = GridBagConstraints.REMAINDER;
	    gbc.weightx = 1.0;
		getInstallPackagePanel().add(Box.createVerticalStrut(pixels), gbc);
	}
}
