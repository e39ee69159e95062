package com.lorrovia.delivery.interview.swingui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

/**
 * Class <code>FileSelectionButton</code> is the definition for a GUI button
 * that opens up a JFileChooser to select a directory or file.  Once a directory or file is
 * selected, an event is broadcast to all registered listeners.  This class is
 * extended by <code>FileBrowseButton</code> and <code>DirectoryBrowseButton</code>
 */
class FileSelectionButton extends JButton {
	public static final String REVISION_ID = "$Id: FileSelectionButton.java,v 1.4 2006/04/12 17:16:10 devuser Exp $";
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	// Serial ID for object serialization of this object
	private static final long serialVersionUID = -7937427299504994341L;
	/**
	 * These are constructor codes, not JFileChooser modes; any value other than FILE is treated as
	 * DIRECTORY.
	 */
	static final int FILE = 0;
	static final int DIRECTORY = 1;
	
	private String dialogText;
	private int fileSelectionMode;
	protected EventListenerList listenerList = new EventListenerList();
	private JTextField targetField;

	/**
	 * Constructor for FileSelectionButton.
	 * 
	 * @param targetField The text field that is associated with this button
	 * @param fileSelectionMode The type of selection mode to use on the JFileChooser
	 */
	FileSelectionButton(JTextField targetField, int fileSelectionMode) {
		super("Browse...");
		this.targetField = targetField;
		// Translates the constructor code into a JFileChooser mode. The stored mode is applied
		// each time a chooser is opened.
		this.setFileSelectionMode(fileSelectionMode == FileSelectionButton.FILE ? JFileChooser.FILES_ONLY : JFileChooser.DIRECTORIES_ONLY);
		addListeners();
	}

	/**
	 * Method to add a listener to the collection of listeners that will be
	 * notified when a file or directory is selected on this button.
	 * 
	 * @param fileSelectionListener The listener to be added
	 */
	public void addFileSelectionListener(FileSelectionListener fileSelectionListener) {
		listenerList.add(FileSelectionListener.class, fileSelectionListener);
	}

	/**
	 * Internal method to add all of the listeners needed for the button to
	 * know when the user wants to click on it.
	 */
	void addListeners() {
		// Add the button's action listener
		this.addActionListener(new ActionListener() {
			/**
			 * Method to take care of the notifying listeners when a file is selected in the
			 * file chooser.
			 * 
			 * @param e The ActionEvent that triggered this event.
			 */
			public void actionPerformed(ActionEvent e) {
				// Get the file chooser.
				JFileChooser chooser = new JFileChooser(targetField.getText());
				// A new chooser is built for every click, starting from the path typed in the
				// target field, so no earlier navigation is remembered.
				chooser.setFileSelectionMode(fileSelectionMode);
				// Get the response from the dialog
				int result = chooser.showDialog(FileSelectionButton.this, dialogText);
				// If the user approved the selection, then fire off the event to the registered listeners.
				if(result == JFileChooser.APPROVE_OPTION) {
					// Listeners hear only about approved selections. This button never writes the
					// target field itself, so a listener must do that.
					File f = chooser.getSelectedFile();
					fireFileSelection(f);
				}
			}
		});
	}

	/**
	 * Method to notify any registered listeners that a file has been selected
	 * for this button.
	 * 
	 * @param selectedFile The file that was selected
	 */
	protected void fireFileSelection(File selectedFile) {				
		Object[] listeners = listenerList.getListenerList();
		FileSelectionEvent fileSelectionEvent = null;
		// EventListenerList stores class and listener pairs. The walk therefore steps by two from
		// the last pair and notifies the newest listener first.
		for(int i = listeners.length-2; i >= 0; i -= 2) {
			if(listeners[i] == FileSelectionListener.class) {
				// One event is created lazily and shared by every listener; none is made when no
				// listener is registered.
				if(fileSelectionEvent == null)
					fileSelectionEvent = new FileSelectionEvent(this, selectedFile);
				((FileSelectionListener)listeners[i+1]).fileSelection(fileSelectionEvent);
			}
		}
    }

	/**
	 * Method to remove a listener from the collection of listeners that will be
	 * notified when a file or directory is selected on this button.
	 * 
	 * @param fileSelectionListener The listener to be removed
	 */
	public void removeFileSelectionListener(FileSelectionListener fileSelectionListener) {
		listenerList.remove(FileSelectionListener.class, fileSelectionListener);
	}

	/**
	 * Method for setting the dialog text that is displayed the user when the
	 * FileChooser is displayed.
	 * 
	 * @param dialogText The dialog text that should be displayed; ie. "Select a File"
	 */
	void setDialogText(String dialogText) {
		this.dialogText = dialogText;
	}

	/**
	 * Method for setting the selection mode used by the JFileChooser. 
	 * 
	 * @param mode JFileChooser.FILES_ONLY, or, JFileChooser.DIRECTORIES_ONLY
	 */
	void setFileSelectionMode(int mode) {
		this.fileSelectionMode = mode;
	}
}
