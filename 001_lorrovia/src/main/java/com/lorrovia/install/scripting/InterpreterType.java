/*
 * Supported interpreter kinds, each carrying the minimum version string used when a caller gives
 * none; NATIVE and NATIVESHELL have an empty one.
 */
package com.lorrovia.install.scripting;

public enum InterpreterType {
	NATIVE(""), NATIVESHELL(""), PERL("5.6.0"), RUBY("1.8.7"), JRUBY("1.6.0"), JAVA("1.6.0"), VBSCRIPT("5.8"), JAVASCRIPT("1.0"); 
	
	private String minVersion;
	
	private InterpreterType(String minVersion) {
		this.minVersion = minVersion;
	}
	
	public String getMinVersion() {
		return this.minVersion;
	}
	
	/**
	 * Each name is followed by a space, so the result ends with a trailing space.
	 */
	public static String valuesAsString() {
		StringBuilder sb = new StringBuilder ();
		for (InterpreterType t : InterpreterType.values()) {
			sb.append(t.toString()+" ");
		}
		return sb.toString();
	}
};
