package com.lorrovia.install.scripting;

import com.lorrovia.delivery.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

/**
 * Implementation of Interpreter that runs commands through CMD /C.
 */
public class CmdWindowsImpl extends NativeWindowsImpl implements Interpreter {

	/**
	 * Base command and its arguments
	 */
	private static List<String> CMD = Arrays.asList(new String[] {"CMD","/C"});
	
	/**
	 * Default constructor
	 */
	public CmdWindowsImpl() {
		// Copied because CMD is a fixed-size shared list. Arguments that already start with CMD /C
		// are not doubled by makeProcessBuilder.
		this.baseCommand = new ArrayList<String>(CMD);
		syslog.log(Level.FINEST, "Base command {0}", TextUtil.join(" ", baseCommand));
	}

	/**
	 * @param cmd passed on to the superclass
	 */
	public CmdWindowsImpl(String cmd) {
		super(cmd);
		this.baseCommand = new ArrayList<String>(CMD);
		syslog.log(Level.FINEST, "Base command {0}", TextUtil.join(" ", baseCommand));
	}
}
