package com.lorrovia.delivery.interview.swingui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

/**
 * Class <code>InterviewPanelTaskClosure8</code> is a <code>KeyListener</code>
 * implementation that is used to process key events on a <code>JComponent</code>
 * that modify the value of the interview question.
 */
class InterviewPanelTaskClosure8 extends KeyAdapter {
	final InterviewPanelTask.ComponentBinding binding;
	
	/**
	 * Constructor for the InterviewPanelTaskClosure8.
	 * 
	 * @param binding The component that is setup on the interview form.
	 */
	InterviewPanelTaskClosure8(InterviewPanelTask.ComponentBinding binding) {
		this.binding = binding;
	}
	
	/**
	 * Method which is invoked when a key is typed in the component.  The value
	 * is picked up later on the event thread, once the component has been updated.
	 */
	public void keyTyped(KeyEvent e) {
		// Each keystroke queues its own updater; an updater that finds the value unchanged does
		// nothing.
		Runnable r = new KeyValueUpdater(this);
		SwingUtilities.invokeLater(r);
	}	
}
