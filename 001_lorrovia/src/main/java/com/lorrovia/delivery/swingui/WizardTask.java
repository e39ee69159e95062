/*
 * Ties a WizardForm to a frame. The form's Next button becomes the frame's default button, so
 * Enter presses it. Focus listeners on Previous and Next make whichever of the two has focus the
 * default, and fall back to Next when focus leaves both. initialize is called from the constructor
 * before the listeners are added, so an override runs before a subclass's own field initializers.
 */
package com.lorrovia.delivery.swingui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JFrame;

public class WizardTask extends Task {

	private JFrame frame;

	public WizardTask(final JFrame frame) {
		this(frame, null);
	}

	public WizardTask(final JFrame frame, final InstallControllerBase controller) {
		super(new WizardForm(controller));

		this.frame = frame;

		initialize();

		addFormListeners();
	}

	protected void addFormListeners() {
		final JButton button = getTaskForm().getNextButton();
		frame.getRootPane().setDefaultButton(button);
		button.setBackground(InstallerButton.BUTTON_DEFAULT_BACKGROUND);

		final FocusAdapter resetDefaultButton = new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent e) {
				JButton button = (JButton)e.getSource();
				frame.getRootPane().setDefaultButton(button);
				button.setBackground(InstallerButton.BUTTON_DEFAULT_BACKGROUND);
			}

			@Override
			public void focusLost(final FocusEvent e) {
				JButton previousButton = getTaskForm().getPreviousButton();
				JButton nextButton = getTaskForm().getNextButton();
				// When focus moves anywhere but these two, Cancel for example, Next becomes the
				// default again and Previous goes back to the normal colour.
				if (!previousButton.hasFocus() && !nextButton.hasFocus()) {
					frame.getRootPane().setDefaultButton(nextButton);
					nextButton.setBackground(InstallerButton.BUTTON_DEFAULT_BACKGROUND);
					previousButton.setBackground(InstallerButton.BUTTON_NORMAL_BACKGROUND);
				}
			}
		};

		getTaskForm().getPreviousButton().addFocusListener(resetDefaultButton);
		getTaskForm().getNextButton().addFocusListener(resetDefaultButton);
	}

	public WizardForm getTaskForm() {
		return (WizardForm)getForm();
	}

	protected void initialize() {
	}
}
