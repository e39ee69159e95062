package com.lorrovia.install;

import com.lorrovia.install.scripting.Interpreter;
import com.lorrovia.install.scripting.InterpreterException;
import com.lorrovia.install.scripting.InterpreterType;
import com.lorrovia.install.scripting.NewInterpreter;
import com.lorrovia.install.scripting.UnimplementedInterpreterException;

import java.io.File;

/**
 * Represents a command or script to be run, together with the user to run it as,
 * its interpreter and the minimum interpreter version.
 * This class does not run the script or command. It only captures information about it.
 */
public class ActionCommand {
	
	public static enum ActionType {
		CHECK, INSTALL, REMOVE, STOP, SETUP, FINISH, LIST_INSTANCE, LIST_ENV    
	}

	// command is a String because it can be a single command or script file.  
	private String command = null;
	
	private File commandFile = null; // will be made from command if needed.
	
	// used to determine username to run the command under
	private String runas = null;	
	
	// the actual interpreter object, created lazily. 
	private Interpreter interpreter = null;
	
	// represents the minimum version. Might be empty string.
	private String minVer = "";
		
	// explicit interpreter type; null means it is inferred from the command.
	private InterpreterType type = null;
	
	// will be set by constructor.
	private ActionType actionType = null;

	/**
	 * Not usable from outside, so every instance comes from a constructor that sets command and
	 * action type.
	 */
	private ActionCommand() {
		super();
	}
	
	/*
	 * The interpreter type will be inferred from the command.
	 */
	ActionCommand(String command, String runas, ActionType actionType){
		this.command = command;
		this.runas = runas;
		this.actionType = actionType;
		
	}

	/*
	 * This will not have a runas nor interpreter constructor param.
	 */
	ActionCommand(String command, ActionType actionType){
		this.command = command;
		this.actionType = actionType;
		
	}

	
	/*
	 * interpreterType and interpreterVersion may be null if not used. A non-empty interpreterType must match
	 * the name of an InterpreterType constant (trimmed, case-insensitive).
	 */
	ActionCommand(String command,String runas, String interpreterType, String interpreterVersion,ActionType actionType){
		this.command = command;
		this.runas = runas;
		this.actionType = actionType;
		if (interpreterType != null && interpreterType.length() > 0) {
			// The name is trimmed and upper-cased before lookup, so case and surrounding spaces do
			// not matter. A name that matches no constant makes valueOf throw
			// IllegalArgumentException, so construction fails instead of falling back to
			// inference.
			this.type = InterpreterType.valueOf(interpreterType.trim().toUpperCase());
		} 
		// else this.type will be null and inferred in getInterpreter() 
		if (interpreterVersion != null) {
			// A null version leaves minVer as "", so getMinVer never returns null and "" means no
			// minimum.
			this.minVer = interpreterVersion;
		}
		
	}
	
	/*
	 * The interpreterType is given as the enum. interpreterVersion is a string.
	 */
	ActionCommand(String command,String runas, InterpreterType interpreterType, String interpreterVersion,ActionType actionType){
		this.command = command;
		this.runas = runas;
		this.actionType = actionType;
		if (interpreterType != null) {
			this.type = interpreterType;
		} 
		// else this.type will be null and inferred in getInterpreter() 
		if (interpreterVersion != null) {
			this.minVer = interpreterVersion;
		}
		
	}

	
	/**
	 * This is the complete string representing the command or script. 
	 */
	public String getCommand() {
		return command;
	}
	/**
	 * The username the command will be executed under. Could be null.
	 */
	String getRunas() {
		return runas;
	}
	
	/**
	 * Built on the first call and cached afterwards. Type and command never change after
	 * construction, so the cached interpreter stays consistent with them.
	 */
	public Interpreter getInterpreter() {
		if (interpreter == null) {// create
			if (this.type == null) {// infer from the command
				interpreter = NewInterpreter.create(command);
			} else {
				try {
					interpreter = NewInterpreter.create(type, command);
				} catch (UnimplementedInterpreterException e) {
					// Rethrown unchecked so callers need not declare it. An explicit type with no
					// implementation fails here, on first use, not in the constructor.
					throw new IllegalStateException("Interpreter not implemented for type: " + type, e);
				}
			}
		}
		return interpreter;
	}
	
	/**
	 * Checks the interpreter against the minimum version. Returns normally if all is well,
	 * otherwise an InterpreterException is thrown.
	 */
	public void available() throws InterpreterException {
		// This goes through getInterpreter, so it can also throw IllegalStateException for an
		// unimplemented explicit type.
		if (getInterpreter().checkVersion(getMinVer())) {
			throw new InterpreterException("Available interpreter does not meet minimum version requirement: " + minVer);
		}
	}

	
	/**
	 * Return the minimum version required by the interpreter to run the command or script. Can be empty.
	 * If empty, then it means no minimum version.
	 */
	String getMinVer() {
		return minVer;
	}
	
	/**
	 * Explicitly set interpreter type, or null if it is to be inferred.
	 */
	InterpreterType getInterpreterType() {
		return type;
	}

	/**
	 * Indicates whether this represents a CHECK or INSTALL etc. type of command. 
	 */
	ActionType getActionType() {
		return actionType;
	}
	
	// lazily creates a File from the command string
	File getCommandFile() {
		// Built from the command on first use. The command may be an inline command rather than a
		// path, so this File need not exist.
		if (commandFile == null) {
			commandFile = new File(command);
		}
		return commandFile;
	}

	
}
