/*
 * Command-line tool that dumps environment information to standard output or to the file named by
 * -p. It can print the variables of installed instances as loaded by Config for the product
 * "Environment", the process environment sorted by name, and the Java system properties. main
 * parses the switches and opens the log file into the shared static stream before any printing. It
 * then calls the print methods the switches select and closes the stream at the end. Every line
 * goes through out, which writes to that stream when one was opened and to standard output
 * otherwise.
 */
package com.lorrovia.install;

import com.lorrovia.delivery.util.Util;
import com.lorrovia.install.scripting.UnimplementedInterpreterException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class PrintEnv {

    /**
     * Shared log stream set by main from openLog; it stays null when -p is absent or the file
     * could not be opened, which sends all output to standard output.
     */
    private static PrintStream out = null;

    /**
     * Prints instance variables only when instance is non-null, then always prints the process
     * environment. An empty instance prints every instance, a name prints only entries whose key
     * matches it ignoring case, and null skips the instance section.
     */
    public static void printLawsonEnvVars(String instance, boolean print_to_file) {

        Map<String, Map<String, String>> law = new HashMap<String, Map<String, String>>();
        String product = "Environment";
        String instancename = instance != null ? instance : null;

        try {

            // Fills law, keyed by instance name, with each instance's name/value map; any of the
            // three failures prints the name and message to standard error and returns before
            // anything is printed.
            Config.getProductInstancesMap(product, law, null, null, Util.getEnv(), null, null);
        } catch (UnimplementedInterpreterException e) {
            System.err.print(instancename + e.getMessage());
            return;
        } catch (IOException e) {
            System.err.print(instancename + e.getMessage());
            return;
        } catch (InterruptedException e) {
            System.err.print(instancename + e.getMessage());
            return;
        }

        // A name that is not a key of the map stops here with an error; the empty string passed
        // for -a skips this check.
        if (instancename != null && !instancename.equals("") && !law.containsKey(instancename)) {
            System.err.print(instancename + " instance does not exist ");
            return;
        }

        if (instance != null) {
            out("");
            out("***************************************");
            out("***** PRINTING LAWSON ENVIRONMENT *****");
            out("***************************************");

            for (java.util.Map.Entry<String, Map<String, String>> l : law.entrySet()) {
                if (instance.equals("") || instancename.equalsIgnoreCase(l.getKey())) {
                    out("");
                    out("Environment = " + l.getKey());
                    Config.getProductInstanceEnvValue(law, l.getKey(), "var");
                    for (java.util.Map.Entry<String, String> e : l.getValue().entrySet()) {
                        out("  " + e.getKey() + " = " + e.getValue());
                    }

                }
            }
        }

        // A fresh ProcessBuilder's environment reflects this process's environment; copying its
        // keys into a TreeSet makes them print in sorted order.
        ProcessBuilder pb = new ProcessBuilder();
        Map<String, String> envs = pb.environment();
        Set<String> keys = new TreeSet<String>(envs.keySet());

        out("");
        out("***************************************");
        out("***** PROCESSBUILDER ENVIRONMENT ******");
        out("***************************************");
        out("");

        for (Iterator<String> i = keys.iterator(); i.hasNext();) {
            String key = i.next();
            out(" " + key + " = " + envs.get(key));
        }
    }

    public static void printJavaProperties() {
        out("");
        out("***************************************");
        out("*** PRINTING JAVA SYSTEM PROPERTIES ***");
        out("***************************************");
        out("");

        Properties sysProps = System.getProperties();

        // propertyNames also yields keys from any default properties, and each is looked up by
        // name.
        for (Enumeration<?> keys = sysProps.propertyNames(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            out(" " + key + " = " + ((String) (String) sysProps.get(key)));
        }
    }

    /** function defineCommandLine
     *
     * Create a options object containing valid command line switch.
     *
     * @return A options object.
     */
    private static Options defineCommandLine() {
        Options options = new Options();

        options.addOption(new Option("a", "all", false,
                "display all environment variables of all installed instances"));
        options.addOption(new Option("e", "instance", true,
                "display the environment variables of the specific instance"));
        options.addOption(new Option("j", "java", false,
                "display java system variables"));
        options.addOption(new Option("p", "file", true,
                "output to a log file"));
        options.addOption(new Option("?", "help", false,
                "help, prints this usage"));
        return options;
    }

    private static void usage(String msg, Options options, int exitCode) {
        if ((null != msg) && (0 < msg.length())) {
            System.err.println(msg);
        }

        String helpMsg = Util.getJarAndClassName() + " [-aj?] [-p <filename>] [-e <instance name>] ";
        HelpFormatter help = new HelpFormatter();

        help.printHelp(160, helpMsg, "Java Installer Print Environment", options, "");
        System.exit(exitCode);
    }

    /**
     * Routes one line to the log stream when it is set, otherwise to standard output.
     */
    private static void out(String line) {
        if (out == null) {
            System.out.println(line);
        } else {
            PrintStream p = null;
            p = new PrintStream(out);
            p.println(line);
        }
    }

    /**
     * Returns null when the file cannot be created, after reporting the error, so main leaves
     * output on standard output.
     */
    private static PrintStream openLog(String fileName) {
        PrintStream p = null;
        try {
            FileOutputStream outStream = new FileOutputStream(fileName);
            p = new PrintStream(outStream);

        } catch (Exception e) {
            System.err.println("Error opening file" + e.getMessage());
        }
        return p;
    }

    private static void closeLog(PrintStream p) {
        if (p != null) {
            p.close();
        }
    }

    public static void main(String args[]) {
		Options options = defineCommandLine();
		CommandLineParser parser = new PosixParser();
		CommandLine cmd = null;

		try {
			cmd = parser.parse(options, args);
		} catch (ParseException e) {
			usage(e.getMessage(), options, 1);
		}

		if (cmd.hasOption("help")) {
			usage("", options, 0);
		}

        // Positional arguments are rejected; only switches and their values are accepted.
        if ( cmd.getArgs().length > 0 ) {
            usage("Arguments are not allowed", options, 1);
        }

		if (cmd.hasOption("file")) {
            out = openLog(cmd.getOptionValue("file"));
		}

        // Instance variables print for -e, for -a, or when no arguments at all were given. -a wins
        // over -e and passes the empty string, while the no-argument case passes null, so only the
        // process environment prints. For example, running with just -j gives args.length 1 and
        // neither switch, so this block is skipped and only Java properties print.
        if (cmd.hasOption("instance") || cmd.hasOption("all") || args.length < 1) {
            String instance = cmd.hasOption("all") ? "" : cmd.getOptionValue("instance");
            printLawsonEnvVars(instance, cmd.hasOption("file"));
        }

        if (cmd.hasOption("java")) {
            printJavaProperties();
        }

        // The completion message naming the log file is printed only when that file was actually
        // opened.
        if ( out != null ) {
            closeLog(out);

            System.out.println("Done! See dump file at "+ new File(cmd.getOptionValue("file")).getAbsolutePath());
        }
    }
}
