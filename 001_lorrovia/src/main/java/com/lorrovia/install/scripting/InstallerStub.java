/*
 * Console implementation of InstallLogger that prints each call to standard output with a starred
 * tag such as *STATUS, for use where there is no installer UI.
 */
package com.lorrovia.install.scripting;

public class InstallerStub implements InstallLogger {
	public void putLog(String line) {
		System.out.println("*LOG: " + line);
	}

	public void showTitle(String title) {
		System.out.println("*TITLE: " + title);
	}

	public void showStatus(String status) {
		System.out.println("*STATUS: " + status);
	}

	public void showDetail(String detail) {
		System.out.println("*DETAIL: " + detail);
	}

	public void showError(String error) {
		System.out.println("*ERROR: " + error);
	}

	public void reset() {
		System.out.println("*RESET");
	}
	
	/**
	 * Held only so that clearRestartString can print the value it discards; it starts empty.
	 */
	private String restartString = "";

	public void setRestartString(String option) {
		restartString = option;
		
		System.out.println("*SET RESTART: " + option);
	}

	public void clearRestartString() {
		System.out.println("*RESTART STRING (" + restartString + ") CLEARED");
		restartString = "";
		
	}

	public void showPause(String pauseText, String option) {
		System.out.println("*SHOW PAUSE(" + option + "):" + pauseText);
	}

	/**
	 * Only prints; unlike InstallerProxy, it records nothing.
	 */
	public void restart(String text, String option) {
		System.out.println("*RESTART(" + option + "):" + text);
	}
}
