package com.lorrovia.delivery.interview.swingui;

import java.util.EventListener;

/**
 * Called once per approved selection, with the most recently registered listener first.
 */
public interface FileSelectionListener extends EventListener {
	/**
	 * Wird aufgerufen, wenn Dateiauswahl im Auswahldialog (<tt>FileSelectionButton</tt>) ausgeführt wurde.
	 * 
	 * @param e
	 *            Das Ereignis, welches vom FileSelectionButton ausgelöst wurde.
	 */
	public void fileSelection(FileSelectionEvent e);
}
