package com.lorrovia.install.scripting;

import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.TextUtil;
import com.lorrovia.delivery.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/* Internals:
 * - SETPERMS, SETSECURE: The parent process hands off filenames to an intermediate script process
 *   (started by start()) over its standard input; the intermediate replies on its standard output.
 *   - flush(): Calling flush() will track the number of outstanding files, tells the script to 
 *     flush output, then waits (up to 15 seconds per change) for the outstanding files to go to zero.
 *   - finish(): Calling finish() will first flush any outstanding files, then instruct the intermediate 
 *     to stop, and waits for it to finish.
 */
abstract class AbstractInterpreter implements Interpreter {

	protected static Logger syslog = ScriptingLogger.getLogger();
	
	protected Process scriptEngine = null;
	protected ProcessBuilder scriptCommand = null;
	protected OutputStreamWriter out;
	protected int files = 0;
	protected final boolean[] flushed = new boolean[]{true};
	protected List<String> log = new ArrayList<String>();
	protected CaptureOutput captureStdOut;
	protected CaptureOutput captureStdErr;
	protected List<String> baseCommand = new ArrayList<String>();
	protected String scriptPath = null;

	protected static Map<String, String> env = new HashMap<String, String>(Util.getEnv());
	
	/* ---------------------------------------------------------------------------------------------------
	 * Utility classes for handling streams
	 * ---------------------------------------------------------------------------------------------------
	 */
	
	protected class CaptureOutput extends Thread {
		protected BufferedReader reader;
		protected List<String> locallog = null;
		protected List<String> messages = new ArrayList<String>();

		public CaptureOutput(InputStream stream) {
			reader = new BufferedReader(new InputStreamReader(stream));
		}
		
		public CaptureOutput(List<String> locallog, InputStream stream, boolean convert) {
			if (convert)
				try {
					reader = new BufferedReader(new InputStreamReader(stream, "IBM037"));
				} catch (UnsupportedEncodingException e1) {
					reader = new BufferedReader(new InputStreamReader(stream));
				}
			else
				reader = new BufferedReader(new InputStreamReader(stream));
			this.locallog = locallog;
		}
		
		public void run() {
			String line = null;
			if (locallog != null) {
				try {
					while ((line = reader.readLine()) != null) {
						synchronized (locallog) {
							locallog.add(line);
						}
					}
				} catch (IOException ignore) {
					// {ignore}
				}
				try {
					reader.close();
				} catch (IOException ignore) {
					// {ignore}
				}
			} else {
				try {
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						if (line.length() > 0) {
							syslog.log(Level.FINEST, "CAPTURE: {0}", line);
							// Replies from the intermediate start with:
							//   ok <path>, flushed, done or error <text>;
							//   any other line is a detail message for the next error
							if (line.matches("ok.+")) {
								changeFiles(-1, line.substring("ok ".length()));
							} else if (line.matches("flushed.*")) {
									synchronized (flushed) {
										flushed.notify();
									}
							} else if (line.matches("done.*")) {
								// nothing to do
							} else if (line.matches("error.+")) {
								// Add the current error and all detail messages
								addError(line);
								addErrors(messages);
								messages.clear();
							} else {
								messages.add(line);
							}
						}
					}
				} catch (IOException e) {
					addError(e.getMessage());
				}
			
				try {
					reader.close();
				} catch (IOException ignore) {
					// {ignore}
				}
			
				synchronized (flushed) {
					flushed.notify();
				}
			}
		}
	}
	
	protected static class EchoOutput extends Thread {
		private BufferedReader reader;

		public EchoOutput(InputStream stream, boolean convert) {
			if (convert)
				try {
					reader = new BufferedReader(new InputStreamReader(stream, "IBM037"));
				} catch (UnsupportedEncodingException e1) {
					reader = new BufferedReader(new InputStreamReader(stream));
				}
			else 
				reader = new BufferedReader(new InputStreamReader(stream));
		}
		
		public void run() {
			try {
				String line = null;
				// And it reads until the end of file.
				while ((line = reader.readLine()) != null) {
					System.out.println(line);
				}
			} catch (IOException ignore) {
				// {ignore}
			}

			try {
				reader.close();
			} catch (IOException ignore) {
				// {ignore}
			}
		}
	}
	
	protected static class OutputLogger extends Thread {
		private boolean filter;
		private InstallLogger installer;
		private BufferedReader reader;
		private String pauseOption;
		private StringBuilder pauseText;

		public OutputLogger(InstallLogger installer, InputStream stream, boolean convert, boolean filter) {
        	// Check for os400 and actual version of Java
        	if (!OsUtil.isISeries() || System.getProperty("java.vm.name").matches("Classic VM")) {
        		reader = new BufferedReader(new InputStreamReader(stream));
        	} else {
        		try {
        			if (convert)
        				reader = new BufferedReader(new InputStreamReader(stream, "IBM037"));
        			else 
        				reader = new BufferedReader(new InputStreamReader(stream));
				} catch (UnsupportedEncodingException e) {
					reader = new BufferedReader(new InputStreamReader(stream));
				}
        	}
			this.installer = installer;
			this.filter = filter;
		}
		
		public String getPauseOption() {
			return pauseOption;
		}
		
		public String getPauseText() {
			if (null != pauseText)
				return pauseText.toString();
			return null;
		}

		public void run() {
			try {
				String line = null;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("@@ ")) {
						
						if (line.startsWith("@@ h1 ")) {
							installer.showTitle(line.substring("@@ h1 ".length()));

						} else if (line.startsWith("@@ h2 ")) {
							installer.showStatus(line.substring("@@ h2 ".length()));

						} else if (line.startsWith("@@ restart ")) {
							pauseOption = line.substring("@@ restart ".length());
							pauseText = new StringBuilder();
							while ((line = reader.readLine())!=null) {
								if (pauseText.length() > 0)
									pauseText.append('\n');
								pauseText.append(line);
							}
							break;

						} else if (line.startsWith("@@ reset ")) {
							installer.reset();
							
						} else if (line.startsWith("@@ cmd ")) {
							// ignored
							;

						} else {
							installer.showDetail(line.substring("@@ ".length()));

						}
					} else if (line.startsWith("Fatal")) {
						installer.showError(line);

					} else {
						if (filter || line.length() <= 0)
							installer.putLog(line);
						else
							installer.showDetail(line);
					}
				}
			} catch (IOException ignore) {
			} finally {
				for (;;) {
					try {
						if (null == reader || reader.read() == -1)
							break;
					} catch (Throwable ignore) {
						break;
					}
				}
				try {
					if (null != reader)
						reader.close();
				} catch (Throwable ignore) {
				}
			}
		}
	}

	protected static class StderrLogger extends Thread {
		private InstallLogger installer;
		private BufferedReader reader;
		private List<String> log = null;

		public StderrLogger(InstallLogger installer, InputStream stream, List<String> log, boolean convert) {
			super();
			this.log = log;
        	// Check for os400 and actual version of Java
        	if (!OsUtil.isISeries() || System.getProperty("java.vm.name").matches("Classic VM")) {
        		reader = new BufferedReader(new InputStreamReader(stream));
				this.installer = installer;
        	} else {
        		try {
        			if (convert) {
        				reader = new BufferedReader(new InputStreamReader(stream, "IBM037"));
    					this.installer = installer;
        			} else {
        				reader = new BufferedReader(new InputStreamReader(stream));
        				this.installer = installer;
        			}
				} catch (UnsupportedEncodingException e) {
					reader = new BufferedReader(new InputStreamReader(stream));
					this.installer = installer;
				}
        	}
		}
		
		public void run() {
			try {
				String line = null;
				while ((line = reader.readLine()) != null) {
					installer.putLog(line);
					installer.showError(line);
					if (null != log)
						log.add(line);
				}
			} catch (IOException ignore) {
			} finally {
				for (;;) {
					try {
						if (null == reader || reader.read() == -1)
							break;
					} catch (Throwable ignore) {
						break;
					}
				}
				try {
					if (null != reader)
						reader.close();
				} catch (Throwable ignore) {
				}
			}
		}
	}
	
	/* ---------------------------------------------------------------------------------------------------
	 * Constructor
	 * ---------------------------------------------------------------------------------------------------
	 */
	
	protected AbstractInterpreter() {
		;
	}
	
	protected AbstractInterpreter(String scriptPath) {
		this.scriptPath = scriptPath;
	}
	
	private static void fixEnv(Map<String, String> env) {
		// Normalize the Windows "Path" key to PATH
		String path = env.get("Path");
		if (null != path) {
			env.put("PATH", path);
			env.remove("Path");
		}
		// Drop shell prompt settings
		env.remove("PS1");
		env.remove("PS2");
		env.remove("PS3");
	}
	
	protected synchronized void addError(String line) {
		syslog.entering(AbstractInterpreter.class.getName(), "addError", line);
		log.add(line);
	}

	protected synchronized void addErrors(List<String> lines) {
		syslog.entering(AbstractInterpreter.class.getName(), "addErrors");
		for(String line : lines) {
			syslog.log(Level.FINE, "  {0}", line);
			log.add(line);
		}
	}
	
	protected synchronized void changeFiles(int delta, String reason) {
		syslog.entering(AbstractInterpreter.class.getName(), "changeFiles", new Object[] { Integer.valueOf(delta).toString(), reason });
		files += delta;
	}
	
	/**
	 * This is a synchronized wrapper that communicates "flush" to the intermediate.
	 */
	protected void flush() {
		syslog.entering(AbstractInterpreter.class.getName(), "flush");
		if (null == scriptEngine)
			return;
		// Tell the script to flush its work and reply when done, up to 15 seconds per change
		synchronized (flushed) {
			try {
				out.write("flush\n");
				try {out.flush();} catch (Exception ignore) {}
				int lastFiles = 0;
				int delta = 0;
				synchronized (this) {
					lastFiles = files;
					delta = 1;
				}
				while (lastFiles > 0 && delta > 0) {
					try {
						// This will wait for the capture thread to call "notify()" which is also counting the files
						flushed.wait(15000);
						synchronized (this) {
							delta = lastFiles - files;
							lastFiles = files;
						}
					} catch (InterruptedException ignore) {}
				}
			} catch (IOException e) {
				addError("Error in setperms process: " + e.getMessage());
			}
		}
		if (files != 0) {
			addError("Error: " + files + (files == 1 ? " file was" : " files were") + " not processed by setperms");
		}
	}
	
	/**
	 * This is a synchronized wrapper that communicates "done" to the intermediate.
	 */
	public void finish() throws UnimplementedInterpreterFeatureException {
		syslog.entering(AbstractInterpreter.class.getName(), "finish");
		if (null == scriptEngine)
			return;
		flush();
		try {
			try {
				out.write("done\n");
				out.flush();
				out.close();
			} catch (IOException ignore) {
				// {ignore}
			}
			// Wait for the process to exit
			int result = logProcessWait(scriptEngine, scriptCommand);
			// Wait for capture threads to exit
 			captureStdOut.join(1000);
			captureStdErr.join(1000);
			if (result != 0)
				addError("Error: external process failed with status " + result);
		} catch (InterruptedException e) {
			addError("Error in external process: " + e.getMessage());
		}
		
		// Reset all members to null
		out = null;
		captureStdOut = null;
		captureStdErr = null;
		scriptEngine = null;
		
	}
	
	/**
	 * This is a synchronized wrapper that communicates "perm" to the intermediate.
	 */
	public void setPerms(String filePath, String mode, String owner, String group) throws IOException, InterpreterException {
		// Remove commas except on Windows
		if (!OsUtil.isWin())
			mode = mode.replace(",", "");
		syslog.entering(AbstractInterpreter.class.getName(), "setPerms", new Object[] { filePath, mode, owner, group });
		call("perm;" + mode + ";" + owner + ";" + group + ";", filePath);
	}
	
	/**
	 * This is a synchronized wrapper that communicates "secure" to the intermediate.
	 */
	public void setSecure(String filePath) throws IOException, InterpreterException {
		syslog.entering(AbstractInterpreter.class.getName(), "setSecure", filePath);
		call("secure;", filePath);
	}
	
	protected void call(String command, String path) throws IOException, InterpreterException {
		
		// Auto-start the underlying script if necessary
		start();
		
		try {
			out.write(command + path + ";\n");
			out.flush();
			changeFiles(1, path);
		} catch (IOException e) {
			addError("Setperms communications failure: " + path + " : " + e.getMessage());
		}
	}
	
	public boolean runScript(List<String> args, Map<String, String> env, String runas, InstallLogger logger, boolean convert, boolean fDebug) throws IOException, UnimplementedInterpreterFeatureException, InterruptedException {
		syslog.entering(AbstractInterpreter.class.getName(), "runScript", new Object[] { TextUtil.join(", ", args), runas, convert ? "Convert" : "No conversion" });
		Process process = null;
		OutputLogger stdoutLogger = null;
		StderrLogger stderrLogger = null;
		InstallLogger installer = new InstallerProxy(logger, syslog);
		args = new ArrayList<String>(args);
		
		// Checking for IBM 
		// assume conversion is only if isSeries
		convert = convert && OsUtil.isISeries();
		syslog.log(Level.FINEST, "{0} IBMi Character set", convert ? "Converting" : "Not converting");

		try {
			for (;;) {
				ProcessBuilder pb = makeProcessBuilder(args, env, runas);
	
				logCommand(pb);
				process = pb.start();
				// No need to send anything out an "input" unix pipe
				process.getOutputStream().close();
	
				// The loggers from these are the same as runCommand(), except for STDOUT, which has the pause stuff
				stdoutLogger = new OutputLogger(installer, process.getInputStream(), convert, !fDebug);
	
				stderrLogger = new StderrLogger(installer, process.getErrorStream(), log, convert);
	
				stdoutLogger.start();
				stderrLogger.start();
				int status = logProcessWait(process, pb);
	
				// Any non-zero status ends the run and reports true
				if (status != 0)
					return true;

				stdoutLogger.join();
				String pauseText = stdoutLogger.getPauseText();
				if (null == pauseText)
					return false;

				// Pause requested: prompt, then run again with the restart option appended
				String option = stdoutLogger.getPauseOption();
				installer.setRestartString(option);
				installer.showPause(pauseText, option);
				installer.clearRestartString();
				if (option != null && option.length() > 0)
					args.add(option);
			}
		} finally {
			try {
				process.destroy();
			} catch (Throwable ignore) {
				// {ignore}
			}
		}
	}
	
	protected void logCommand(ProcessBuilder pb) {
		if (syslog.isLoggable(Level.FINEST)) {
			StringBuilder sb = new StringBuilder("Running external command:\n Command: ");
			sb.append(TextUtil.join(" ", pb.command()));
			sb.append("\n Directory: ");
			if (null == pb.directory())
				sb.append(System.getProperty("user.dir"));
			else
				sb.append(pb.directory().getAbsolutePath());
			sb.append("\n Environment:\n");
			List<String> keys = new ArrayList<String>(pb.environment().keySet());
			Collections.sort(keys);
			for(String k : keys)
				sb.append("  ").append(k).append("=").append(pb.environment().get(k)).append("\n");
			syslog.finest(sb.toString());
		}
	}

	private ProcessBuilder makeProcessBuilder(List<String> args, Map<String, String> env, String runas) {
		
		List<String> cmd = new ArrayList<String>();
		int argstart = 0;

		if (baseCommand != null) {
			for (int i = 0; i < baseCommand.size(); i++) {
				String c = baseCommand.get(i);
				cmd.add(c);
				if (args.size() > i && args.get(i).equals(c))
					argstart++;
			}
		}
		if (scriptPath != null) {
			cmd.add(scriptPath);
			if (args.size() > argstart && args.get(argstart).equals(scriptPath))
				argstart++;
		}
		for (int i = argstart; i < args.size(); i++)
			cmd.add(args.get(i));

		if (cmd.size() > 3 && ("qsh".equals(cmd.get(0)) || "-c".equals(cmd.get(1)))) {
			/*
			 * If command starts with QSH or a shell -c w/ more than 3 args then
			 * it has to be converted to a QSH -c 'cmd arg ..'
			 */
			StringBuilder sb = new StringBuilder();
			for (int item = 2; item < cmd.size(); item++) {
				sb.append(cmd.get(item)).append(" ");
			}
			String shell = cmd.get(0);
			cmd.clear();
			cmd.add(shell);
			cmd.add("-c");
			cmd.add(sb.toString());
		}
		ScriptUtil.setRunAs(cmd, runas);

		ProcessBuilder pb = new ProcessBuilder();
		Map<String, String> environment = pb.environment();
		if (null != env) {
			environment.clear();
			environment.putAll(env);
		}
		fixEnv(environment);
		pb.command(cmd);
		return pb;
	}
	
	public void start() throws IOException, UnimplementedInterpreterFeatureException
	{
		throw new UnimplementedInterpreterFeatureException("No method defined");
	}
	
	public void runStream(BufferedReader reader, String param, Map<String, String> env, List<String> log) throws IOException, UnimplementedInterpreterFeatureException
	{
		throw new UnimplementedInterpreterFeatureException("No method defined");
	}

	public List<String> getErrors() {
		return log;
	}

	public boolean hasErrors() {
		return !log.isEmpty();
	}

	public boolean isPrivileged(String level) throws InterpreterException {
		syslog.entering(AbstractInterpreter.class.getName(), "isPrivileged", level);
		Interpreter interpreter = NewInterpreter.create(InterpreterType.NATIVESHELL);
		return interpreter.isPrivileged(level);
	}

	public String privilegeDescription(String level) throws InterpreterException {
		syslog.entering(AbstractInterpreter.class.getName(), "isPrivileged", level);
		Interpreter interpreter = NewInterpreter.create(InterpreterType.NATIVE);
		return interpreter.privilegeDescription(level);
	}

	public boolean checkVersion(String match) throws UnimplementedInterpreterFeatureException {
		throw new UnimplementedInterpreterFeatureException("No method defined");
	}

	public List<String> getBaseCommand() {
		return baseCommand;
	}

	protected void setBaseCommand(List<String> baseCommand) {
		syslog.entering(AbstractInterpreter.class.getName(), "setBaseCommand", TextUtil.join(" ", baseCommand));
		this.baseCommand = baseCommand;
	}

	protected String getScriptPath() {
		return scriptPath;
	}

	protected void setScriptPath(String scriptPath) {
		this.scriptPath = scriptPath;
	}

	public long runCommand(List<String> args, Map<String, String> env, String runas, List<String> log, boolean convert) throws IOException, InterruptedException {
		syslog.entering(AbstractInterpreter.class.getName(), "runCommand",
			new Object[] { "(String arguments)", TextUtil.join(",  ", args), runas, convert ? "Convert" : "No conversion" });
		ProcessBuilder pb = makeProcessBuilder(args, env, runas);
		return runCommand(pb, log, convert);
	}
	
	private int runCommand(ProcessBuilder pb, List<String> log, boolean convert) throws IOException, InterruptedException {
		syslog.entering(AbstractInterpreter.class.getName(), "runCommand", 
			new Object[] { "(ProcessBuilder arguments)", TextUtil.join(",  ", pb.command()), convert ? "Convert" : "No conversion" });
	
		logCommand(pb);
		pb.redirectErrorStream(true);
		Process process = pb.start();
		
        // No need to send anything out an "input" unix pipe
        process.getOutputStream().close();

		// Checking for IBM 
		// assume conversion is only if isSeries
		convert = convert && OsUtil.isISeries();
		
		Thread capture;
		// Read the output, possibly into a list
		if (log != null) {
			capture = new CaptureOutput(log, process.getInputStream(), convert);
		} else {
			capture = new EchoOutput(process.getInputStream(), convert);
		}
		capture.start();
		
		// Wait for the process to exit
		int retVal = logProcessWait(process, pb);
	
		// Wait for capture threads to exit
		capture.join();
		
		return retVal;
	}

	/**
	 * Record the result of running a command (together
	 * with the arguments), and return the result
	 * @param p Process that just finished running
	 * @param pb ProcessBuilder the process is running (so we can report the original command line)
	 */
	protected int logProcessWait(Process p, ProcessBuilder pb) throws InterruptedException {
		int retVal = p.waitFor();
		if (syslog.isLoggable(Level.FINEST)) {
			if (pb == null) {
				syslog.log(Level.FINEST, 
					"External command returns status {0,number,integer}", retVal); }
			else {
				syslog.log(Level.FINEST,
					"External command ({0}) returns status {1,number,integer}",
					new Object[] { TextUtil.join(" ", pb.command()), retVal });
			}
		}
		return retVal;
	}

}
