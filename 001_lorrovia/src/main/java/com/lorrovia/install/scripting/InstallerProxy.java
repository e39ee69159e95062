/*
 * Wraps an InstallLogger so that each call is first written at FINE level to the system logger and
 * echoed to the wrapped logger's putLog, then passed on to the matching method. The exception is
 * restart, which is not passed on: it only records its text and option. JRubyImpl.runScript reads
 * them back after the script's main returns and runs the pause-and-restart cycle itself.
 */
package com.lorrovia.install.scripting;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InstallerProxy implements InstallLogger {
	private InstallLogger installer = null;
	private Logger syslog = null;
	private String pauseText = null;
	private String pauseOption = null;
	
	protected InstallerProxy(InstallLogger installer, Logger syslog) {
		this.installer = installer;
		this.syslog = syslog;
	}
	
	@SuppressWarnings("unused")
	private InstallerProxy() {
		
	}
	
	/**
	 * The message also goes to installer.putLog, so each forwarded call reaches the wrapped logger
	 * twice: first as a log line, then as the specific call.
	 */
	private void log(String type, String message) {
		syslog.log(Level.FINE, "INSTALL: {0} ({1})", new Object[]{type, message});
		installer.putLog(message);
	}
	
	@Override
	public void putLog(String line) {
		// Calls only log, because log already passes the line to installer.putLog; forwarding it
		// again would duplicate the line.
		log("putLog", line);
	}

	@Override
	public void showTitle(String title) {
		log("showTitle", title);
		installer.showTitle(title);
		
	}

	@Override
	public void showStatus(String status) {
		log("showStatus", status);
		installer.showStatus(status);
		
	}

	@Override
	public void showDetail(String detail) {
		log("showDetail", detail);
		installer.showDetail(detail);
		
	}

	@Override
	public void showError(String error) {
		log("showError", error);
		installer.showError(error);
		
	}

	@Override
	public void reset() {
		log("reset", "reset");
		installer.reset();
		
	}

	@Override
	public void setRestartString(String restart) {
		log("setRestartOption", restart);
		installer.setRestartString(restart);
		
	}

	@Override
	public void clearRestartString() {
		log("clearRestartString", "clearRestartString");
		installer.clearRestartString();
		
	}

	@Override
	public void showPause(String pauseText, String option) {
		log("showPause", pauseText + ", " + option);
		installer.showPause(pauseText, option);
		
	}

	@Override
	public void restart(String text, String option) {
		log("restart(", text + ", " + option);
		// A null or empty text is read by runScript as no restart requested.
		pauseText = text;
		pauseOption = option;
	}

	public String getPauseText() {
		return pauseText;
	}

	public String getPauseOption() {
		return pauseOption;
	}
}
