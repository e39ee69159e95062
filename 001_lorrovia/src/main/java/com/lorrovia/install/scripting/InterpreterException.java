/*
 * Checked exception that carries a message for interpreter failures.
 */
package com.lorrovia.install.scripting;

public class InterpreterException extends Exception {
	private static final long serialVersionUID = 1L;
	public InterpreterException(String msg) {
		super(msg);
	}
}
