package com.lorrovia.delivery.interview.swingui;

import javax.swing.JOptionPane;

/** 
 * Class which is used to display a warning dialog when the value entered
 * in the component fails validation.
 */
class ActionValueWarning implements Runnable {
	private final InterviewPanelTaskClosure4 listener;
	
	/**
	 * Constructor for the ActionValueWarning
	 * 
	 * @param listener The action listener
	 */
	ActionValueWarning(InterviewPanelTaskClosure4 listener) {
		this.listener = listener;        
	}
    
	/**
	 * Method which displays the panel with the appropriate warning and requests
	 * the focus be reset back to the component that is being monitored.
	 */
	public void run() {
		// The dialog is modal, so focus returns to the monitored component only after the user
		// closes the warning.
		JOptionPane.showMessageDialog(listener.binding.panelTask.getPanel(), listener.binding.question.getDisplayType() + " expected");
		listener.binding.component.requestFocus();
	}	
}
