package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.Form;
import com.lorrovia.delivery.swingui.InstallerPanel;
import com.lorrovia.delivery.swingui.InstallerScrollPane;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

/**
 * This is the default implementation for providing a view.
 */

public class InstallOptionsPanelForm extends Form {

	private JPanel mainPanel = null;

	private JPanel installOptionsAreaPanel = null;

	private JScrollPane scrollPane = null;

	private InstallOptionsPanel installOptionsPanel = null; 

	/**
	 * This is the overridden method responsible for actually building the
	 * panel. All changes and additions to this panel must be done inside this
	 * method. Extending classes can override this method to modify the
	 * functionality.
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
		// Each getter builds its component once and then reuses it. The nesting is mainPanel, then
		// the titled area panel, then the scroll pane, then InstallOptionsPanel.
		if (mainPanel == null) {
			mainPanel = new InstallerPanel();
			mainPanel.setFocusable(false);
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(getInstallOptionsAreaPanel());
			mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5) );
		}
		return mainPanel;
	}

	private JPanel getInstallOptionsAreaPanel(){
		if (installOptionsAreaPanel == null) {
			installOptionsAreaPanel = new InstallerPanel();
			installOptionsAreaPanel.setFocusable(false);
			installOptionsAreaPanel.setLayout(new BorderLayout());
			installOptionsAreaPanel.add(getScrollPane(), BorderLayout.CENTER);
			// An etched titled border, with 5 px of inner padding on the left, bottom and right.
			TitledBorder titledBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), " Install Options ");
			CompoundBorder compoundBorder = BorderFactory.createCompoundBorder(titledBorder,
					BorderFactory.createEmptyBorder (0, 5, 5, 5)
			);
			installOptionsAreaPanel.setBorder(compoundBorder);
		}
		return installOptionsAreaPanel;
	}

	private JScrollPane getScrollPane() {
		if (scrollPane == null){
			scrollPane = new InstallerScrollPane();
			scrollPane.setFocusable(false);
			// The options panel is the viewport view so long lists scroll, and InstallOptionsPanel
			// scrolls the focused button into view.
			scrollPane.setViewportView(getInstallOptionsPanel());
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
		}
		return scrollPane;
	}

	/**
	 * This method initializes installOptionsPanel
	 * 
	 * @return Installation Options Panel
	 */
	public InstallOptionsPanel getInstallOptionsPanel(){
		// The same instance is returned on every call, so the task's set and getRadioButton act on
		// the panel being displayed.
		if (installOptionsPanel == null){
			installOptionsPanel = new InstallOptionsPanel();
			installOptionsPanel.setFocusable(false);
		}
		return installOptionsPanel;
	}
}
