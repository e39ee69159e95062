/*
 * Runs Java programs as external commands built from "java -jar" and checks the running JVM
 * version against a required one. Command execution is delegated to the inherited runCommand; on
 * iSeries, a copy of the environment gains QIBM_JAVA_STDIO_CONVERT=T first.
 */
package com.lorrovia.install.scripting;

import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.TextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class JavaImpl extends AbstractInterpreter implements Interpreter {

	protected JavaImpl() {
		init();
	}
	
	protected JavaImpl(String cmd) {
		super(cmd);
		init();
	}
	
	private void init() {
		baseCommand = new ArrayList<String>(Arrays.asList("java", "-jar"));
		syslog.log(Level.FINEST, "Base command {0}", TextUtil.join(" ", baseCommand));
	}

	/**
	 * Returns true when this JVM is older than minVer or the versions cannot be parsed, and false
	 * when minVer is empty or this JVM is at least that version. Only as many characters of
	 * java.version as minVer has are compared, with dots and underscores removed: "1.8.0_292"
	 * against "1.6.0" compares 180 with 160 and gives false.
	 */
	public boolean checkVersion(String minVer) {
		if (minVer.equals("")) {
			return false;
		}
		
		String myVersion = System.getProperty("java.version").substring(0,minVer.length());

		try {
			myVersion = myVersion.replaceAll("_","");
			minVer = minVer.replaceAll("_", "");
			myVersion = myVersion.replaceAll("\\.", "");
			minVer = minVer.replaceAll("\\.", "");

			int imyVersion = Integer.parseInt(myVersion);
			int iminVer = Integer.parseInt(minVer);

			if (imyVersion < iminVer) {
				return true;
			}
		} catch (Throwable t) {
			return true;
		}
		return false;
	}
	
	public long runCommand(List<String> args, Map<String,String> a_env, 
			String runas, List<String> log, boolean convert) 
	throws IOException, InterruptedException {
		if (OsUtil.isISeries()) {
			// Copied into a new map so the caller's map is not altered.
			HashMap<String,String> iSeriesEnv = new HashMap<String,String>(a_env);
			iSeriesEnv.put("QIBM_JAVA_STDIO_CONVERT", "T");
			return super.runCommand(args, iSeriesEnv, runas, log, convert);
		}
		else
			return super.runCommand(args, a_env, runas, log, convert);
	}
}
