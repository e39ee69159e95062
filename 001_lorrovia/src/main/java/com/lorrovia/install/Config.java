package com.lorrovia.install;

import com.lorrovia.delivery.jna.JNAUtil;
import com.lorrovia.delivery.jna.RegistryUtil;
import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.install.scripting.Interpreter;
import com.lorrovia.install.scripting.InterpreterType;
import com.lorrovia.install.scripting.NewInterpreter;
import com.lorrovia.install.scripting.ScriptUtil;
import com.lorrovia.install.scripting.UnimplementedInterpreterException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/**
 * The Config class provides a number of static methods for handling
 * the environment configuration on the various supported platforms.
 */
public class Config
{
    // rootKey - the key to use when extracting the Windows instance
    // list from the registry.
    private static final String rootKey =
    "HKEY_LOCAL_MACHINE\\Software\\Lawson Software\\LAWSON INSIGHT Environment";

    /**
     * getProductConfigurationDirectory - get the name of the configuration
     * file directory for the specified product (name).
     * 
     * @param productName - product
     * @return - name of the directory for the specified product's configurations.
     */
    public static String getProductConfigurationDirectory(String productName) {
        // The result is the platform base, a separator, a fixed folder and the lowercased product
        // name. So "Environment" and "ENVIRONMENT" resolve to the same directory.
        StringBuilder productBase = new StringBuilder();
        if (OsUtil.isWin())
        {
            productBase.append(System.getenv("SystemDrive"));
        }
        else
        {
            productBase.append("/etc");
        }
        productBase.append(File.separatorChar);
        productBase.append("lawson");
        productBase.append(File.separatorChar);
        productBase.append(productName.toLowerCase());
        return productBase.toString();
    }

		/**
     * getProductInstanceEnvValue - get the environment variable value
     * for the specified instance on the current OS.
     * 
     * @param instances - map of product instances.
     * @param instanceName - instance name.
     * @param varName - name of the environment variable.
     * @return - value of the desired environment variable.
     */
    @SuppressWarnings("rawtypes")
    public static String
    getProductInstanceEnvValue(Map<String, Map<String, String>> instances, String instanceName, String varName) {
        // An unknown instance yields an empty string rather than null, just as an unset variable
        // does.
        Map<String, String> vars = instances.get(instanceName);
        if (vars == null) {
            return "";
        }
        List<String> lines;
        // The shell is run only for an empty map on a non-Windows system. The parsed pairs are
        // stored in the caller's map, so later calls for the same instance reuse them without
        // running the shell again.
        if (vars.isEmpty() && !OsUtil.isWin()) {
            lines = new ArrayList<String>();
            try {
                Interpreter interpreter = NewInterpreter.create(InterpreterType.NATIVESHELL);
                // Sources the cv script for the instance inside ksh and prints the resulting
                // environment, one NAME=VALUE per line.
                String command = ". cv " + instanceName + "; env";
                interpreter.runCommand(Arrays.asList(new String[]{"ksh", "-c", command}), null, null, lines, false);
            } catch (Exception ignore) {}
            for (String line : lines) {
                int pos = line.indexOf('=');
                // Splits at the first '=', so a value may itself contain '='; "A=b=c" gives A ->
                // "b=c". Lines without '=', or starting with it, are skipped.
                if (pos > 0) {
                    String name = line.substring(0, pos);
                    String val = line.substring(pos+1);
                    vars.put(name, val);
                }
            }
        }
        String value = vars.get(varName);
        if (value == null) {
            return "";
        }
        return value;
    }

    /**
     * getProductInstancesEnvValues - fill in the environment variables of every
     * instance by running the "cv" script for each instance on Unix platforms.
     * 
     * @param instances - map of product instances.
     */
    public static void
    getProductInstancesEnvValues(Map<String, Map<String, String>> instances) {
        // Does nothing off Unix. One interpreter serves every instance; if the native shell is
        // unimplemented, no instance is filled.
        if (OsUtil.isUnix()) {
            try {
                Interpreter interpreter = NewInterpreter.create(InterpreterType.NATIVESHELL);
                // Replacing the value of a key already present leaves the key set unchanged, which
                // is why the put below can run during iteration. A null value is replaced by a new
                // map before it is filled.
                for (Map.Entry<String, Map<String, String>> instance : instances.entrySet()) {
                    Map<String, String> vars = instance.getValue();
                    if (vars == null) {
                        vars = new HashMap<String, String>();
                        instances.put(instance.getKey(), vars);
                    }
                    if (!OsUtil.isWin()) {
                        List<String> lines = new ArrayList<String>();
                        try {
                            interpreter.runCommand(Arrays.asList(new String[]{"ksh", "-c",
                                    String.format(". cv %s ; env", instance.getKey())}), null, null, lines, false);
                        } catch (Exception ignore) {}
                        for (String line : lines) {
                            int pos = line.indexOf('=');
                            if (pos > 0) {
                                String name = line.substring(0, pos);
                                String val = line.substring(pos+1);
                                vars.put(name, val);
                            }
                        }
                    }
                }
            } catch (UnimplementedInterpreterException ignore) {}
        }
    }

    /**
     * getProductInstancesMap - get a map containing the instances for a given product 
     * 
     * The instances Map contains Map &lt;String, String&gt; objects that hold the environment
     * variables for that particular instance.
     * 
     * @param productName - name of the product
     * @param instances - map to contain the key-value pairs
     * @param instanceListScript - name of the instance list script. If this is null or 
     *                             "BUILTIN" this method will get the lists from the default
     *                             location - either /etc/lawson or Windows registry depending
     *                             on the platform or it will run instanceListScript provided
     *                             that instanceListScript is not null
     * @param jarFile             ZipFile containing the script
     * @param env                 Map of current environment variables
     * @exception IOException
     */
    @SuppressWarnings("rawtypes")
		public static void
    getProductInstancesMap(String productName, 
                           Map<String, Map<String, String>> instances, 
                           ActionCommand instanceListScript,
                           ZipFile jarFile,
                           Map<String, String> env,
                           String instanceName,
                           String instLocationDir) 
                           throws IOException, InterruptedException, UnimplementedInterpreterException
    {
        // The command name picks the source, compared without case. "component" reads the
        // per-instance config directories. Any other command except "builtin" is run as a script.
        // Null or "builtin" uses the default directory and, for the environment product, also the
        // platform's own instance list.
        if (null != instanceListScript && instanceListScript.getCommand().equalsIgnoreCase("component")) {
            // A null or empty location falls back to the product's default configuration
            // directory.
            if (null == instLocationDir || "".equals(instLocationDir)) {
                loadProductMap(productName, instances, env, null);
            }
            else {
                loadProductMap(productName, instances, env, new File(instLocationDir)); 
            }
        } 
        else if (null != instanceListScript && !instanceListScript.getCommand().equalsIgnoreCase("builtin")) {
            List<String> scriptOutput = new ArrayList<String>();
            Map<String, String> vars = new HashMap<String, String>();
            // A negative return code leaves instances untouched.
            int rc = ScriptUtil.runInternalScript(scriptOutput, instanceListScript, productName, env, jarFile);
            if (rc >= 0) {
                // Script output is read as blocks. A line with no '=' names an instance, and the
                // NAME=VALUE lines after it belong to that instance. Pairs before the first
                // instance name go into a map that is never stored.
                for (String line : scriptOutput) {
                    int pos = line.indexOf('=');
                    if (pos > 0) {
                        String var = line.substring(0, pos);
                        String value = line.substring(pos + 1);
                        // Each value is expanded against env and the pairs already read for the
                        // same instance, so a line can refer only to earlier lines.
                        vars.put(var, expandValue(value, vars, env)); 
                    } else {
                        // A repeated instance name gets a new map that is not stored. Its later
                        // pairs are dropped and the first block wins.
                        vars = new HashMap<String, String>();
                        if (!instances.containsKey(line)) {
                            instances.put(line, vars);
                        } 
                    }
                }
            } 
        } else {
            // Try to get values from locations specified during the installation.
            loadProductMap(productName, instances, env, null);

            // Otherwise just rope off and go hunting for the list. This is what the Environment
            // product does so this will get us the product instances and their values.
            if (productName.equalsIgnoreCase("environment")) {
                // Now check for the environment product.
                if (OsUtil.isWin()) {
                    // With JNA the registry is read directly; otherwise the output of reg.exe is
                    // parsed.
                    if (JNAUtil.haveJNA()) {
                        RegistryUtil.getInstances(instances);
                    }
                    else {
                        List<String> result = new ArrayList<String>();
                        Interpreter interpreter = NewInterpreter.create(InterpreterType.NATIVESHELL);
                        interpreter.runCommand(Arrays.asList(new String[]{"reg.exe", "query", 
                                                                          rootKey, "/s"}),
                                               env, null, result, false);
                        parseInstanceList(instances, result);
                    }
                }
                else {
                    // Read /etc/lawson.env to get a list of instances.
                    loadLawsonEnv(instances);
                    // The file read above gives only instance names off iSeries; the values come
                    // from running cv for each instance.
                    getProductInstancesEnvValues(instances);
                }

                // Only the instance named instanceName is exported. Each of its values is
                // expanded, written back to the instance map and copied into env, so env carries
                // that instance's variables to later callers.
                for (Map.Entry<String, Map<String, String>> instanceKey : instances.entrySet()) {
                    if (instanceKey.getKey().equals(instanceName)) {
                        Map<String, String> instanceVars = instances.get(instanceKey.getKey());
                        for (Map.Entry<String, String> vars : instanceVars.entrySet()) {
                            // Writing to a key that already exists during iteration keeps the key
                            // set unchanged. The env copy is expanded from the entry after this
                            // write.
                            instanceVars.put(vars.getKey(), expandValue(vars.getValue(), instanceVars, env));
                            env.put(vars.getKey(), expandValue(vars.getValue(), instanceVars, env));
                        }
                    }
                }
            }
        }
    }

    /**
     * parseInstanceList - parse the output from the Windows 'reg query ...' command
     * 
     * @param instances
     * @param reg
     * @return Map of instances and their environments.
     */
    @SuppressWarnings("rawtypes")
    private static Map<String, Map<String, String>> parseInstanceList(Map<String, Map<String, String>> instances,
                                                                      List<String> reg){
        // reg.exe prints values as NAME TYPE DATA. Group 1 is the name, the type token is skipped,
        // and group 2 keeps the rest of the line including spaces. "DIR    REG_SZ    D:\x y" gives
        // DIR -> "D:\x y".
        Pattern kvp = Pattern.compile("(\\S+)\\s+\\S+\\s+(.*)");
        Matcher kvm = kvp.matcher("");

        String name = null;
        String k = null;
        String v = null;
        String[] components;

        for (String s : reg){
            String line = s.trim();
            if ( line.length() > 0){
                if (line.startsWith(rootKey)) {
                    // Check for and parse instance and variables
                    String contents = line.length() > rootKey.length() ? line.substring(rootKey.length() + 1) : "";
                    components = contents.split("\\\\");
                    // Skip the "Global" section.
                    if (!components[0].equalsIgnoreCase("Global")) {
                        // Found the environment, now get the instance.
                        if (components.length == 2 && components[1].equalsIgnoreCase("Environment")) {
                            name = components[0];
                            if (!instances.containsKey(name)) {
                                Map<String, String> env = new HashMap<String, String>();
                                instances.put(name, env);
                            }
                        }
                    }
                }
                else {
                    kvm.reset(line);
                    if (kvm.find()){
                        k = kvm.group(1);
                        v = kvm.group(2);
                        // Value lines seen before the first instance key have no name and are
                        // dropped.
                        if ( !(name == null || k == null || v == null)){
                            instances.get(name).put(k,v);
                        }
                    }
                }
            }
        }
        return instances;
    }

    /**
     * loadLawsonEnv - load the environment variables from /etc/lawson.env
     * 
     * @param instances - set instance here
     */
    private static void
    loadLawsonEnv(Map<String, Map<String, String>> instances) {
        try {
            FileInputStream input;
            // A missing file is treated as no instances.
            input = new FileInputStream("/etc/lawson.env");
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            Map<String, String> vars = new HashMap<String, String>();
            String line = reader.readLine();
            while (line != null) {
                line = line.trim();
                // Lines are trimmed first, so indented '#' comments are skipped along with blank
                // lines.
                if (line.length() == 0 || line.charAt(0) == '#') {
                    line = reader.readLine();
                    continue;
                }

                // Check to see if this is an instance or a value.  Instances are a single 
                // word.  Values can have quotes or equals signs in them.
                // Ignore the ksh contruct for a parameter block.
                String [] tokens;

                // split by whitespace
                tokens = line.split("[ \t]");
                // A line with no space or tab names an instance unless it starts with '_', '{' or
                // '}'. Value lines belong to the most recent instance; anything before the first
                // instance lands in a map that is never stored.
                if (tokens.length == 1) {
                    switch (line.charAt(0)) {
                    case '_':
                    case '{':
                    case '}':
                        break;
                    default:
                        vars = new HashMap<String, String>();
                        // A repeated name keeps its first map; values after the repeat go to a map
                        // that is not stored.
                        if (!instances.containsKey(line)) {
                            instances.put(line, vars);
                        }           
                    }
                }
                else if (OsUtil.isISeries() && tokens.length > 1) {
                    String var = null;
                    String val = null;

                    // Empty tokens and SET in any case are skipped. The first remaining token is
                    // the name, and the rest are joined without separators: "SET DIR /a b" gives
                    // DIR -> "/ab".
                    for(int j = 0; j < tokens.length ; j++){
                        if (tokens[j].trim() == null || tokens[j].trim().equals("") || tokens[j].equalsIgnoreCase("SET"))
                            continue;
                        else if (var == null || var.equals("")){
                            var = tokens[j];
                            continue;
                        }
                        else if (val == null){
                            val = tokens[j];
                            continue;
                        }
                        else{
                            val = val + tokens[j];
                        }
                    }
                    vars.put(var, val);
                }
                line = reader.readLine();
            }
            reader.close();
        } catch (FileNotFoundException ignore) {
        } catch (IOException e) {
            // Instances read before the error are kept.
            System.err.println("Failure while reading lawson.env: " + e.getMessage());
        }
    }

    /**
     * loadProductMap - load the map of configuration variables for all the instances
     * 
     * @param productName - the name of the product
     * @param instances - map to contain the key-value pairs
     * @param env - map of current environment variables
     * @param productDirectory - name of the directory that contains the instances
     */
    @SuppressWarnings("rawtypes")
    private static void loadProductMap(String productName, Map<String, Map<String, String>> instances,
                                       Map<String, String> env, File productDirectory)
    {
        if (productDirectory == null) {
            // A null directory means the product's default configuration directory.
            productDirectory = new File(getProductConfigurationDirectory(productName));
        }
        // A missing directory leaves instances unchanged.
        if (!productDirectory.exists()) {
            return;
        }

        // Each entry is an instance named after itself. Entries holding neither config file are
        // ignored.
        File[] paths = productDirectory.listFiles();
        for (File path : paths)
        {
            File envFile;

            envFile = new File(path, OsUtil.isWin() ? "config.bat" : "config.sh");
            if (envFile.exists())
            {
                try {
                    Map<String,String> cfg = new HashMap<String,String>();
                    // The map is stored before loading, so it replaces any earlier entry of this
                    // name and keeps whatever was read if loading stops early.
                    instances.put(path.getName(), cfg);

                    if (OsUtil.isWin())
                    {
                        loadWinVariables(envFile, cfg, env);
                    }
                    else 
                    {
                        loadUnixVariables(envFile, cfg, env);
                    }
                    // A readable config script wins, and install.cfg is not read.
                    continue;
                } catch (IOException e)
                {
                }
            }
            // If config.sh or config.bat does not exist or could not be read try install.cfg
            File configFile = new File(path, "install.cfg");
            // If reading the script failed, install.cfg fills a new map that replaces the partial
            // one.
            if (configFile.exists())
            {
                try {
                    Map<String,String> cfg = new HashMap<String,String>();
                    instances.put(path.getName(), cfg);
                    loadVariables(configFile, cfg);
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * expandValue - expands environmental variable references found in the passed in value
     * <br>
     * The tokens between '%'s will be placed with their corresponding values wherein values 
     * will used as follows:
     * <ul>
     * <li>env.get( uppercase(token) )
     * <li>vars.get( uppercase(token) ) if env is null or env.get(uppercase(token)) return null
     * <li>return value modified to have tokens replaced by the values found or empty strings
     * </ul>
     *  
     * @param value
     *          string with tokens marked by '%'s to be replaced
     * @param vars
     *          Map of environment variables
     * @param env
     *          Map of shell environment variables
     * 
     * @return a new string assembled by replacing the tokens marked by the '%'s with values.
     */
    public static String expandValue(String value, Map<String,String> vars, Map<String, String> env)
    {
        // A null value becomes an empty string.
        if (value == null) return "";

        int pos=-1;
        // Each pass replaces the first %KEY% pair and rescans from the start, so tokens inside a
        // substituted value are expanded too. An unpaired '%' ends the scan and stays in the
        // result.
        while ( (pos = value.indexOf("%")) >= 0 )
        {
            int end = value.indexOf('%', pos + 1);
            if (end < 0) break;

            // Keys are uppercased, so %dir% and %DIR% look up the same entry. Both maps must
            // therefore hold uppercase keys.
            String key = value.substring(pos + 1, end).toUpperCase();
            String val = null;
            if (env != null) 
            {
                val = env.get(key);
            }
            // env wins. vars is consulted only when env has no value or an empty one, and a key
            // found in neither becomes empty.
            if (val == null || "".equals(val)) 
            {
                if (vars != null)
                {
                    val = vars.get(key);
                }
            }
            if (val == null)
            {
                val = "";
            }
            String padedKey = "%" + key + "%";
            // Dropping a self reference stops the rescan from looping on it. With env LAWPATH =
            // "c:/home2;%JBOSS_HOME%;%LAWPATH%" and JBOSS_HOME = "myJboss", "%LAWPATH%" becomes
            // "c:/home2;%JBOSS_HOME%;" and then "c:/home2;myJboss;".
            if (val.contains(padedKey)) 
            {
                // if circular val = %this% + value, solve it just by remove %this%
                val = val.replaceAll(padedKey, ""); 
            }

            value = value.substring(0, pos) + val + value.substring(end + 1);
        }
        return value;
    }

    /**
     * loadVariables - loads environment variables from the file into a map
     */
    private static void
    loadVariables(File file, Map<String, String> variables) throws IOException
    {
        FileInputStream input = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));

        String name;
        String value;
        String line = reader.readLine();

        while (line != null)
        {
            // Lines shorter than three characters or starting with '#' are skipped, and values are
            // not expanded. " a = b " gives A -> "b".
            if (line.length() >= 3 && line.charAt(0) != '#')
            {
                int pos = line.indexOf('=');
                if (pos >= 0)
                {
                    name  = line.substring(0, pos).trim();
                    value = line.substring(pos+1).trim();
                    variables.put(name.toUpperCase(), value);
                }
            }
            line = reader.readLine();
        }

        input.close();
    }

    /**
     * loadWinVariables - loads environment variables from the Windows ".bat" file 
     * into a map
     * <br>
     * @param file
     *          file to read the set variable commands from 
     *          (ex: config.bat set A=foo)
     * @param variables
     *          Map used to put variables and values into 
     * @param env
     *          Map of environment variables to construct values for variables found 
     *          in the back or replaced in the file
     * 
     * @throws NullPointerException
     *          if both variables and env are null
     */
    private static void
    loadWinVariables(File file, Map<String, String> variables, Map<String, String> env) throws IOException
    {
        // With variables null, results go into env instead. env may be null only when variables is
        // not.
        if (variables == null && env == null) 
        {
            throw new NullPointerException(
                "Can not loadWinVariables when variables and env are null"                
            );
        }
        FileInputStream input = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));

        // Matches "set NAME=VALUE" in any case, with an optional leading '@'; the name must start
        // with a letter or digit. Other lines, such as rem or echo, are ignored.
        Pattern p = Pattern.compile(
                      "^(@?set\\s+)([a-z0-9]\\w*)\\s*=\\s*(.*)\\s*$", 
                      Pattern.CASE_INSENSITIVE
        );
        String line = reader.readLine();
        while (line != null)
        {
            Matcher m = p.matcher(line);
            if (m.matches())
            {
                String name  = m.group(2);
                String value = m.group(3);
                // Expanding before storing lets later lines refer to earlier ones. A name in env
                // still beats one set earlier in this file, because expandValue checks env first.
                value = expandValue(value, variables, env);

                if (variables == null)
                {
                    // Names are uppercased to match the lookups in expandValue.
                    env.put(name.toUpperCase(), value);
                }
                else
                {
                    variables.put(name.toUpperCase(), value);
                }
            }
            line = reader.readLine();
        }

        input.close();
    }

    /**
     * loadUnixVariables - loads environment variables from the Unix configuration file
     */
    private static void
    loadUnixVariables(File file, Map<String, String> variables, Map<String, String> env) throws IOException
    {
        if (variables == null && env == null) 
        {
            throw new NullPointerException(
							"Can not loadUnixVariables when variables and env are null"                
            );
        }
        FileInputStream input = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));

        // The export prefix is optional. Quotes and other shell syntax in the value are kept as
        // written, and the name keeps its case, unlike the Windows loader.
        Pattern p = Pattern.compile( "^(export\\s+)?([A-Za-z0-9]\\w*)\\s*=\\s*(.*)\\s*$");
        String line = reader.readLine();
        while (line != null)
        {
            Matcher m = p.matcher(line);
            if (m.matches())
            {
                String name  = m.group(2);
                StringBuilder sb = new StringBuilder(m.group(3));
                int mark = -1;
                // Replaces $NAME and ${NAME}, looking in variables before env. After each
                // replacement the scan restarts at the '$', so references inside the inserted
                // value are expanded too.
                for(int i=0; i<sb.length(); i++)
                {
                    char c = sb.charAt(i);
                    if(c == '$')
                    {
                        mark = i;
                    }
                    else if(mark >= 0 && mark == i - 1 && c == '{' && sb.indexOf("}", i) > i)
                    {
                        int close = sb.indexOf("}", i);
                        sb.deleteCharAt(close);
                        sb.deleteCharAt(i);
                        replaceUnixEnvVariable(sb, mark, close - 1, variables, env);
                        i = mark - 1;
                        mark = -1;
                    }
                    else if(
                             mark >= 0
                             && !Character.isLetterOrDigit(c)
                             && c != '_'
                    )
                    {
                        replaceUnixEnvVariable(sb, mark, i, variables, env);
                        // Any "$<name of this line>" left in the buffer is removed so a self
                        // reference cannot expand again. With env PATH = "/a:$PATH",
                        // "PATH=$PATH:/x" becomes "/a::/x".
                        String padedKey = "$" + name;
                        // if circular, solve it just by remove it
                        while (sb.toString().contains(padedKey)) 
                        {
                            sb = sb.replace(
                                              sb.indexOf(padedKey),
                                              sb.indexOf(padedKey) + padedKey.length(), 
                                              ""
                            );
                        }
                        i = mark - 1;
                        mark = -1;
                    }
                }
                // A reference that runs to the end of the value is replaced here.
                if (mark >= 0)
                {
                    replaceUnixEnvVariable(sb, mark, sb.length(), variables, env);
                }
                // With variables null, results go into env.
                if (variables == null)
                {
                    env.put(name, sb.toString());
                }
                else
                {
                    variables.put(name, sb.toString());
                }
            }
            line = reader.readLine();
        }

        input.close();
    }
	
    /**
     * replaceUnixEnvVariable
     * <br>
     * @param sb
     *          string buffer holding string to be transformed
     * @param start
     *          position of the '$' sign
     * @param end
     *          position of the char following the token 
     *          i.e. = or \n
     * @param variables
     *          map of variables to look in for replacement value
     * @param env
     *          map of environment variables to look in for replacement value
     * 
     */
    private static void
    replaceUnixEnvVariable(
        StringBuilder sb, 
        int start, 
        int end, 
        Map<String, String> variables, 
        Map<String, String> env) 
    {
        if (sb == null) return;
        // start is the '$' and end is exclusive. For "x$AB/y" with start 1 and end 4, "AB" is
        // looked up and "$AB" is replaced by its value.
        String tag = sb.substring(start + 1, end);
        String tagValue = null;

        // variables win over env, the reverse of expandValue. An unknown name becomes empty.
        if (variables != null)
	{
	    tagValue = variables.get(tag);
	}

        if (tagValue == null && env != null)
	{
	    tagValue = env.get(tag);
	}
	
        if (tagValue == null) 
	{
	    tagValue = "";
	}

        sb.replace(start, end, tagValue);
    }

    /**
     * main
     */
    public static void main(String[] args) throws IOException
    {
        Map<String, String> vars = new HashMap<String,String>();
        Map<String, String> env = new HashMap<String,String>();

        // LAWPATH refers to itself, which expandValue resolves by dropping the self reference.
        env.put("LAWPATH", "c:/home2;%JBOSS_HOME%;%LAWPATH%");
        env.put("JBOSS_HOME", "myJboss");

        // config.bat is read from the current working directory.
        loadWinVariables(new File("config.bat"), vars, env);

        System.out.println(vars);
        System.out.println(env);
    }

    /**
     * tokensInString - collect list of tokens in a string marked with %..%
     * This could be vastly improved to use regex.
     * 
     * @param s
     *          string to extract tokens from    
     * 
     * @return set of tokens
     */
    private static Set<String>
    tokensInString(String s) {
        Set<String> tokens = new HashSet<String>();

        // Pairs '%' from left to right, resuming after each closing '%'. "%A%B%" yields only A,
        // and "x%A%y%B%" yields A and B; an unpaired '%' is ignored and names keep their case.
        int pos = s.indexOf('%');
        while (pos >= 0) {
            int end = s.indexOf('%', pos + 1);
            if (end < 0) break;
            tokens.add(s.substring(pos+1, end));
            pos = end + 1;
        }

        return tokens;
    }

    /**
     * mjhExpandValue - expands environment variables found in the passed in value
     * <br>
     * The tokens between '%'s will be placed with their corresponding values
     * @param value
     *          string to be expanded with tokens marked with '%'s
     * @param vars
     *          map holds the environment variables
     * @param env
     *          map that holds the shell variables
     * 
     * @return String with the tokens replaced with values. If a token is not found it is removed.
     */
    public static String mjhExpandValue(String value, Map<String,String> vars, Map<String,String> env) {
        // value must be non-null. A value without '%' is returned as is, and neither map is read.
        if ( value.contains("%")) {
            Map<String, String> symtab = new HashMap<String,String>();
            // first pass the env variables, 
            if (env != null) {
                // Every env entry is resolved first, against raw env values only, and stored in
                // symtab.
                for (Map.Entry<String,String> e : env.entrySet() ) {
                    String v = e.getValue();
                    boolean resolved = false;
                    // The loop ends only when no %..% pair remains. Tokens brought in by a
                    // substituted value are resolved on the next pass.
                    while (!resolved) {
                        Set<String> tokens = tokensInString(v); 
                        if (tokens.isEmpty()) {
                            symtab.put(e.getKey(), v);    
                            resolved = true;
                        }
                        else {
                            for (String t : tokens) {
                                String ref = "%" + t + "%";
                                // Every token looked up prints a line to standard output.
                                System.out.println("looking for "+t);
                                String r = env.get(t);
                                if (r != null) {
                                    // quoteReplacement keeps '$' and '\' in values literal. The
                                    // replaceAll that follows drops the token when no value was
                                    // found.
                                    v = v.replaceAll(ref, Matcher.quoteReplacement(r));
                                }
                                v = v.replaceAll(ref, "");
                            }
                        }
                    }
                }
            }

            // then pass the vars files
            if (vars != null) {
                // vars entries look in vars first and then in the resolved env values. A vars
                // entry with the same name overwrites the env result in symtab.
                for (Map.Entry<String,String> e : vars.entrySet() ) {
                    String v = e.getValue();
                    boolean resolved = false;
                    while (!resolved) {
                        Set<String> tokens = tokensInString(v); 
                        if (tokens.isEmpty()) {
                            symtab.put(e.getKey(), v);
                            resolved = true;
                        }
                        else {
                            for (String t : tokens) {
                                String ref = "%" + t + "%";
                                String r = vars.get(t);
                                if (r == null) r = symtab.get(t);
                                if (r != null) {
                                    v = v.replaceAll(ref, Matcher.quoteReplacement(r));
                                }
                                v = v.replaceAll(ref, "");
                            }
                        }
                    }
                }
            }
           
            // finall loop on the value for any primary properies in the symbol table
            { // use scope to prevent accidental usage. should make method with this? 
                String v = value;
                boolean resolved = false;
                while (!resolved) {
                    Set<String> tokens = tokensInString(v); 
                    if (tokens.isEmpty()) {
                        resolved = true;
                    }
                    else {
                        for (String t : tokens) {
                            String ref = "%" + t + "%";
                            // The value itself is resolved only from symtab, and lookups are
                            // case-sensitive, unlike expandValue.
                            String r = symtab.get(t);
                            if (r != null) {
                                v = v.replaceAll(ref, Matcher.quoteReplacement(r));
                            }
                            v = v.replaceAll(ref, "");
                        }
                    }
                }
                return v;
            }
        }
        else {
            return value;
        }
    }
}
