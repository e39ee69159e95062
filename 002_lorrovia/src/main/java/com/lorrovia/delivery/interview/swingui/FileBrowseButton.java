package com.lorrovia.delivery.interview.swingui;

import javax.swing.JTextField;

/**
 * Class <code>FileBrowseButton</code> is the definition for a GUI button
 * that opens up a JFileChooser to select a file.  Once a file is selected,
 * an event is broadcast to all registered listeners.
 */
class FileBrowseButton extends FileSelectionButton {
	public static final String REVISION_ID = "$Id: FileBrowseButton.java,v 1.4 2006/04/12 17:16:10 devuser Exp $";
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	// Serial ID for object serialization of this object
	private static final long serialVersionUID = -7702929707683550873L;
	
	/**
	 * Constructor for the FileBrowseButton class.  This initializes the buttons default
	 * selection mode to file only
	 * 
	 * @param targetField The text field that is associated with this button
	 */
	public FileBrowseButton(JTextField targetField) {
		// FILE becomes JFileChooser.FILES_ONLY, so directories cannot be chosen; the dialog text
		// set next is used as the chooser's approve button label.
		super(targetField, FileSelectionButton.FILE);
		setDialogText("Select a File");
	}
}
