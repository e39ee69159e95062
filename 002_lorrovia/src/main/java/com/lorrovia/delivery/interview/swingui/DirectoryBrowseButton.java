package com.lorrovia.delivery.interview.swingui;

import javax.swing.JTextField;

/**
 * Class <code>DirectoryBrowseButton</code> is the definition for a GUI button
 * that opens up a JFileChooser to select a directory.  Once a directory is selected,
 * an event is broadcast to all registered listeners.
 */
class DirectoryBrowseButton extends FileSelectionButton {
	public static final String REVISION_ID = "$Id: DirectoryBrowseButton.java,v 1.4 2006/04/12 17:16:10 devuser Exp $";
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	// Serial ID for object serialization of this object
	private static final long serialVersionUID = 6519653400588890011L;
	
	/**
	 * Constructor for the DirectoryBrowseButton class.  This initializes the buttons default
	 * selection mode to directory only
	 * 
	 * @param targetField The text field that is associated with this button
	 */
	public DirectoryBrowseButton(JTextField targetField) {
		// DIRECTORY becomes JFileChooser.DIRECTORIES_ONLY, so files cannot be chosen; the dialog
		// text set next is used as the chooser's approve button label.
		super(targetField, FileSelectionButton.DIRECTORY);
		setDialogText("Select a Directory");
	}

}
