/*
 * Runs Ruby scripts with ruby as the base command and decides whether the installed Ruby meets a
 * version requirement. The check reuses a cached decision when one exists. Otherwise it runs ruby
 * -v, pulls the version from the first output line and compares it with the request. It throws
 * when that version is too old and otherwise records the result.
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
 * Class that can invoke Ruby scripts.
 */
public class RubyImpl extends AbstractInterpreter implements Interpreter {

    protected RubyImpl() {
        init();
    }

    protected RubyImpl(String cmd) {
        super(cmd);
        init();
    }

    private void init() {
        baseCommand = new ArrayList<String>(Arrays.asList("ruby"));
        syslog.log(Level.FINEST, "Base command {0}", TextUtil.join(" ", baseCommand));
    }

    @Override
    public boolean checkVersion(String match) throws UnimplementedInterpreterFeatureException {

        // A null or empty request falls back to the minimum version defined for the RUBY type.
        if (match == null || match.length() == 0) {
            match = InterpreterType.RUBY.getMinVersion();
        }

        try {
            return InterpreterAvailable.SINGLETON.isKnown(InterpreterType.RUBY, match);
        }
        catch (UnknownInterpreterVersionException e) {
            /*
             * Check that the Ruby version is at least the requested one.
             */
            String REQUIRED_RUBY = "The installer requires Ruby " + match + " or newer.";
            String vjr = "";
            try {
                // If the launch fails, the wait is interrupted or the line has no p after the
                // version, vjr stays empty, and the comparison below still runs.
                Process process = Runtime.getRuntime().exec("ruby -v");
                process.waitFor();

                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String line = reader.readLine();

                process.destroy();

                if (line != null) {
                    // Example: a first line of "ruby 2.7.1p83 (...)" yields the text between the
                    // first space and the first p at least two characters later, trimmed to 2.7.1.
                    vjr = line.substring(line.indexOf(' '), line.indexOf('p', line.indexOf(' ') + 2)).trim();
                }
            }
            catch (InterruptedException Ignore) {
            }
            catch (IOException Ignore) {
            }
            catch (IndexOutOfBoundsException Ignore) {
            }

            // A positive comparison result is what counts as too old here.
            boolean tooOld = TextUtil.compareVersions(vjr, match) > 0;

            if (tooOld) {
                String error = String.format("Error: Ruby " + vjr + " is configured.  " + REQUIRED_RUBY);
                throw new UnimplementedInterpreterFeatureException(error);
            }
            /*
             * Remember the decision.
             */
            return InterpreterAvailable.SINGLETON.remember(InterpreterType.RUBY, match, tooOld);
        }
    }

}
