package com.lorrovia.install.scripting;

import com.lorrovia.delivery.jna.JNAUtil;
import com.lorrovia.delivery.jna.UnixPermsUtil;
import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.Util;
import com.lorrovia.install.ActionCommand;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class contains routines helpful for setting up the scripting layer.
 */
public final class ScriptUtil {
	/**
	 * Utility method for allowing ActionBlocks to execute a simple command.
	 * <p>
	 * This method detects the type of command and will create the correct
	 * Interpreter instance for the target platform.  The interpreter will use
	 * default values for any script-specific setup or teardown operations.
	 * Unlike most simple run commands, this one accepts a full command string,
	 * which is used both for the creation of the interpreter and the command
	 * line given to the operating system.
	 * </p>
	 * @param log A collection where script results that are not errors or
	 * return values are placed (e.g. stdout).
	 * @param command The command to run.
	 * @param environment Name=Value pairs for environment variables to be
	 * initialized before the command starts.
	 * @param runas User name command should be run as.
	 * @param convert convert input data and environment variables. Should only
	 * be false for resource embedded commands.
	 * @return Command return value.  A return value of -1 indicates that the
	 * command could not be run.
	 */
	public static long run(List<String> log, String command, Map<String, String> environment, String runas, boolean convert) {
		try {
			Interpreter interpreter = NewInterpreter.create(command);
			if (command == null) {
				return -1L;
			}
			List<String> args = new ArrayList<String>();
			args.addAll(Arrays.asList(command.split(" ")));
			return interpreter.runCommand(args, environment, runas, log, convert);
		} catch (Exception e) {
			System.out.println("Command " + command + " failed: " + e.getMessage());
		}
		return -1L;
	}

	/**
	 * Utility method for allowing ActionBlocks to execute a script.
	 * <p>
	 * This method detects the type of script and will create the correct
	 * interpreter instance for the target platform.  The interpreter will use
	 * default values for any script-specific settings and provide the default
	 * set of variables when starting the script.
	 * </p>
	 * @param log A collection where the errors reported by the interpreter
	 * are placed.
	 * @param args The argument to pass to the script.  The first element is
	 * name of the file containing the script to run.
	 * @param environment Name=Value pairs for environment variables to be
	 * initialized before the command starts.
	 * @param installer A reference to the InstallLogger that currently owns the
	 * installer engine.
	 * @return the result of the script run; false if no arguments were given.
	 */
	public static boolean run(List<String> log, List<String> args, Map<String, String> environment, InstallLogger installer, String runas, boolean debug) {
		if (args.isEmpty()) {
			return false;
		}
		Interpreter interpreter = null;
		String path = args.get(0);
		boolean status = true;
		try {
			interpreter = NewInterpreter.create(path);
			status = interpreter.runScript(args, environment, runas, installer, Util.convertISeries(true), debug);
		} catch (Exception e) {
			System.out.println("Command " + path + " failed: " + e.getMessage());
		} finally {
			if (interpreter != null) {
				log.addAll(interpreter.getErrors());
			}
		}
		return status;
	}

	/**
	 * Utility method for allowing ActionBlocks to execute a script.
	 * <p>
	 * This method creates the interpreter instance of the given type for the
	 * target platform.  The interpreter will use default values for any
	 * script-specific settings and provide the default set of variables when
	 * starting the script.
	 * </p>
	 * @param log A collection where the errors reported by the interpreter
	 * are placed.
	 * @param args The argument to pass to the script.  The first element is
	 * name of the file or the script itself.
	 * @param type Language name
	 * @param environment Name=Value pairs for environment variables to be
	 * initialized before the command starts.
	 * @param installer A reference to the InstallLogger that currently owns the
	 * installer engine.
	 * @return the result of the script run; false if no arguments were given.
	 */
	public static boolean run(List<String> log, List<String> args, InterpreterType type, Map<String, String> environment, InstallLogger installer, String runas, boolean debug) {
		if (args.isEmpty()) {
			return false;
		}
		Interpreter interpreter = null;
		String path = args.get(0);
		boolean status = true;
		try {
			interpreter = NewInterpreter.create(type, path);
			status = interpreter.runScript(args, environment, runas, installer, Util.convertISeries(true), debug);
		} catch (Exception e) {
			System.out.println("Command " + path + " failed: " + e.getMessage());
		} finally {
			if (interpreter != null) {
				log.addAll(interpreter.getErrors());
			}
		}
		return status;
	}

	public static List<String> setRunAs(List<String> cmd, String runas) {
		if (canRunAs(runas)) {
			String line = quote(cmd);
			cmd.clear();
			cmd.add("su");
			cmd.add(runas);
			cmd.add("-c");
			cmd.add(line);
		}
		return cmd;
	}

	/**
	 * @return the arguments as one shell command line, each in single quotes,
	 * so that the shell takes each one as it is.
	 */
	public static String quote(List<String> args) {
		StringBuilder sb = new StringBuilder();
		for (String s : args) {
			if (sb.length() > 0) {
				sb.append((char)' ');
			}
			sb.append((char)'\'').append(s.replace("'", "'\\''")).append((char)'\'');
		}
		return sb.toString();
	}

	public static boolean canRunAs(String runas) {
		return
			runas != null &&
			runas.length() > 0 &&
			!"*".equals(runas) &&
			!"*:*".equals(runas) &&
			OsUtil.isUnix() &&
			!System.getProperty("user.name").equals(runas) &&
			(
				(JNAUtil.haveJNA() && UnixPermsUtil.geteuid() == 0) ||
				!JNAUtil.haveJNA()
			);
	}

	public static int runInternalScript(List<String> log, ActionCommand actionCommand, String param, Map<String, String> env, ZipFile jarFile) {
		try {
			actionCommand.available();
			//
			// Ensure we are running in a sane execution environment.
			//
			Map<String, String> newEnv = new HashMap<String, String>();
			if (env != null) {
				newEnv.putAll(env);
			}
			newEnv.remove("PERL5LIB");
			if (OsUtil.isISeries()) {
				newEnv.put("QIBM_PASE_DESCRIPTOR_STDIO", "B");
			}
			//
			// Find the program.
			//
			InputStream s = null;
			if (jarFile != null) {
				ZipEntry e = jarFile.getEntry(actionCommand.getCommand());
				if (e != null) {
					s = jarFile.getInputStream(e);
				}
			}
			if (s == null) {
				s = ScriptUtil.class.getClassLoader().getResourceAsStream(actionCommand.getCommand());
			}
			if (s == null) {
				return 1;
			}
			//
			// Run the program.
			//
			BufferedReader reader = new BufferedReader(new InputStreamReader(s));
			actionCommand.getInterpreter().runStream(reader, param, newEnv, log);
			actionCommand.getInterpreter().finish();
			if (actionCommand.getInterpreter().hasErrors()) {
				return -1;
			}
			return 0;
		} catch (Exception e) {
			System.err.println("Failure in ScriptUtil.runInternalScript: " + e.getMessage());
			return -1;
		}
	}
}
