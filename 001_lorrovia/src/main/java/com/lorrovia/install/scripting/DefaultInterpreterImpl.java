package com.lorrovia.install.scripting;

import com.lorrovia.delivery.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * General implementation of AbstractInterpreter
 *
 */
public class DefaultInterpreterImpl extends AbstractInterpreter implements Interpreter {

	/**
	 * Relies completely on script for implementation
	 */
	public DefaultInterpreterImpl() {
		// No base command and no script path, so arguments are run exactly as given.
		super();
	}

	/**
	 * The passed command is used both as the script path and
	 * as the single element of the base command.
	 * @param cmd
	 */
	public DefaultInterpreterImpl(String cmd) {
		super(cmd);
		this.baseCommand = new ArrayList<String>(Arrays.asList(new String[] { cmd }));
		syslog.log(Level.FINEST, "Base command {0}", TextUtil.join(" ", baseCommand));
	}

}
