/*
 * Process-wide cache of version-check results, keyed first by interpreter type and then by the
 * required version string, held in a static map behind a single enum instance.
 */
package com.lorrovia.install.scripting;

import java.util.HashMap;
import java.util.Map;

public enum InterpreterAvailable {
	SINGLETON;
	final static Map<InterpreterType,Map<String,Boolean>> available;
	
	static {
		available = new HashMap<InterpreterType,Map<String,Boolean>>();
	}
	
	public boolean isKnown (InterpreterType interpreter, String version) throws UnknownInterpreterVersionException {
		try {
			// A missing type causes a NullPointerException on get, and a missing version causes
			// one when null is unboxed; both become UnknownInterpreterVersionException, which
			// tells the caller to do the real check.
			return available.get(interpreter).get(version);
		} catch (Exception re) {
			throw new UnknownInterpreterVersionException (version);
		}
	}
	
	/**
	 * The first result wins: a version already stored is not overwritten, and the stored value,
	 * not the argument, is returned.
	 */
	public boolean remember (InterpreterType interpreter, String version, Boolean result) {
		if (! available.containsKey(interpreter)) {
			available.put(interpreter, new HashMap<String,Boolean>());
		} 
		Map<String,Boolean> v = available.get(interpreter);
		if (! v.containsKey(version)) {
			v.put(version, result);
		}
		return available.get(interpreter).get(version);
	}
}
