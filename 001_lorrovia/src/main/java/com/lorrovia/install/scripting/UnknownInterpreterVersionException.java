/*
 * A message-only InterpreterException subtype, caught by VBScriptImpl.checkVersion, which then
 * probes cscript directly.
 */
package com.lorrovia.install.scripting;

public class UnknownInterpreterVersionException extends InterpreterException {
	public UnknownInterpreterVersionException(String message) {
		super(message);
	}
}
