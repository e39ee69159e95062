/*
 * Builds maps from product instance name to its variables, each map keyed by variable name.
 * Instances come from one directory per instance under a fixed product configuration directory
 * (config.bat or config.sh, else install.cfg), from a block-structured environment file under
 * /etc, or from the output of a script run from the jar. Values may refer to other variables as
 * %NAME% or $NAME and are expanded against variables read earlier and then the environment map.
 * getProductInstanceEnvValue reads one value and, on non-Windows hosts, fills an empty instance
 * map lazily from the instance's environment.
 */
package com.lorrovia.install;

import com.lorrovia.delivery.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/**
 * Configuration information about product instances. Loads configuration information from
 * the appropriate files in the /etc/lawson directory.
 * 
 */
public class Config {
	public static final String REVISION_ID = "$Id: Config.java,v 1.9.2.1.2.5 2009/02/12 20:59:41 devtwo Exp $";
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	/**
	 * Windows is detected from a backslash file separator.
	 */
	private static final boolean onWindows = File.separatorChar == '\\'? true: false; 

    /**
     * On Unix the base is "/etc"; on Windows it is the SYSTEMDRIVE value from env, followed by a
     * fixed subdirectory and the lower-cased product name.
     */
    public static String getProductConfigurationDirectory(String productName, Map env) {
    	StringBuffer productBase = new StringBuffer("/etc");
		if( onWindows ) productBase = new StringBuffer((String) env.get("SYSTEMDRIVE"));
    	productBase.append(File.separatorChar);
    	productBase.append("lawson");
    	productBase.append(File.separatorChar);
    	productBase.append(productName.toLowerCase());
    	return productBase.toString();
    }

    /**
     * An unknown instance or a missing variable gives "", never null. Keys loaded here are
     * upper-cased, so varName must be upper case to match them, and once the map has entries the
     * command is not run again.
     */
    public static String getProductInstanceEnvValue(Map instances, String instanceName, String varName) {
    	Map vars = (Map) instances.get(instanceName);
    	if (vars == null) return "";
		String value = (String) vars.get(varName);
		if (value == null) {
			value = "";
			if ( vars.size() == 0 && !onWindows) {
				// load the variables from the instance's environment
				List l = new ArrayList();
				// When Util.getOsLetter returns 'Q', a plain env command runs with a stdio
				// property chosen by the VM name; otherwise ksh sources cv and the instance name
				// is passed as $1 rather than inside the command text.
				if (Util.getOsLetter() == 'Q') {
					String cmd[] = {"env"};
					if (System.getProperty("java.vm.name").matches("Classic VM")) {
						String props[] = {"QIBM_PASE_DESCRIPTOR_STDIO=B"};
						Util.run(l, cmd, props, true);
					} else {
						String props[] = {"QIBM_PASE_DESCRIPTOR_STDIO=T"};
						Util.run(l, cmd, props, true);
					}
				} else {			
					String cmd[] = {"ksh", "-c", ". cv \"$1\"; env", "ksh", instanceName};
					Util.run(l, cmd, null, false);
				}
				Iterator i = l.iterator();
				while (i.hasNext()) {
					String line = (String) i.next();
					int pos = line.indexOf('=');
					// Lines without '=' or starting with '=' are skipped; the value is everything
					// after the first '=', so it may itself contain '='.
					if (pos > 0) {
						String name = line.substring(0, pos).toUpperCase();
						String val = line.substring(pos+1);
						vars.put(name, val);
					}
				}
				
				value = (String) vars.get(varName);
				if (value == null) value = "";
			}
		}
    	return value;
    }
    
    /**
     * With no script or "builtin", only the configuration directory is read, and the "environment"
     * product also reads the environment file on Unix; on Windows the bundled script is run
     * instead, with PERL5LIB removed from a copy so the caller's env map is unchanged.
     */
    public static void getProductInstancesMap(String productName, Map instances, String instanceListScript, ZipFile jarFile, Map env) {
    	if (instanceListScript == null || instanceListScript.equalsIgnoreCase("builtin")) {
    		loadProductMap(productName, instances, env);
    		if (!productName.equalsIgnoreCase("environment")) {
    			return;
    		} else if (!onWindows) {  // Unix does something specific for environment
    			loadLawsonEnv(instances);
    			return;
    		}
    		instanceListScript = "com/lorrovia/install/getenvnt.pl";		
    		// run the script without PERL5LIB
    		env = new HashMap(env);
    		env.remove("PERL5LIB");
    	}
    	
    	// A line without '=' starts a new instance and later name=value lines go into its map,
    	// expanded against that map and env; e.g. "p1", "HOME=/x", "BIN=%HOME%/bin" gives p1 with
    	// BIN=/x/bin. A repeated instance name keeps its first block and later lines fill a map
    	// that is not stored.
    	List scriptOutput = new ArrayList();
    	String[] envVars = Util.makeEnv(env);
    	Util.runInternalScript(/*List*/scriptOutput, /*String*/instanceListScript, /*String*/productName, /*String[]*/envVars, /*ZipFile*/jarFile);
    	Map vars = null;
    	Iterator i = scriptOutput.iterator();
    	while (i.hasNext()) {
    		String line = (String) i.next();
			int pos = line.indexOf('=');
			if (pos > 0) {
				// name=value
				String var = line.substring(0, pos);
				String value = line.substring(pos+1);
				vars.put(var, expandValue(value, vars, env));
			} else {
				// instance name
				vars = new HashMap();
				if (!instances.containsKey(line)) {
					// Only keep the first variable set for a name
					instances.put(line, vars);
				}
			}
    	
    	}
    }
    
    /**
     * A line with one token starts a new instance block unless it begins with '{', '}' or '_';
     * lines with several tokens are only parsed when Util.getOsLetter returns 'Q'. A missing file
     * leaves instances unchanged.
     */
    private static void loadLawsonEnv(Map instances) {
    	try {
    		FileInputStream is = new FileInputStream("/etc/lawson.env");
    		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    		Map vars = new HashMap();
    		String line = reader.readLine();
    		while (line != null) {
    			line = line.trim();
    			if (line.length() == 0 || line.charAt(0) == '#') {
    				// Ignore empty lines and comments
    			} else {
        			String[] tokens = line.split("[ \t]");
    				if (tokens.length == 1) {
    					switch (line.charAt(0)) {
    					case '{' :	
    					case '}' :	
    					case '_' :	
    						// Ignore open curly brace, close curly brace, and "_default" line
    						break;
    					default:
        					// lawson.env has a line that starts with a label and has a block of lines below it until the next label
        					vars = new HashMap();
        					if (!instances.containsKey(line)) {
        						// Only keep the first variable set for a name
        						instances.put(line, vars);
        					}
    					}
    				} else if (Util.getOsLetter() == 'Q' && tokens.length > 1) {        			
    					// On OS400 lines hold SET instructions: skip the SET keyword,
    					// take the first remaining token as the name and join the rest as the value.
        				String var = null;
        				String val = null;
        				// Empty tokens and "SET" are skipped, the first token left is the name and
        				// the rest are joined with no separator, e.g. "SET HOME /x y" gives
        				// HOME=/xy.
        				for (int j = 0; j < tokens.length; j++) {
        					if (tokens[j].trim() != null && !tokens[j].trim().equals("") && !tokens[j].equalsIgnoreCase("SET")) {
        						if (var == null || var.equals("")) {
        							var = tokens[j];
        						} else if (val == null) {
        							val = tokens[j];
        						} else {
        							val += tokens[j];
        						}
        					}
        				}
        				vars.put(var, val);
    				}
    			}
    			line = reader.readLine();
    		}
		
		} catch (FileNotFoundException e) {
			// no lawson.env: nothing to load
		} catch (IOException e) {
			System.err.println(new StringBuffer().append("Failure while reading lawson.env: ").append(e.getMessage()).toString());
		}
    }

    /**
     * Each entry that has config.bat (Windows) or config.sh is loaded from it and install.cfg is
     * skipped; otherwise install.cfg is used. The map is stored before loading, so an IOException
     * leaves a partly filled entry in place.
     */
    private static void loadProductMap(String productName, Map instances, Map env) {
    	File productDirectory = new File(getProductConfigurationDirectory(productName, env));
    	if (!productDirectory.exists()) return;

    	File[] paths = productDirectory.listFiles();
		for(int i=0;i<paths.length;i++) {
            File envFile = new File(paths[i], onWindows? "config.bat" : "config.sh");
            if(envFile.exists()){
            	try {
					Map cfg = new HashMap();
            	    instances.put(paths[i].getName(), cfg);
        			if (onWindows) loadWinVariables(envFile, cfg, env);
        			else loadUnixVariables(envFile, cfg, env);
                    continue;
				} catch (IOException e) {
				}
            }
            File configFile = new File(paths[i], "install.cfg");
            if(configFile.exists()){
            	try {
					Map cfg = new HashMap();
            	    instances.put(paths[i].getName(), cfg);
        			loadVariables(configFile, cfg);
				} catch (IOException e) {
				}
            }
		}
    }

    /**
     * Each %NAME% pair is replaced by the upper-cased name's value from vars, then env, else "";
     * e.g. "%home%/bin" with vars HOME=/u gives "/u/bin". A lone '%' without a closing one ends
     * expansion and stays in the text.
     */
    public static String expandValue(String value, Map vars, Map env) {
    	int pos = value.indexOf("%");
    	while (pos >= 0) {
    		int end = value.indexOf('%', pos+1);
    		if (end < 0) break;
    		String v = value.substring(pos+1, end).toUpperCase();
    		String vv = (String) vars.get(v);
    		if (vv == null && env != null) vv = (String)env.get(v);
    		if (vv == null) vv = "";
    		value = (new StringBuffer()).append(value.substring(0, pos)).append(vv).append(value.substring(end+1)).toString();
    		pos = value.indexOf("%");
    	}
    	return value;
    }

    /**
     * Lines shorter than three characters or starting with '#' are skipped; names are upper-cased
     * and both name and value trimmed.
     */
    private static void loadVariables(File file, Map variables) throws IOException {
    	FileInputStream is = new FileInputStream(file);
    	BufferedReader ds = new BufferedReader(new InputStreamReader(is));
    	String line = ds.readLine();
    	while (line != null) {
    		if (line.length() >= 3 && line.charAt(0) != '#') {
    			int pos = line.indexOf('=');
    			if (pos >= 0) {
        			String name = line.substring(0, pos).trim();
        			String value = line.substring(pos+1).trim();
        			variables.put(name.toUpperCase(), value);
    			}
    		}
    		line = ds.readLine();
    	}
    	is.close();
    }

    /**
     * Matches "set NAME=value" with an optional leading '@', ignoring case; values are expanded
     * with expandValue, so lines can refer to variables set on earlier lines, and names are stored
     * upper-cased.
     */
    private static void loadWinVariables(File file, Map variables, Map env) throws IOException {
    	FileInputStream is = new FileInputStream(file);
    	BufferedReader ds = new BufferedReader(new InputStreamReader(is));
    	Pattern p = Pattern.compile("^(@?set\\s+)([a-z0-9]\\w*)\\s*=\\s*(.*)\\s*$",
    			Pattern.CASE_INSENSITIVE);
    	String line = ds.readLine();
    	while (line != null) {
    		Matcher m = p.matcher(line);
    		if(m.matches()) {
    			String name = m.group(2);
    			String value = Config.expandValue(m.group(3), variables, env);
    			variables.put(name.toUpperCase(), value);
    		}
    		line = ds.readLine();
    	}
    	is.close();
    }

    /**
     * Accepts NAME=value with an optional "export"; names keep their case, unlike the other
     * loaders, and the value text is kept as written apart from $NAME references.
     */
    private static void loadUnixVariables(File file, Map variables, Map env) throws IOException {
   		FileInputStream is = new FileInputStream(file);
    	BufferedReader ds = new BufferedReader(new InputStreamReader(is));
    	Pattern p = Pattern.compile("^(export\\s+)?([A-Za-z0-9]\\w*)\\s*=\\s*(.*)\\s*$");
    	String line = ds.readLine();
    	while (line != null) {
    		Matcher m = p.matcher(line);
    		if(m.matches()) {
    			String name = m.group(2);
    			StringBuffer sb = new StringBuffer(m.group(3));
    			int mark = -1;
    			// A '$' marks a reference that ends at the first character that is not a letter,
    			// digit or '_'; after replacing, i is set so the scan resumes at the start of the
    			// inserted text, e.g. "$HOME/bin" with HOME=/u becomes "/u/bin".
    			for (int i=0; i<sb.length(); ++i) {
    				char c = sb.charAt(i);
    				if (c == '$') {
    					mark = i;
    					continue;    					
    				}
    				if (mark >= 0 && !Character.isLetterOrDigit(c) && c != '_') {
    					replaceUnixEnvVariable(sb, mark, i, variables, env);
    					i = mark-1;
    					mark = -1;
    				}
    			}
    			if (mark >= 0) {
					replaceUnixEnvVariable(sb, mark, sb.length(), variables, env);
    			}
    			variables.put(name, sb.toString());
    		}
    		line = ds.readLine();
    	}
    	is.close();
    }

    /**
     * The name excludes the '$'; it is looked up in variables, then env, else replaced by "".
     */
    private static void replaceUnixEnvVariable(StringBuffer sb, int start, int end, Map variables, Map env) {
		String tag = sb.substring(start+1, end);
		String tagValue = (String) variables.get(tag);
		if (tagValue == null && env != null) tagValue = (String) env.get(tag);
		if (tagValue == null) tagValue = "";
		sb.replace(start, end, tagValue);
    }
}
