/*
 * Runs Perl in child processes. The version and root checks use one-shot commands. start and
 * runStream launch a perl that evaluates one line read from stdin; that line is a loader that
 * collects every following line up to one beginning with END and evaluates it as the program.
 * start feeds a bundled permission script chosen by platform, while runStream feeds the caller's
 * reader and collects output into the caller's list. Both keep the process, its stdin writer and
 * two capture threads in inherited fields.
 */
package com.lorrovia.install.scripting;

import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.TextUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that can invoke Perl scripts.
 *
 */
public class PerlImpl extends AbstractInterpreter implements Interpreter {

    PerlImpl() {
        init();
    }

    PerlImpl(String cmd) {
        super(cmd);
        init();
    }

    /**
     * Makes perl the first word of every command built here; callers copy this list before adding
     * arguments, so it stays unchanged.
     */
    private void init() {
        baseCommand = new ArrayList<String>(Arrays.asList("perl"));
        syslog.log(Level.FINEST, "Base command {0}", TextUtil.join(" ", baseCommand));
    }

    @Override
    public boolean isPrivileged(String level) throws InterpreterException {
        syslog.entering(PerlImpl.class.getName(), "isPrivileged", level);
        // A low level is granted without running anything, on any OS.
        if (level.equalsIgnoreCase("low")) {
            return true;
        }
        if (OsUtil.isUnix()) {
            // Use $<, the real user-id; the script exits 0 only for root.
            long rc = 1;
            // rc starts at 1, so if perl cannot be launched or the wait is interrupted the user
            // counts as not privileged.
            try {
                List<String> scriptOutput = new ArrayList<String>();
                List<String> command = new ArrayList<String>(baseCommand);
                command.add("-e");
                command.add("exit $< != 0;");
                rc = runCommand(command, null, null, scriptOutput, false);
            } catch (IOException e) {
                // Silently return non-privileged.
            } catch (InterruptedException e) {
                // Silently return non-privileged.
            }

            return rc == 0;
        }

        // Non-Unix platforms defer to the inherited check.
        return super.isPrivileged(level);
    }

    @SuppressWarnings("boxing")
    @Override
    public boolean checkVersion(String match) throws UnimplementedInterpreterFeatureException {
        syslog.entering(PerlImpl.class.getName(), "checkVersion", match);

        // A null or empty request falls back to the minimum version defined for the PERL type.
        if (match == null || match.length() == 0) {
            match = InterpreterType.PERL.getMinVersion();
        }

        // A cached decision for this version is reused; perl is run only when none is known.
        try {
            return InterpreterAvailable.SINGLETON.isKnown(InterpreterType.PERL, match);
        }
        catch (UnknownInterpreterVersionException unknownVersion) {
            /*
             * Check that the Perl version is at least the requested one.
             */
            String REQUIRED_PERL = "The installer requires Perl " + match + " or newer.";
            try {
                List<String> scriptOutput = new ArrayList<String>();
                List<String> command = new ArrayList<String>();
                command.add("-e");
                // require with a version makes perl die when it is older, so exit status 0 means
                // the requirement holds; for example require 5.010 exits 0 on any newer perl.
                command.add("require " + match);

                // scriptPath is cleared just for this call and put back in finally, even when
                // runCommand throws.
                String originalScript = scriptPath;
                try {
                    scriptPath = null;
                    if (runCommand(command, null, null, scriptOutput, true) == 0) {
                        return InterpreterAvailable.SINGLETON.remember(InterpreterType.PERL, match, false);
                    }
                }
                catch (InterruptedException ignore) {
                }
                finally {
                    scriptPath = originalScript;
                }

                // Anything in the log field is echoed to stderr and the check is recorded with
                // true, the same flag used below when the requirement is not met.
                if (!log.isEmpty()) {
                    for (String s : log) {
                        System.err.format("%s\n", s);
                    }
                    return InterpreterAvailable.SINGLETON.remember(InterpreterType.PERL, match, true);
                }

                // Perl's failure text contains a phrase such as "this is only v5.8.8,"; the group
                // captures v5.8.8 so the error names the installed version.
                Pattern p = Pattern.compile("only (v[0-9.]+),");
                for (String v : scriptOutput) {
                    Matcher m = p.matcher(v);
                    if (m.find()) {
                        String error = String.format("Error: Perl %s is configured.  %s", m.group(1), REQUIRED_PERL);
                        throw new UnimplementedInterpreterFeatureException(error);
                    }
                }
                
                // A failure with no recognizable version line only warns, then records the check
                // with true.
                System.err.println(REQUIRED_PERL);
            }
            catch (IOException e) {
                // An IOException here means perl could not be started at all.
                String error = String.format("Error: Perl was not found on the PATH.  %s\n", REQUIRED_PERL);
                throw new UnimplementedInterpreterFeatureException(error);
            }
            return InterpreterAvailable.SINGLETON.remember(InterpreterType.PERL, match, true);
        }
    }

    @Override
    public void start() throws IOException {
        syslog.entering(PerlImpl.class.getName(), "start");

        // Calling start again while a process is held does nothing.
        if (scriptEngine != null)
            return;

        log = new ArrayList<String>();

        List<String> command = new ArrayList<String>(baseCommand);
        command.add("-e");
        // Perl reads and evaluates a single stdin line; the loader written next is that line.
        command.add("eval <>; die $@ if $@");
        ProcessBuilder pb = new ProcessBuilder(command);
        if (OsUtil.isISeries()) {
            pb.environment().put("QIBM_PASE_DESCRIPTOR_STDIO", "B");
        }
        logCommand(pb);

        scriptEngine = pb.start();

        out = new OutputStreamWriter(scriptEngine.getOutputStream());
        // The loader appends lines to $p until one starting with END, then evaluates the whole
        // block and rethrows any error; a script line that itself begins with END would end the
        // program early.
        out.write("while (<>) {last if /^END/; $p .= $_;} eval $p; die $@ if $@\n");

        captureStdOut = new CaptureOutput(scriptEngine.getInputStream());
        captureStdOut.start();
        captureStdErr = new CaptureOutput(scriptEngine.getErrorStream());
        captureStdErr.start();

        // Write out the permission script for this platform.
        String name;
        // Windows picks the legacy permission script on 32-bit systems; all other platforms get
        // the Unix one.
        if (OsUtil.isWin()) {
            if (OsUtil.getOSbits() == 32) {
                name = "setntperms-legacy.pl";
            }
            else {
                name = "setntperms.pl";
            }
        }
        else {
            name = "setunixperms.pl";
        }

        // The script is read from the classpath, and a missing resource becomes an IOException
        // after the perl process has already been started.
        InputStream stream = AbstractInterpreter.class.getClassLoader().getResourceAsStream("com/lorrovia/install/scripting/" + name);
        /*
         * Stream could be null.
         */
        if (stream == null) {
            throw new IOException("Could not find resource com/lorrovia/install/scripting/" + name);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        for (String line; (line = reader.readLine()) != null;) {
            out.write(line);
            out.write("\n");
        }
        reader.close();
        stream.close();
        // END closes the body, and flush pushes the buffered text to perl; before this, nothing
        // written may have reached the child.
        out.write("END\n");
        out.flush();
        files = 0;
    }

    /**
     * Run a script as an input stream.
     *
     * @param reader where the data comes from
     * @param param optional argument passed to the script
     * @param env environment for the process (replaces the inherited one if not empty)
     * @param log receives the script output
     * @throws IOException program execution error
     */
    @Override
    public void runStream(BufferedReader reader, String param, Map<String, String> env, List<String> log) throws IOException {
        syslog.entering(PerlImpl.class.getName(), "runStream", param);

        List<String> command = new ArrayList<String>(baseCommand);
        command.add("-e");
        command.add("eval <>; die $@ if $@");
        if (param != null) {
            command.add("-");
            command.add(param);
        }
        ProcessBuilder pb = new ProcessBuilder(command);
        // A null or empty map keeps the inherited environment; otherwise the map replaces it
        // entirely.
        if (env != null && !env.isEmpty()) {
            Map<String, String> environment = pb.environment();
            environment.clear();
            environment.putAll(env);
        }
        logCommand(pb);

        // Unlike start, there is no early return: each call starts a new process and overwrites
        // the one held.
        scriptEngine = pb.start();

        out = new OutputStreamWriter(scriptEngine.getOutputStream());
        out.write("while (<>) {last if /^END/; $p .= $_;} eval $p; die $@ if $@\n");

        // Both stdout and stderr append to the caller's list.
        captureStdOut = new CaptureOutput(log, scriptEngine.getInputStream(), false);
        captureStdOut.start();
        captureStdErr = new CaptureOutput(log, scriptEngine.getErrorStream(), false);
        captureStdErr.start();

        // The caller's reader is read to the end and closed here.
        for (String line; (line = reader.readLine()) != null;) {
            out.write(line);
            out.write("\n");
        }
        reader.close();
        out.write("END\n");
        out.flush();
        files = 0;
    }
}
