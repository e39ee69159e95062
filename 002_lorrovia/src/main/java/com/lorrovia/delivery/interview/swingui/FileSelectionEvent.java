package com.lorrovia.delivery.interview.swingui;

import java.io.File;
import java.util.EventObject;

/**
 * Class <code>FileSelectionEvent</code> is the definition for an
 * event that contains the file that was selected by the user on the file or
 * directory chooser.
 */
public class FileSelectionEvent extends EventObject {
	public static final String REVISION_ID = "$Id: FileSelectionEvent.java,v 1.4 2006/04/12 17:16:10 devuser Exp $";
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	// Serial ID for object serialization of this object
	private static final long serialVersionUID = 6111184592350688566L;

	private File selectedFile;

	/**
	 * Constructor for FileSelectionEvent
	 * 
	 * @param source The object from which is firing this event.
	 * @param selectedFile The actual <code>File</code> object that was selected on the file/directory chooser.
	 */
	public FileSelectionEvent(Object source, File selectedFile) {
		// EventObject rejects a null source with IllegalArgumentException.
		super(source);
		// The file is kept as given, with no check that it exists.
		this.selectedFile = selectedFile;
	}

	/**
	 * Returns the File object associated with this event.
	 * 
	 * @return A <code>File</code> object
	 */
	public File getSelectedFile() {
		return selectedFile;
	}
}
