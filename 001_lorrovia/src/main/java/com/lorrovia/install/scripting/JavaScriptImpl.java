/*
 * Runs JavaScript install scripts through the javax.script engine named "JavaScript", obtained
 * once per instance and reused by every run. Each run binds the arguments, both environments,
 * runas, a log list, a logger and OS identifiers as script globals. It then redirects the engine's
 * writer to a string buffer, evaluates the script and moves the captured output to a log list or
 * logger. Script and null-pointer failures during evaluation are caught and reported rather than
 * thrown. Version checks consult the shared InterpreterAvailable cache and look for a Rhino
 * engine.
 */
package com.lorrovia.install.scripting;

import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.TextUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class JavaScriptImpl extends AbstractInterpreter implements Interpreter {

	/**
	 * Shared by all runs, so globals bound by one run stay visible to the next unless overwritten.
	 */
	private ScriptEngine engine;
	private ScriptEngineManager factory;
	
	protected JavaScriptImpl() {
		init();
	}
	
	protected JavaScriptImpl(String cmd) {
		super(cmd);
		init();
	}
	
	private void init() {;
		factory = new ScriptEngineManager();
		// getEngineByName returns null when no engine with this name is registered.
		engine = factory.getEngineByName("JavaScript");
	}

	public void start() throws UnimplementedInterpreterFeatureException {
		throw new UnimplementedInterpreterFeatureException("Setting permissions is not supported in JavaScript");
	}

	/**
	 * A null or empty minVer falls back to 1.0. On a cache miss, the registered factories are
	 * scanned for one whose engine name is "Mozilla Rhino", and its language version is taken; if
	 * none is found, false is cached and returned.
	 */
	public boolean checkVersion(String minVer) throws UnimplementedInterpreterFeatureException {
		String REQUIRED_JAVASCRIPT;
		syslog.entering(JavaScriptImpl.class.getName(), "checkVersion");

		if (minVer == null || minVer.length() == 0) {
			minVer = InterpreterType.JAVASCRIPT.getMinVersion();
		}
		
		REQUIRED_JAVASCRIPT = "The installer requires version " + minVer + " or newer.";

		try {
			return InterpreterAvailable.SINGLETON.isKnown(InterpreterType.JAVASCRIPT, minVer);
		} catch (UnknownInterpreterVersionException e) {
			String configuredVersion = null;

			for (ScriptEngineFactory SEFactory : factory.getEngineFactories()) {
				if ("Mozilla Rhino".equals(SEFactory.getEngineName()))
					configuredVersion = SEFactory.getLanguageVersion();
			}

			if (configuredVersion == null) {
				return InterpreterAvailable.SINGLETON.remember(InterpreterType.JAVASCRIPT, minVer, false);
			}

			String message = "Rhino Java Script " + configuredVersion + " is configured. "  + REQUIRED_JAVASCRIPT;
			syslog.log(Level.FINEST, message);
			
			boolean cf = TextUtil.compareVersions(configuredVersion, minVer) > 0;         
			if (cf) {
				throw new UnimplementedInterpreterFeatureException("Error: " + message);  
			}
			return InterpreterAvailable.SINGLETON.remember(InterpreterType.JAVASCRIPT, minVer, false);
		}
	}

	/**
	 * Evaluates the file at the inherited scriptPath, not at args; args are only exposed to the
	 * script. Returns 1 after a ScriptException or NullPointerException, with the message added to
	 * log. Otherwise it appends the captured output split on "\n" and returns 0.
	 */
	public long runCommand(List<String> args, Map<String,String> a_env, String runas,
			List<String> log, boolean convert) throws IOException, InterruptedException {
		syslog.entering(JRubyImpl.class.getName(), "runCommand", 
					new Object [] {TextUtil.join(" ", args), runas, convert ? "Convert" : "No Conversion"});

		populateEngine(null, args, a_env, runas, log);
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		engine.getContext().setWriter(pw);
		Reader scriptReader = null;

		try {
			scriptReader = new FileReader(this.scriptPath);
			engine.eval(scriptReader);
			// split drops trailing empty strings, so a final newline in the output adds no blank
			// entry to log.
			log.addAll(Arrays.asList(String.valueOf(sw.getBuffer()).split("\n")));
		} catch (ScriptException e) {
			log.add(e.getMessage());
			System.err.println(e);
			return 1;
		} catch (NullPointerException e) {
			log.add(e.getMessage());
			System.err.println(e);
			return 1;
		} finally {
			// Closed in finally so the file is released after both success and a caught failure.
			if (scriptReader != null) scriptReader.close();
		}

		return 0;
	}
	
	/**
	 * os_env comes from the inherited env field, while env is the map passed in; logger is null
	 * for runCommand and runStream, and debug is always false.
	 */
	private void populateEngine(InstallLogger logger, List<String> args, Map<String,String> a_env, 
			String runas,
			List<String> log) {
		engine.put("args", args);
		engine.put("os_env", env);
		engine.put("env", a_env);
		engine.put("runas", runas);
		engine.put("log", log); 
		engine.put("logger", logger);
		engine.put("debug", false);
		engine.put("os_letter", OsUtil.getOsLetter());
		engine.put("os_name", OsUtil.getOsFromLetter(OsUtil.getOsLetter()));
	}

	
	/**
	 * Returns true on a script error, after sending its message to logger.showError. On success it
	 * passes all captured output to logger.putLog as one string and returns false. The log bound
	 * in the engine is the inherited field, since this method has no log parameter; logger must be
	 * non-null.
	 */
	public boolean runScript(List<String> args, Map<String,String> a_env, String runas,
			InstallLogger logger, boolean convert, boolean fDebug) 
	throws IOException, UnimplementedInterpreterFeatureException, InterruptedException {
		syslog.entering(JavaScriptImpl.class.getName(),
				"runScript",
				new Object[] {this.scriptPath, TextUtil.join(" ", args), runas, convert ? "Convert" : "No conversion"});
		
		populateEngine(logger, args, a_env, runas, log);
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		engine.getContext().setWriter(pw);
		Reader scriptReader = null;

		try {
			scriptReader = new FileReader(this.scriptPath);
			engine.eval(scriptReader);
			logger.putLog(sw.toString());
		} catch (ScriptException e) {
			logger.showError(e.getMessage());
			e.printStackTrace();
			return true;
		} catch (NullPointerException e) {
			logger.showError(e.getMessage());
			e.printStackTrace();
			return true;
		} finally {
			if (scriptReader != null) scriptReader.close();
		}

		return false;
	}
	

	/**
	 * Unlike runCommand, failures are only recorded in log and printed, never returned, and the
	 * reader is not closed here.
	 */
	public void runStream(BufferedReader reader, String param, Map<String,String> env,
			List<String> log) throws IOException,
			UnimplementedInterpreterFeatureException 
		{
		syslog.entering(JRubyImpl.class.getName(), "runStream", param);
		List<String> args = new ArrayList<String>();
		args.add(param);
		
		populateEngine(null, args, env, null, log);
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		engine.getContext().setWriter(pw);
		
		try {
			engine.eval(reader);
			log.addAll(Arrays.asList(String.valueOf(sw.getBuffer()).split("\n")));
		} catch (ScriptException e) {
			log.add(e.getMessage());
			System.err.println(e);
		} catch (NullPointerException e) {
			log.add(e.getMessage());
			System.err.println(e);
		}
	}

	public void setPerms(String filePath, String mode, String owner,
			String group) throws IOException, UnimplementedInterpreterFeatureException {
		throw new UnimplementedInterpreterFeatureException("JavaScript does not support permission setting");
	}

	public void setSecure(String filePath) throws IOException,
			UnimplementedInterpreterFeatureException 
	{
		throw new UnimplementedInterpreterFeatureException("JavaScript does not support permission setting");
	}
}
