package com.lorrovia.install;

/**
 *  Get installer version string and build date string.
 */
public class InstallerVersion {
	final static String VERSION_NAME = "2.5.3..465";
	final static String VERSION_DATE = "2015-06-01 11:45:51 GMT";
	
	/**
	 * @return the full version string.
	 */
	public static String getFullVersion() {
		// Joins version and date with one space, so a non-productized build reads "Development
		// Unknown".
		return getVersion() + " " + getDate();
	}
	
	/**
	 * Detect a non-productized environment.
	 * @return The version string for production. Something developer specific
	 * 		when not productized.
	 */
	public static String getVersion() {
		// A leading "@" marks a non-productized build; any other value is returned unchanged.
		if ( VERSION_NAME.startsWith( "@")) {
			return "Development";
		} else {
			return VERSION_NAME;
		}
	}
	
	/**
	 * Detect a non-productized environment.
	 * @return The build date. Something developer specific
	 * 		when not productized.
	 */
	public static String getDate() {
		if ( VERSION_DATE.startsWith( "@")) {
			return "Unknown";
		} else {
			return VERSION_DATE;
		}
	}

}
