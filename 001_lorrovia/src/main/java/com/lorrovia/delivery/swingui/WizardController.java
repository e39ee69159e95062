/*
 * A base for wizard controllers that keeps one exit status for the whole process and offers static
 * dialogs that confirm an exit. exit asks a yes/no question, while exitWithPromptForSave offers
 * Discard, Save or Cancel and, on Save, writes the answers through the controller to a file the
 * user picks. Both return true only when the wizard may close, and they set the status to
 * EXIT_CANCEL before returning. getForm forwards to the form of the task each subclass supplies.
 */
package com.lorrovia.delivery.swingui;

import com.lorrovia.delivery.logging.Message;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public abstract class WizardController extends Task {

	public static final int EXIT_FINISH = 0;
	public static final int EXIT_ERROR = 1;
	public static final int EXIT_CANCEL = 2;

	/**
	 * Static, so every controller shares it; it starts as EXIT_CANCEL, so a run that never sets it
	 * reports a cancel.
	 */
	private static int exitStatus = EXIT_CANCEL;

	/**
	 * Ask the user if they want to Exit
	 * 
	 * @param dialogOwner window to own any confirmation dialogs
	 * @return true if user requested exit
	 */
	public static boolean exit(final Component dialogOwner) {
		return exit(dialogOwner, "Are you sure you want to exit?");
	}

	static boolean exit(final Component dialogOwner, final String exitMessage) {
		final int result = JOptionPane.showOptionDialog(dialogOwner, exitMessage, "Confirm", JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (result == JOptionPane.YES_OPTION) {
			setExitStatus(EXIT_CANCEL);
			return true;
		}
		return false;
	}

	static boolean exitWithPromptForSave(final Component dialogOwner, final InstallControllerBase controller) {
		final Object[] options = { "Discard Answers", "Save Answers", "Cancel" };
		final int result = JOptionPane.showOptionDialog(dialogOwner, "What do you want done with your answers?", "Confirm", JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
		// The result is an index into options: 0 is Discard and 1 is Save, while 2 or a closed
		// dialog (-1) falls through to return false.
		if (result == 1) {
			// The user has requested to save. Prompt for output file.

			final JFileChooser chooser = new JFileChooser();

			final FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(final File file) {
					// Directories pass so the user can browse into them; the filter only limits
					// what the chooser lists and does not add .cfg to the typed name.
					return file.isDirectory() || file.getName().endsWith(".cfg");
				}

				@Override
				public String getDescription() {
					return "Infor Installer Answers File (.cfg)";
				}
			};

			chooser.setFileFilter(filter);
			final int returnVal = chooser.showSaveDialog(dialogOwner);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				try {
					controller.saveConfig(chooser.getSelectedFile());
				}
				catch (final Exception e) {
					console.error(new Message(e.getLocalizedMessage()), e);
					JOptionPane.showMessageDialog(dialogOwner, e.getMessage());
					// A failed save keeps the wizard open, so the user can try again or pick
					// another action.
					return false;
				}
				setExitStatus(EXIT_CANCEL);
				return true;
			}
		}
		else if (result == 0) {
			setExitStatus(EXIT_CANCEL);
			return true;
		}
		return false;
	}

	public static int getExitStatus() {
		return exitStatus;
	}

	public static void setExitStatus(final int value) {
		exitStatus = value;
	}

	protected void dispose() {
	}

	@Override
	public Form getForm() {
		return getWizardTask().getForm();
	}

	public abstract WizardTask getWizardTask();

}
