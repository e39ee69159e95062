/*
 * Runs Ruby install scripts inside an embedded JRuby ScriptingContainer. Each run builds a fresh
 * container with captured output, the caller's environment, the arguments and a load path. It
 * exposes a RubyBridge as the global $bridge so the script can reach this interpreter, a property
 * table and the installer logger. The script file is evaluated once, and then its main (or debug)
 * method is called with the argument list. runScript adds a restart loop on top: a script that
 * returns 0 after calling restart on the bridge's installer is paused, then called again with the
 * restart option added to its arguments.
 */
package com.lorrovia.install.scripting;

import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.TextUtil;
import com.lorrovia.delivery.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.jruby.embed.LocalContextScope;
import org.jruby.embed.ScriptingContainer;

@SuppressWarnings("unused")
public class JRubyImpl extends AbstractInterpreter implements Interpreter {
	/**
	 * Accumulates across every runScript call on this instance and is never cleared here, so
	 * hasErrors stays true after the first failure.
	 */
	private List<String> errors = new ArrayList<String>();
	/**
	 * Path of the running jar, or null when not run from a jar; when set, it is added to the Ruby
	 * load path.
	 */
	private String jarname = null;

	protected JRubyImpl() {
		init();
	}
	
	protected JRubyImpl(String cmd) {
		super(cmd);
		init();
	}
	
	private void init() {
		jarname = Util.getJarFileName();
		syslog.log(Level.FINE, "Initialise JRuby engine ({0}}", jarname == null ? "not a jar" : jarname);
	}
	
	/**
	 * Handed to scripts as $bridge; the getters give Ruby code access to the interpreter, the
	 * per-run property table (which holds "runas" when one was given) and the logger.
	 */
	static class RubyBridge {
		public Interpreter rubyRunner;
		public InstallLogger installer;
		public Hashtable<String,Object> properties;
		
		public Interpreter getRubyRunner() {
			return this.rubyRunner;
		}
		
		public Hashtable<String,Object> getProperties() {
			return this.properties;
		}
		
		public InstallLogger getInstaller() {
			return this.installer;
		}
	}

	/**
	 * Checks in order: "low" is always met; on Windows the answer is false; on iSeries it is true;
	 * otherwise a throwaway container evaluates Process.euid, and only an effective uid of 0
	 * counts as privileged. minprivs must not be null.
	 */
	public boolean isPrivileged(String minprivs) {
		if (minprivs.equalsIgnoreCase("low")) {
			return true;
		}
		
		if (OsUtil.isWin()) {
			return false;
		}
		
		if (OsUtil.isISeries()) {
			return true;
		}
		ScriptingContainer container = new ScriptingContainer();
		long uid = (Long) container.runScriptlet("Process.euid");
		return uid == 0;
	}
	
	/**
	 * A null or empty match falls back to JRUBY's minimum, 1.6.0. A cached answer is returned
	 * first; only on a cache miss is JRUBY_VERSION read from a new container and compared, and
	 * unless that throws, the outcome is remembered for later calls.
	 */
	public boolean checkVersion(String match) throws UnimplementedInterpreterFeatureException {	
		if (match == null || match.length() == 0) {
			match = InterpreterType.JRUBY.getMinVersion();
		}
		try {
			return InterpreterAvailable.SINGLETON.isKnown(InterpreterType.JRUBY, match);
		} catch (UnknownInterpreterVersionException e) {
			String REQUIRED_JRUBY = "The installer requires JRuby " + match + " or newer.";
			
			ScriptingContainer container = new ScriptingContainer();
			String vjr = (String) container.runScriptlet("JRUBY_VERSION");
	        boolean cf = TextUtil.compareVersions(vjr,match) > 0;
	        if (cf) {
				String error = String.format("Error: JRuby " + vjr + " is configured.  " + REQUIRED_JRUBY);         
				throw new UnimplementedInterpreterFeatureException(error);
	        }
	        return InterpreterAvailable.SINGLETON.remember(InterpreterType.JRUBY, match, cf);
		}
	}
	
	/**
	 * Returns true when the script's method returns non-zero or anything throws, and false when it
	 * returns 0 with no restart pending.
	 */
	public boolean runScript(List<String> args, Map<String,String> env, 
			String runas, InstallLogger installer, boolean convert, boolean debug) 
	throws IOException, UnimplementedInterpreterFeatureException, InterruptedException {
		syslog.entering(JRubyImpl.class.getName(), "runScript", 
				new Object [] {TextUtil.join(" ", args), runas, convert ? "Convert" : "No conversion"});
		
		// scriptPath is the inherited field, not an element of args; every element of args is
		// passed to the script.
		File theScript = new File(scriptPath);
		
		List<String> loadPath = new ArrayList<String>();
		
		/* explicitly support the use of require within the script */
		loadPath.add(theScript.getParent());

		// Adds the jar itself and the jrubycomplete.jar nested inside it, so Ruby's own libraries
		// can be loaded from the packaged jar.
		if (jarname != null) {
			loadPath.add(jarname);
			loadPath.add(jarname+"!/lib/jrubycomplete.jar");
		}
		
		List<Object> theArgs = new ArrayList<Object>(args);

		StringWriter outbuf = new StringWriter();
		StringWriter errbuf = new StringWriter();		
		RubyBridge bridge = new RubyBridge();
		bridge.rubyRunner = this;
		bridge.properties = new Hashtable<String,Object>();
		// The proxy is what the script sees as $bridge.installer, so a restart call lands in the
		// proxy's fields instead of reaching the real installer.
		InstallerProxy proxy = new InstallerProxy(installer, syslog);
		bridge.installer = proxy;
		if (runas != null) bridge.getProperties().put("runas", runas); /* we want to run as this user */

		InputStream scriptStream = new BufferedInputStream(new FileInputStream(theScript));
		
		// SINGLETHREAD scope expects this container to be used from one thread only; the container
		// is cleared in the finally block.
		ScriptingContainer container = new ScriptingContainer(LocalContextScope.SINGLETHREAD);
		container.setOutput(outbuf);
		container.setError(errbuf);
		container.setEnvironment(env);
		
		// make all the other components available for subsequent scripts
		container.setArgv(theArgs.toArray(new String[0]));
		
		// set local load path for jruby (so it knows where to find the standard ruby stuff)
		loadPath.addAll(optimiseLoadPath(container.getLoadPaths()));
		// Final order: the script directory, then the jar entries, then the container's defaults
		// with any path containing "ruby" moved to the front.
		container.setLoadPaths(loadPath);

		// available to user scripts as a global so they can report on progress
		container.put("$bridge", bridge);		

		Long result = (long) -1;
		try {
			Object script = container.runScriptlet(scriptStream, theScript.getAbsolutePath());
			// Each pass calls the script again on the same evaluated object, so Ruby state set by
			// earlier passes is still present.
			while (true) {
				if (debug) 
					result = (Long) container.callMethod(script, "debug", new Object[]{theArgs});
				else 
					result = (Long) container.callMethod(script, "main", new Object[]{theArgs});
				// Blank lines are dropped, and \r\n, \r and \n all split, so Windows and Unix
				// stderr produce the same entries.
				for (String line : errbuf.toString().split("[\r\n]+")) {
					if (line != null && line.length() > 0) {
						errors.add(line);
					}
				}
				// The stream was fully read by runScriptlet; repeated closes on later passes have
				// no effect.
				scriptStream.close();
				if (result != 0) {
					return true;
				} else {
					// Cleared so that the next pass records only its own stderr.
					errbuf.getBuffer().setLength(0); // zero string buffer
					/*
					 * Prepare and pause for restart
					 */
					String pause = proxy.getPauseText();
					if (pause != null && pause.length() > 0) {
						String option = proxy.getPauseOption();
						// The restart string is set only for the duration of the pause, then
						// cleared.
						installer.setRestartString(option);
						installer.showPause(pause, option);
						installer.clearRestartString();
						// A fresh proxy drops the recorded pause text; otherwise the next pass
						// would pause again even if the script did not ask.
						bridge.installer = proxy = new InstallerProxy(installer, syslog);
						// The option is appended at most once: for example, args [a] with option
						// "resume" become [a, resume] and stay that way on later restarts.
						if (option != null && option.length() > 0 && ! theArgs.contains(option)) {
							theArgs.add(option);
						}
					} else {
						return false;
					}
				}
			}
		} catch (Exception e) {
			// Both the exception message and any captured stderr are stored, so getErrors also
			// shows the script's own output.
			errors.add(e.getMessage());
			errors.add(errbuf.toString());
			syslog.severe(e.getMessage() + "\n" + errbuf.toString());
			return true;
		} finally {
			container.clear();
		}
	}
	
	/**
	 * Stable partition: entries whose lower-cased text contains "ruby" move to the front in their
	 * original order, so [a, /opt/JRuby/lib, b] becomes [/opt/JRuby/lib, a, b]. The argument list
	 * itself is modified and returned, so it must support Iterator.remove.
	 */
	private List<String> optimiseLoadPath(List<String> loadPath) {
		List<String> newpath = new ArrayList<String>();
		Iterator<String> i = loadPath.iterator();
		while (i.hasNext()) {
			String path = i.next();
			if (path.toLowerCase().contains("ruby")) {
				newpath.add(path);
				i.remove();
			}
		}
		newpath.addAll(loadPath);
		loadPath.clear();
		loadPath.addAll(newpath);
		return loadPath;
	}

	public void start() throws IOException, UnimplementedInterpreterFeatureException {
		throw new UnimplementedInterpreterFeatureException("JRuby does not support server mode");
	}

	public void setPerms(String filePath, String mode, String owner, String group) 
	throws IOException, UnimplementedInterpreterFeatureException {
		throw new UnimplementedInterpreterFeatureException("JRuby does not support permission setting");
	}

	public void setSecure(String filePath) throws IOException, UnimplementedInterpreterFeatureException {
		throw new UnimplementedInterpreterFeatureException("JRuby does not support permission setting");
	}

	public void finish() throws UnimplementedInterpreterFeatureException {
	}

	/**
	 * Runs a script read from reader with param as its only argument and appends non-blank output
	 * lines to log. No load path, stderr capture or installer is set up, and the reader is closed
	 * after the run.
	 */
	public void runStream(BufferedReader reader, String param, Map<String,String> env, List<String> log) 
	throws IOException, UnimplementedInterpreterFeatureException {
		syslog.entering(JRubyImpl.class.getName(), "runStream", param);
		
		final ScriptingContainer container;
		StringWriter outbuf = new StringWriter();
		List<Object> theArgs = new ArrayList<Object>();
		theArgs.add(param);
		RubyBridge bridge = new RubyBridge();
		bridge.rubyRunner = this;
		bridge.properties = new Hashtable<String,Object>();
		
		container = new ScriptingContainer(LocalContextScope.SINGLETHREAD);
		container.setOutput(outbuf);
		container.setEnvironment(env);

		// make the arguments available for subsequent scripts
		container.setArgv(theArgs.toArray(new String[0]));
		container.put("$bridge", bridge);		

		Object script = container.runScriptlet(reader, "From stream");
		container.callMethod(script, "main", new Object[]{theArgs});
		container.clear();
		reader.close();
		for (String line : outbuf.toString().split("[\r\n]+")) {
			if (line.trim().length() > 0) {
				log.add(line);
			}
		}
	}

	public List<String> getErrors() {
		return errors;
	}

	public boolean hasErrors() {
		return ! errors.isEmpty();
	}

	/**
	 * Like runScript but without restart handling: args.get(0) is the script path and the
	 * remaining elements are its arguments, so args must not be empty. Output lines go to log, the
	 * value returned by main is returned, and exceptions propagate to the caller.
	 */
	@Override
	public long runCommand(List<String> args, Map<String,String> env, 
			String runas, List<String> log, boolean convert) 
	throws IOException, InterruptedException {
		syslog.entering(JRubyImpl.class.getName(), "runCommand", 
				new Object [] {TextUtil.join(" ", args), runas, convert ? "Convert" : "No conversion"});
		
		/* the 1st element of args should be the install script */
		File theScript = new File(args.get(0));
		
		List<String> loadPath = new ArrayList<String>();
		
		/* explicitly support the use of require within the script */
		loadPath.add(theScript.getAbsoluteFile().getParent());

		if (jarname != null) {
			loadPath.add(jarname);
		}
		
		StringWriter outbuf = new StringWriter();
		
		/* strip out the 0, the name of the script */
		List<Object> theArgs = new ArrayList<Object>(args.subList(1, args.size()));
		
		Long result = 0L;
		RubyBridge bridge = new RubyBridge();
		bridge.rubyRunner = this;
		bridge.properties = new Hashtable<String,Object>();
		if (runas != null) bridge.getProperties().put("runas", runas); /* we want to run as this user */

		InputStream scriptStream = new BufferedInputStream(new FileInputStream(theScript));
		
		ScriptingContainer container = new ScriptingContainer(LocalContextScope.SINGLETHREAD);
		container.setOutput(outbuf);
		container.setEnvironment(env);
		
		// make all the other components available for subsequent scripts
		container.setArgv(theArgs.toArray(new String[0]));
		// set local load path for jruby (so it knows where to find the standard ruby stuff)
		Iterator<String>iter = container.getLoadPaths().iterator();
		while (iter.hasNext()) loadPath.add(iter.next());
		// Here the container's default paths are appended unchanged after the script directory and
		// jar, with no reordering.
		container.setLoadPaths(loadPath);
		
		container.put("$bridge", bridge);		

		// Run the body			
		Object script = container.runScriptlet(scriptStream, theScript.getAbsolutePath());
		// A Ruby Integer arrives as a Long; any other return type makes this cast fail.
		result = (Long) container.callMethod(script, "main", new Object[]{theArgs});
		container.clear();
		
		scriptStream.close();
		
		for (String line : outbuf.toString().split("[\r\n]+")) {
			if (line.length() > 0) {
				log.add(line);
			}
		}
		
		return result;
	}
}
