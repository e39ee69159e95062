/*
 * A message-only InterpreterException subtype, thrown by VBScriptImpl.checkVersion when its
 * version comparison fails.
 */
package com.lorrovia.install.scripting;

public class UnimplementedInterpreterFeatureException extends InterpreterException {
	private static final long serialVersionUID = 1L;
	public UnimplementedInterpreterFeatureException(String message) {
		super(message);
	}
}
