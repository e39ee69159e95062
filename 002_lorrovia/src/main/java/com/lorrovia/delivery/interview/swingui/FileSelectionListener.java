package com.lorrovia.delivery.interview.swingui;

import java.util.EventListener;

/**
 * Interface <code>FileSelectionListener</code> is the listener for the
 * event that is broadcast when the user selects a file/directory from a 
 * <code>FileBrowseButton</code> or <code>DirectoryBrowseButton</code>
 * or any other subclass of <code>FileSelectionButton</code>.
 */
public interface FileSelectionListener extends EventListener {
	/**
	 * Implementations are called once per approved selection, newest listener first, and all of
	 * them share one event object.
	 */
	public static final String REVISION_ID = "$Id: FileSelectionListener.java,v 1.3 2006/04/12 17:16:10 devuser Exp $";
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	/**
	 * This methods is called when a file is selected.
	 * 
	 * @param e The <code>FileSelectionEvent</code> object.
	 */
	public abstract void fileSelection(FileSelectionEvent e);
}
