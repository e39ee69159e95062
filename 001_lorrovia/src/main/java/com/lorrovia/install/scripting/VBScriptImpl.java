/*
 * Runs VBScript through cscript with //nologo, relying on AbstractInterpreter to run the script
 * and adding only the base command and a version check. Both constructors call init, so every
 * instance gets the same base command.
 */
package com.lorrovia.install.scripting;

import com.lorrovia.delivery.util.TextUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * Pretty minimal implementation of the Interpreter class for use on Windows
 * hosts, running scripts through cscript.
 */
public class VBScriptImpl extends AbstractInterpreter implements Interpreter {

	protected VBScriptImpl() {
		this.init();
	}

	protected VBScriptImpl(String cmd) {
		super(cmd);
		this.init();
	}

	/**
	 * Define the common aspects of the VBScript object - mainly the base
	 * object to run the script.
	 */
	private void init() {
		this.baseCommand = new ArrayList<String>(Arrays.asList(new String[] {"cscript", "//nologo"}));
		syslog.log(Level.FINEST, "Base command {0}", TextUtil.join(" ", this.baseCommand));
	}

	/**
	 * Compare the required version to the version reported by cscript.
	 */
	@Override
	public boolean checkVersion(String match) throws UnimplementedInterpreterFeatureException {
		// A null or empty requirement falls back to the type's minimum version.
		if (match == null || match.length() == 0) {
			match = InterpreterType.VBSCRIPT.getMinVersion();
		}
		try {
			return InterpreterAvailable.SINGLETON.isKnown(InterpreterType.VBSCRIPT, match);
        } catch (UnknownInterpreterVersionException e) {
    		String REQUIRED_VBSCRIPT = "The installer requires VBScript " + match + " or newer.";
        	String vjr = "";
        	try {
            	Process pr = Runtime.getRuntime().exec("cscript");
	        	pr.waitFor();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(pr.getInputStream()));
		        String line = reader.readLine();
		        pr.destroy();
				if (line != null) {
		            // Keeps the text after the last space, so a line ending in Version 5.8 gives
		            // 5.8. A line with no space throws an exception that is caught below, which
		            // leaves vjr empty.
		            vjr = line.substring(line.lastIndexOf(' ')).trim();
        		}
	        } catch (InterruptedException Ignore) {
	        } catch (IOException Ignore) {
	        } catch (IndexOutOfBoundsException Ignore) { }
		    // If cscript's version compares higher than match, the method throws. Otherwise false
		    // is passed to remember, and remember's result is returned.
		    boolean cf = TextUtil.compareVersions(vjr, match) > 0;
	        if (cf) {
	            String error = String.format("Error: VBScript " + vjr + " is configured.  " + REQUIRED_VBSCRIPT);
	            throw new UnimplementedInterpreterFeatureException(error);
	        }
	        return InterpreterAvailable.SINGLETON.remember(InterpreterType.VBSCRIPT, match, cf);
	    }
	}
}
