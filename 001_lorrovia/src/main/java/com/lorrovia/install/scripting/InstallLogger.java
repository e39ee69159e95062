package com.lorrovia.install.scripting;

/**
 * This interface allows the scripting layer to report information, 
 * warnings, and errors to any installer.
 */
public interface InstallLogger {
	
	/**
	 * Add line to the log (without immediate display)
	 * @param line
	 */
	public void putLog(final String line);

	/**
	 * Title (typically single line) to show for all following operations or messages
	 * @param line
	 */
	public void showTitle(final String line);
	
	/**
	 * Status (typically for one operation, e.g. a change script) to show after output
	 * @param line
	 */
	public void showStatus(final String line);
	
	/**
	 * Detailed message (typically output) to capture
	 * @param line
	 */
	public void showDetail(final String line);

	/**
	 * Show an error message
	 * @param error
	 */
	public void showError(final String error);

	/**
	 * Reset the log
	 */
	public void reset();

	/**
	 * Sticky value that should be displayed on a pause (restart)
	 * @param option
	 */
	public void setRestartString(String option);
	
	/**
	 * Revoke a sticky value that should be displayed on a pause (restart)
	 */
	public void clearRestartString();

	/**
	 * Show a pause (restart) message to the user
	 * @param pauseText
	 * @param option
	 */
	public void showPause(String pauseText, String option);
	
	/**
	 * Do the functionality of showPause without the prompting
	 * @param pauseText
	 * @param option
	 */
	public void restart(String pauseText, String option);

}
