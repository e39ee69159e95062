/*
 * A message-only InterpreterException subtype, told apart from its siblings only by its type.
 */
package com.lorrovia.install.scripting;

public class UnimplementedInterpreterException extends InterpreterException {
	private static final long serialVersionUID = 1L;
	public UnimplementedInterpreterException(String message) {
		super(message);
	}
}
