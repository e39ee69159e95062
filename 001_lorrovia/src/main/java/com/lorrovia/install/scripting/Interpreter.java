/*
 * Contract shared by the script engines in this package: version and privilege checks, running a
 * script or command, feeding a script from a stream, setting file permissions and collecting
 * errors. An implementation that cannot perform an operation throws
 * UnimplementedInterpreterFeatureException from it, as JRubyImpl and JavaScriptImpl do for
 * setPerms and setSecure.
 */
package com.lorrovia.install.scripting;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface Interpreter {
	public abstract boolean isPrivileged(String minprivs) throws InterpreterException;
	public abstract String privilegeDescription(String minprivs) throws InterpreterException;
	public abstract boolean checkVersion(String minVer) throws InterpreterException;
	public abstract long runCommand(List<String> args, Map<String,String> env, String runas, List<String> log, boolean convert) throws IOException, InterruptedException;
	public abstract List<String> getBaseCommand();
	
	public void start() throws IOException, InterpreterException;
	public void runStream(BufferedReader reader, String param, Map<String,String> env, List<String> log) throws IOException, InterpreterException;
	public void setPerms(String filePath, String perms, String owner, String group) throws IOException, InterpreterException;
	public void setSecure(String filePath) throws IOException, InterpreterException;
	
	public void finish() throws UnimplementedInterpreterFeatureException;
	
	public List<String> getErrors();
	public boolean hasErrors();
	/**
	 * In the implementations shown, true means the run failed or returned non-zero, and false
	 * means success.
	 */
	public boolean runScript(List<String> args, Map<String,String> env, String runas, InstallLogger logger, boolean convert, boolean fDebug) 
			throws IOException, UnimplementedInterpreterFeatureException, InterruptedException;
}
