/*
 * Builds the interview form's container tree lazily: a main panel holds a borderless scroll pane
 * whose viewport wraps the GridBag interview panel at the north of a BorderLayout panel, and
 * buildPanel hands the main panel to the Form base class. Each getter creates its component once
 * and caches it.
 */
package com.lorrovia.delivery.interview.swingui;

import com.lorrovia.delivery.swingui.Form;
import com.lorrovia.delivery.swingui.InstallerPanel;
import com.lorrovia.delivery.swingui.InstallerScrollPane;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class InterviewPanelForm extends Form {

	private JPanel interviewPanel = null;
	private JPanel mainPanel = null;
	private JScrollPane scrollPane = null;

	/**
	 * Konstruktor.
	 */
	public InterviewPanelForm() {
		super();
	}

	// @see com.lorrovia.delivery.swingui.Form#buildPanel()
	protected Container buildPanel() {
		return this.getMainPanel();
	}

	/**
	 * This method initializes interviewPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	public JPanel getInterviewPanel() {
		if (this.interviewPanel == null) {
			this.interviewPanel = new InstallerPanel();
			// Containers are made non-focusable so keyboard focus moves among the controls, not
			// their panels.
			this.interviewPanel.setFocusable(false);
			this.interviewPanel.setLayout(new GridBagLayout());
			this.interviewPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		}
		return this.interviewPanel;
	}

	public JPanel getMainPanel() {
		if (this.mainPanel == null) {
			this.mainPanel = new InstallerPanel();
			this.mainPanel.setFocusable(false);
			this.mainPanel.setLayout(new BorderLayout());
			this.mainPanel.add(this.getScrollPane());
		}
		return this.mainPanel;
	}

	/**
	 * This method initializes scrollPane
	 * 
	 * @return a JScrollPane instance.
	 */
	private JScrollPane getScrollPane() {
		if (this.scrollPane == null) {
			this.scrollPane = new InstallerScrollPane();
			this.scrollPane.setFocusable(false);
			JPanel panel = new InstallerPanel(new BorderLayout());
			panel.setFocusable(false);
			// Placed at NORTH, the interview panel keeps its preferred height and stays at the top
			// of the viewport instead of stretching to fill it.
			panel.add(this.getInterviewPanel(), BorderLayout.NORTH);
			this.scrollPane.setViewportView(panel);
			this.scrollPane.setBorder(BorderFactory.createEmptyBorder());
		}
		return this.scrollPane;
	}
}
