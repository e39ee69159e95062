package com.lorrovia.install.scripting;

import com.lorrovia.delivery.jna.JNAUtil;
import com.lorrovia.delivery.jna.UnixPermsUtil;
import com.lorrovia.delivery.util.TextUtil;
import com.lorrovia.delivery.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class NativeUnixImpl extends NativeImpl implements Interpreter
{
    protected NativeUnixImpl()
    {
        super();
        baseCommand = new ArrayList<String>();
        syslog.log(Level.FINEST, "Base command {0}", TextUtil.join(" ", baseCommand));
    }

    protected NativeUnixImpl(String cmd)
    {
        super(cmd);
        baseCommand = new ArrayList<String>();
        syslog.log(Level.FINEST, "Base command {0}", TextUtil.join(" ", baseCommand));
    }

    @Override
    public boolean isPrivileged(String level)
    {
        if (level.equalsIgnoreCase("low")) {
            return true;
        }
        
        // Check using JNA
        if (JNAUtil.haveJNA()) {
            boolean result = UnixPermsUtil.geteuid() == 0;
            syslog.log(Level.FINEST, "Is {0} using JNA", (result ? "root" : "not root"));
            return result;
        }

        // Check using id
        try {
        	Interpreter interp = NewInterpreter.create(InterpreterType.NATIVE);
            List<String> scriptOutput = new ArrayList<String>();

            long rc = interp.runCommand(Arrays.asList("id", "-u"), null, null, scriptOutput, Util.convertISeries(true));
            if (rc == 0) {
                boolean result = false;
                for (String line: scriptOutput) {
                    line = line.trim();

                    syslog.log(Level.FINEST, "id: {0}", line);
                    if ("0".equals(line) || line.contains("uid=0")) {
                        result = true;
                        syslog.log(Level.FINEST, "Is {0} using ID", (result ? "root" : "not root"));
                    }
                }
                return result;
            }
        } catch (IOException ioe) {
        } catch (InterruptedException ie) {
        } catch (UnimplementedInterpreterException uie) {
        }


        // Try checking /etc/passwd directly
	boolean result = new File("/etc/passwd").canWrite();
        syslog.log(Level.FINEST, "Is {0} using writable /etc/passwd", (result ? "root" : "not root"));
        return result;
    }

    @Override
    public String privilegeDescription(String level)
    {
    	if (!level.equalsIgnoreCase("medium") && !level.equalsIgnoreCase("high")){
    		return "none";
    	}
        return "root";
    }

    @Override
    public long runCommand(List<String> args, Map<String, String> env, String runas, List<String> log, boolean convert) throws IOException, InterruptedException
    {
        syslog.entering(NativeUnixImpl.class.getName(), "runCommand",
                    new Object[] {"(String arguments)", TextUtil.join(" ", args), runas, (convert ? "Convert" : "No conversion")});

        // The command itself, when the caller gives it, is not one of its arguments
        int n = baseCommand.size();
        if (args.size() > n && args.subList(0, n).equals(baseCommand) && args.get(n).equals(scriptPath)) {
            args = args.subList(n + 1, args.size());
        }
	if (baseCommand.isEmpty()) {
            return super.runCommand(args, env, runas, log, convert);
        } else {
            // Join the arguments into a single quoted string and rerun
            return super.runCommand(Arrays.asList(ScriptUtil.quote(args)), env, runas, log, convert);
        }
    }

    @Override
    public boolean runScript(List<String> args, Map<String, String> env, String runas, InstallLogger logger, boolean convert, boolean fDebug) throws IOException, UnimplementedInterpreterFeatureException, InterruptedException
    {
        syslog.entering(NativeUnixImpl.class.getName(), "runScript",
                new Object[] {"(String arguments)", TextUtil.join(" ", args), runas, (convert ? "Convert" : "No conversion")});

        // The script is not one of its own arguments
        if (!args.isEmpty() && args.get(0).equals(scriptPath)) {
            args = args.subList(1, args.size());
        }
        if (baseCommand.isEmpty() || args.isEmpty()) {
            return super.runScript(args, env, runas, logger, convert, fDebug);
        }
        // Join the arguments into a single quoted string and rerun
        String c = ScriptUtil.quote(args);
        return super.runScript(Arrays.asList(c), env, runas, logger, convert, fDebug);
    }

    @Override
    public void start() throws IOException
    {
        // No need to start a server if using JNA routines 
        if (JNAUtil.haveJNA()) {
            syslog.finest("Using JNA for UNIX perms; not starting server processs");
            return;
        }
        if (scriptEngine != null) {
            return;
        }
        syslog.finest("Using server process for UNIX perms");

        log = new ArrayList<String>();

        final String name = "setunixperms.sh";
        InputStream s = AbstractInterpreter.class.getClassLoader().getResourceAsStream("com/lorrovia/install/scripting/"+name);
        BufferedReader reader = new BufferedReader(new InputStreamReader(s));
        StringBuilder script = new StringBuilder();
        String line;
        while((line=reader.readLine()) != null) {
            script.append(line).append("\n");
        }

        reader.close();
        s.close();

        // Set up shell; the script is its argument, since sh may read ahead on
        // its standard input past the script into the requests
        scriptCommand = new ProcessBuilder("sh", "-c", script.toString());

        logCommand(scriptCommand);
        scriptEngine = scriptCommand.start();

        out = new OutputStreamWriter(scriptEngine.getOutputStream());
        captureStdOut = new CaptureOutput(scriptEngine.getInputStream());
        captureStdOut.start();
        captureStdErr = new CaptureOutput(scriptEngine.getErrorStream());
        captureStdErr.start();

        files = 0;
    }

    @Override
    public void finish() throws UnimplementedInterpreterFeatureException
    {
        // No need to finish a server if using JNA routines 
        if (JNAUtil.haveJNA()) {
            return;
        }

        super.finish();
    }

    /**
     * Set permissions of a file.
     * @param filePath  Path to file
     * @param mode      Mode to set
     * @param owner     Owner to set
     * @param group     Group to set
     * @throws java.io.IOException
     * @throws com.lorrovia.install.scripting.InterpreterException
     */
    @Override
    public void setPerms(String filePath, String mode, String owner, String group) throws IOException, InterpreterException
    {
        if (JNAUtil.haveJNA()) {
            try {
                UnixPermsUtil.chown(filePath, owner, group);
                UnixPermsUtil.chmod(filePath, Integer.parseInt(mode.replace(",", ""), 8));
            } catch (IOException e) {
                addError("Setperms failure: " + filePath + " : " + e.getMessage());
            }
        } else {
            super.setPerms(filePath, mode, owner, group);
        }
    }

    /**
     * Set the file to be secure, usually meaning it is 700.
     * @param filePath  Path to file
     * @throws IOException
     * @throws InterpreterException
     */
    @Override
    public void setSecure(String filePath) throws IOException, InterpreterException
    {
        if (JNAUtil.haveJNA()) {
            setPerms(filePath, "700", "lawson", "lawson");
        } else {
            super.setSecure(filePath);
        }
    }
}
