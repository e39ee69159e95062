package com.lorrovia.delivery.interview.swingui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Class <code>InterviewPanelTaskClosure6</code> processes the commit action
 * that is associated with components on the interview panel.  The value
 * is only stored when it has changed.
 */
class InterviewPanelTaskClosure6 implements ActionListener {
	final InterviewPanelTask.ComponentBinding binding;
	
	/**
	 * Constructor for the InterviewPanelTaskClosure6.
	 * 
	 * @param binding The association of the component on the panel and the interview question
	 */
	InterviewPanelTaskClosure6(InterviewPanelTask.ComponentBinding binding) {
		this.binding = binding;
	}
	
	/**
	 * Method that is invoked when a commit is executed on a component in the panel.
	 */
	public void actionPerformed(ActionEvent e) {
		String currentValue = binding.question.getValue(binding.panelTask.context);
		String newValue = binding.getComponentValue();
		// equals is called directly on the component value, so getComponentValue must not return
		// null here.
		if(newValue.equals(currentValue)) {
			// Don't validate if nothing has changed
		} else {
			// Determine if the value needs to be posted...
			if(!binding.question.putValue(newValue, binding.panelTask.context)) {
				// Prompt the user that they have entered an invalid value
				Runnable r = new CommitValueWarning(this);
				// A rejected value leaves the answer unchanged and the panel as it is; the warning
				// is queued for the event thread.
				SwingUtilities.invokeLater(r);
			} else {
				// The rebuild starts at this question's node on the current panel, so later
				// questions reflect the new answer.
				binding.panelTask.buildPanel(binding.panelTask.componentBindingManager.currentPanelNumber, binding.nodeIndex);
			}
		}		
	}
}
