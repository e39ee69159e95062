package com.lorrovia.delivery.interview.swingui;

import com.lorrovia.delivery.swingui.Form;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Class <code>InterviewPanelForm</code> defines all of the objects required
 * for an interview panel to work correctly.  
 */
public class InterviewPanelForm extends Form {
	// Define REVISION variables for source control systems
	public static final String REVISION_ID = "$Id: InterviewPanelForm.java,v 1.4 2006/04/12 17:16:10 devuser Exp $";
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
    
	private JPanel interviewPanel = null;
	private JPanel mainPanel = null;
	private JScrollPane scrollPane = null;
    
	/**
	 * Method for building the panel.
	 * 
	 * @return The container the panel is associated with. 
	 */
	protected Container buildPanel() {
		// The main panel is the form's root; it holds the scroll pane, which holds the interview
		// panel.
		return getMainPanel();
	}
    
	/**
	 * Method for getting the JPanel that holds the interview questions.
	 * 
	 * @return The panel for the interview questions.
	 */
	public JPanel getInterviewPanel() {
		// Created on first use and reused afterwards, so the scroll pane and callers always get
		// the same panel.
		if(interviewPanel == null) {
			interviewPanel = new JPanel();
			// Container panels are not focusable, so focus traversal lands only on the question
			// components.
			interviewPanel.setFocusable(false);
			interviewPanel.setLayout(new GridBagLayout());
			interviewPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		}
		return interviewPanel;
	}

	/**
	 * Method to access the main panel which is associated with this form.
	 * 
	 * @return The main panel on this form.
	 */
	public JPanel getMainPanel() {
		if(mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setFocusable(false);
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(getScrollPane());
		}
		return mainPanel;
	}
	
	/**
	 * Method to return the scroll pane associated with this form.  The scroll pane
	 * holds the interview panel.
	 * 
	 * @return The scroll pane for this form. 
	 */
	private JScrollPane getScrollPane() {
		if(scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setFocusable(false);
			
			JPanel panel = new JPanel(new BorderLayout());
			panel.setFocusable(false);
			// The wrapper places the panel at NORTH, so the questions keep their preferred height
			// at the top rather than stretching to fill the viewport.
			panel.add(getInterviewPanel(), BorderLayout.NORTH);
			
			scrollPane.setViewportView(panel);
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
		}
		return scrollPane;
	}
}
