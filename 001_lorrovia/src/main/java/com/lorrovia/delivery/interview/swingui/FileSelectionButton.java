/*
 * Opens a file chooser when clicked, starting near the path typed in the linked text field, and
 * reports an approved choice to registered listeners. The action listener added at construction
 * walks up from the field's path to an existing folder, applies the stored selection mode and
 * dialog text, and on approval calls fireFileSelection. The button never writes the chosen file
 * back into the field; listeners decide what to do with it.
 */
package com.lorrovia.delivery.interview.swingui;

import com.lorrovia.delivery.swingui.InstallerButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

class FileSelectionButton extends InstallerButton {
	private static final long serialVersionUID = -7937427299504994341L;

	static final int FILE = JFileChooser.FILES_ONLY;
	static final int DIRECTORY = JFileChooser.DIRECTORIES_ONLY;

	private String dialogText;

	private int fileSelectionMode;

	protected EventListenerList eventListenerList = new EventListenerList();

	private JTextField targetField;

	FileSelectionButton(JTextField theTargetField, int selectionType) {
		super("Browse...");
		this.targetField = theTargetField;
		// Any value other than FILE falls back to DIRECTORY mode.
		this.setFileSelectionMode((selectionType == FILE) ? FILE : DIRECTORY);
		this.addListeners();
	}

	public void addFileSelectionListener(FileSelectionListener l) {
		eventListenerList.add(FileSelectionListener.class, l);
	}

	void addListeners() {
		this.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File file = new File(FileSelectionButton.this.targetField.getText());
				// Climbs to the nearest existing ancestor, e.g. with only /opt present,
				// /opt/app/new opens the chooser in /opt; it stops when no parent remains.
				while (!file.exists() && file.getParent() != null) {
					file = file.getParentFile();
				}
				JFileChooser chooser = new JFileChooser(file);
				chooser.setFileSelectionMode(FileSelectionButton.this.fileSelectionMode);
				// prefill the chooser's file name with the current text of the target field
				FileChooserUI fileChooserUI = chooser.getUI();
				if (fileChooserUI instanceof BasicFileChooserUI) {
					BasicFileChooserUI basicFileChooserUI = (BasicFileChooserUI) fileChooserUI;
					basicFileChooserUI.setFileName(FileSelectionButton.this.targetField.getText());
				}
				int result = chooser.showDialog(FileSelectionButton.this, FileSelectionButton.this.dialogText);
				if (result == JFileChooser.APPROVE_OPTION) {
					File f = chooser.getSelectedFile();
					FileSelectionButton.this.fireFileSelection(f);
				}
			}
		});
	}

	protected void fireFileSelection(File selectedFile) {
		Object[] listeners = eventListenerList.getListenerList();
		FileSelectionEvent e = null;
		// The listener array holds class/listener pairs, so stepping back by two visits them
		// newest first; one event object is built lazily and shared by all matching listeners.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == FileSelectionListener.class) {
				if (e == null) {
					e = new FileSelectionEvent(this, selectedFile);
				}
				((FileSelectionListener) listeners[i + 1]).fileSelection(e);
			}
		}
	}

	public void removeFileSelectionListener(FileSelectionListener l) {
		eventListenerList.remove(FileSelectionListener.class, l);
	}

	void setDialogText(String theDialogText) {
		this.dialogText = theDialogText;
	}

	void setFileSelectionMode(int mode) {
		this.fileSelectionMode = mode;
	}

}
