/*
 * Implements every installer callback by printing the method name and its arguments to standard
 * output with an "INSTALL:" prefix, keeping no state.
 */
package com.lorrovia.install.scripting;

/**
 * Prints all messages to standard output.
 */
public class DummyInstaller implements InstallLogger {

	public void putLog(String line) {
		System.out.println("INSTALL: putLog(" + line + ")");
	}
	
	public void showTitle(String title) {
		System.out.println("INSTALL: showTitle(" + title + ")");
	}

	public void showStatus(String status) {
		System.out.println("INSTALL: showStatus(" + status + ")");
	}

	public void showDetail(String detail) {
		System.out.println("INSTALL: showDetail(" + detail + ")");
	}
		
	public void showError(String error) {
		System.out.println("INSTALL: showError(" + error + ")");
	}

	/**
	 * Only prints; there is no stored log here to clear.
	 */
	public void reset() {
		System.out.println("INSTALL: reset()");
	}

	public void setRestartString(String option) {
		System.out.println("INSTALL: setRestartOption(" + option + ")");
	}

	public void clearRestartString() {
		System.out.println("INSTALL: clearRestartString()");
	}
	
	/**
	 * Returns right after printing, so the restart loop in runScript appends the option and reruns
	 * the script at once, with no wait for a user.
	 */
	public void showPause(String pauseText, String option) {
		System.out.println("INSTALL: showPause(" + pauseText + ", " + option + ")");
	}
	
	public void restart(String text, String option) {
		System.out.println("INSTALL: restart(" + text + ", " + option + ")");
	}

}
