/*
 * Shows a two-choice radio panel. Yes and No sit side by side in a one-row grid at the west edge,
 * tied by a ButtonGroup so only one is selected at a time, starting with No. A click on either
 * button is re-sent to this panel's own ActionListeners as an ActionEvent whose source is the
 * panel and whose id is YES_SELECTED or NO_SELECTED. setValue changes the selection without firing
 * those events, because setSelected on a radio button does not produce an ActionEvent.
 */
package com.lorrovia.delivery.swingui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.EventListenerList;

/**
 * <p>
 * Panel containing a pair of radio buttons labeled 'yes' and 'no'. Can be manually linked to a
 * boolean property to display that property. An event is fired when a button is selected.
 * </p>
 * 
 */
public class JYesNoField extends JPanel {
    public static final String REVISION_ID = "$Id: JYesNoField.java,v 1.4 2006/04/12 17:16:08 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	private static final long serialVersionUID = -6118609799583280069L;
	
	/**
	 * These values are passed as the ActionEvent id, so a listener's getID tells which button
	 * fired.
	 */
	private static final int YES_SELECTED = 1002;
	
	private static final int NO_SELECTED = 1003;
	
	
	private JRadioButton noButton;

	private JRadioButton yesButton;

	public JYesNoField() {
		initialize();
		addListeners();
	}

	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	private void addListeners() {
		yesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireActionEvent(YES_SELECTED);
			}
		});
		noButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireActionEvent(NO_SELECTED);
			}
		});
	}

	protected void fireActionEvent(int id) {

		// The array holds class and listener pairs, so the loop steps by 2 and reads the listener
		// at i + 1.
		Object[] listeners = listenerList.getListenerList();
		ActionEvent e = null;

		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ActionListener.class) {
				// The event is built once, on the first match, and shared by all listeners; with
				// no listeners none is created.
				if (e == null)
					e = new ActionEvent(this, id, "");

				((ActionListener) listeners[i + 1]).actionPerformed(e);

			}
		}

	}

	private void initialize() {

		this.setLayout(new BorderLayout());

		// Placing the one-row grid WEST keeps both buttons at their preferred width instead of
		// stretching them across the panel.
		JPanel subPanel = new JPanel(new GridLayout(1, 2));
		add(subPanel, BorderLayout.WEST);

		yesButton = new JRadioButton("Yes");

		noButton = new JRadioButton("No");

		ButtonGroup group = new ButtonGroup();
		group.add(yesButton);
		group.add(noButton);

		subPanel.add(yesButton);
		subPanel.add(noButton);
		// The initial state is No, so isYes returns false until Yes is chosen or setValue(true) is
		// called.
		this.noButton.setSelected(true);
	}

	public boolean isYes() {
		return yesButton.isSelected();
	}

	/**
	 * A field initializer runs before the constructor body, so this list exists when addListeners
	 * and addActionListener use it.
	 */
	protected EventListenerList listenerList = new EventListenerList();

	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}

	/**
	 * Focus goes to whichever button is currently selected.
	 */
	public void requestFocus() {
		if (isYes())
			yesButton.requestFocus();
		else
			noButton.requestFocus();
	}

	public void setValue(boolean value) {

		if (value)
			yesButton.setSelected(true);
		else
			noButton.setSelected(true);

	}


}
