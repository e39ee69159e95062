package com.lorrovia.delivery.interview.swingui;

/**
 * Class <code>KeyValueUpdater</code> is the runnable that is invoked
 * when the interview panel performs a key stroke that affects the value in a 
 * component.
 */
class KeyValueUpdater implements Runnable {
	private final InterviewPanelTaskClosure8 listener;
	
	/**
	 * Constructor for the KeyValueUpdater.
	 * 
	 * @param listener The key listener of the component
	 */
	KeyValueUpdater(InterviewPanelTaskClosure8 listener) {
		this.listener = listener;
	}
	
	/**
	 * Method that stores a changed component value and resets the default values
	 * of the other components.
	 */
	public void run() {
		String currentValue = listener.binding.question.getValue(listener.binding.panelTask.context);
		String newValue = listener.binding.getComponentValue();
		if(newValue != null && !newValue.equals(currentValue)) {
			// A rejected value is dropped silently here, with no warning dialog.
			if(!listener.binding.question.putValue(newValue, listener.binding.panelTask.context)) {
				// The value was not accepted
				return;
			}
			// An accepted keystroke only resets the default values of other components; the panel
			// is not rebuilt.
			listener.binding.resetDefaultComponentValues(listener.binding.nodeIndex);
		}		
	}
}
