package com.lorrovia.delivery.interview.swingui;

import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Class <code>InterviewPanelTaskClosure</code> is a <code>ListDataListener</code>
 * implementation that is used to process events when the list data behind a
 * component changes.  In addition to storing the new value the listener
 * rebuilds the panel from the changed question onwards.
 */
class InterviewPanelTaskClosure implements ListDataListener {
	final InterviewPanelTask.ComponentBinding binding;
	
	/**
	 * Constructor for the InterviewPanelTaskClosure.
	 * 
	 * @param binding The component that is setup on the interview form.
	 */
	InterviewPanelTaskClosure(InterviewPanelTask.ComponentBinding binding) {
		this.binding = binding;
	}

	/**
	 * Callback signifying that the contents of the list changed.  The new
	 * value of the component is stored in the interview question.
	 */
	public void contentsChanged(ListDataEvent e) {
		// The stored answer is read first so it can be compared; only a non-null value that
		// differs from it is written.
		String currentValue = binding.question.getValue(binding.panelTask.context);
		String newValue = binding.getComponentValue();
		// Only process a value that is present and has changed
		if(newValue != null && !newValue.equals(currentValue)) {
			// Save the answer to the interview
			// Determine if the value needs to be posted.
			if(!binding.question.putValue(newValue, binding.panelTask.context)) {
				// Prompt the user that they have entered an invalid value.
				Runnable r = new ContentsValueWarning(this);
				// When putValue rejects the value, the answer is unchanged and the panel is not
				// rebuilt; the warning is queued for the event thread.
				SwingUtilities.invokeLater(r);
			} else {
				// Get the new state of the panel
				binding.panelTask.buildPanel(binding.panelTask.componentBindingManager.currentPanelNumber, binding.nodeIndex);
			}
		}
	}

	/**
	 * Empty method that is defined in implementing the ListDataListener interface.  
	 */
	public void intervalAdded(ListDataEvent e) {
	}

	/**
	 * Empty method that is defined in implementing the ListDataListener interface.
	 */
	public void intervalRemoved(ListDataEvent e) {
	}
}
