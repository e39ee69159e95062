package com.lorrovia.install.scripting;

import com.lorrovia.delivery.util.TextUtil;
import com.lorrovia.delivery.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * Class for executing shell scripts on a Unix platform.  Most of the action
 * required to run a script is done in the base class, this class only needed
 * to designate the base command.
 * <p>
 * The base command shell is determined by searching the PATH for the first
 * ksh, bash or sh interpreter.
 * </p>
 */
public class ShellUnixImpl extends NativeUnixImpl implements Interpreter {

	public ShellUnixImpl() {
		super();
		// With "-c", the shell takes the script text as the next single argument.
		this.baseCommand = new ArrayList<String>(Arrays.asList(new String[] {bestShell().getAbsolutePath(), "-c"}));
		syslog.log(Level.FINEST, "Base command {0}", TextUtil.join(" ", this.baseCommand));
	}

	public ShellUnixImpl(String cmd) {
		super(cmd);
		this.baseCommand = new ArrayList<String>(Arrays.asList(new String[] {bestShell().getAbsolutePath(), "-c"}));
		syslog.log(Level.FINEST, "Base command {0}", TextUtil.join(" ", this.baseCommand));
	}

	/**
	 * Prefers ksh, then bash, then sh. For each shell, PATH is searched in order, so an earlier
	 * directory wins. If nothing matches, /bin/sh is returned without being checked.
	 */
	private File bestShell() {
		for (String sh : new String[] {"ksh", "bash", "sh"}) {
			for (String dir : Util.getEnv("PATH").split(":")) {
				File candidate = new File(dir, sh);
				if (candidate.canExecute()) {
					return candidate;
				}
			}
		}
		return new File("/bin/sh");
	}
}
