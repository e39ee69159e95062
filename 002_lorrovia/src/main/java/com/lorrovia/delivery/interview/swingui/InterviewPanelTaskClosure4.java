package com.lorrovia.delivery.interview.swingui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Class <code>InterviewPanelTaskClosure4</code> defines the action that
 * is performed on a component of the interview panel.  A changed value is
 * stored in the interview question and the panel is rebuilt.
 */
class InterviewPanelTaskClosure4 implements ActionListener {
	final InterviewPanelTask.ComponentBinding binding;
	
	/**
	 * Constructor for the InterviewPanelTaskClosure4.
	 * 
	 * @param binding The component interview question in the interview questionnaire.
	 */
	InterviewPanelTaskClosure4(InterviewPanelTask.ComponentBinding binding) {
		this.binding = binding;
	}
	
	/**
	 * Method which is invoked when an action is performed on the component.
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
				Runnable r = new ActionValueWarning(this);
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
