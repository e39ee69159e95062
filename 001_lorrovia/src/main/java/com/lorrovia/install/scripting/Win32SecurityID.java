package com.lorrovia.install.scripting;

/**
 * Well known Windows security identifiers (SIDs) used in ACLs.
 */
public enum Win32SecurityID {
	SID_ADMINISTRATORS("S-1-5-32-544"),
	SID_USERS("S-1-5-32-545");

	private String sid;

	Win32SecurityID(String sid) {
		this.sid = sid;
	}

	public String getSID() {
		return sid;
	}
}
