package com.lorrovia.install.scripting;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.TextUtil;
import com.lorrovia.delivery.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * A utility class that allows scripts to be pushed through the Interpreter classes.
 *
 */
public class ScriptHarness {

    /**
     * Define the command line options supported by the harness.
     *
     * @return the option specification
     */
    private static Options defineCommandLine() {
        // Long names are what main tests with hasOption.
        Options options = new Options();
        options.addOption(new Option("c", "command", false, "run the command directly instad of loading a file"));
        options.addOption(new Option("d", "debug", false, "set up the script for debugging"));
        options.addOption(new Option("e", "envfile", true, "file containing environment specification"));
        options.addOption(new Option("t", "type", true, "interpreter type (from " + InterpreterType.valuesAsString() + ")"));
        options.addOption(new Option("u", "user", true, "user to run this script"));
        options.addOption(new Option("v", "version", true, "required script version"));
        options.addOption(new Option("z", "clear", false, "clear the environment before parsing env file"));
        options.addOption(new Option("?", "help", false, "help message"));

        return options;
    }

    /**
     * Print usage information and exit.  Usage information may be preceded by
     * a specific (error) message by supplying a non-null <code>message</code>.
     *
     * @param message an informative (error) message (may be null)
     * @param options allowed command line arguments
     * @param exitCode exit code
     */
    public static void usage(String message, Options options, int exitCode) {
        // A null or empty message prints only the help text.
        if (message != null && !"".equals(message)) {
            System.out.println(message);
        }
        HelpFormatter help = new HelpFormatter();
        help.printHelp(
            160,           // width
            Util.getJarAndClassName() + " [-cdz?] [-t type] [-u runas] [-e envfile] script [script args...]",
            "Script Harness",
            options,
            ""
        );
        // Never returns. Callers in catch blocks rely on this, since they would otherwise continue
        // with null values.
        System.exit(exitCode);
    }

    private static void parseEnvFile(Map<String, String> spec, String file) throws IOException {
        // Every key and value is cast to String, so a non-String entry throws ClassCastException.
        Answers answers = new Answers(file, false);
        answers.load();
        for (Map.Entry<Object, Object> entry : answers.getProperties().entrySet()) {
            spec.put((String) entry.getKey(), (String) entry.getValue());
        }
    }

    /**
     * Parse the argument flags and, if appropriate run the named script using the reqired interpreter.
     * The standard output and standard error of the newly-running processes are copied to the standard output.
     *
     * @param args flags and arguments passed from the command line
     * @throws InterpreterException if the command cannot be run
     */
    public static void main(String[] args) throws InterpreterException {
        InterpreterType type = null;
        String runas = null;

        // Parse the command line arguments.

        Options options = defineCommandLine();
        CommandLineParser parser = new PosixParser();

        CommandLine cmd = null;
        try {
            cmd = parser.parse(options, args);
        }
        catch (ParseException e) {
            usage(e.getMessage(), options, 1);
        }
        // cmd is non-null here because a parse error already exited.
        if (cmd.hasOption("help")) {
            usage("", options, 0);
        }
        // The first positional argument is the script path, and the rest become script arguments.
        // Exit codes are 0 for help, 1 for parse or env-file errors, 2 for a bad type, 3 for
        // missing arguments, and 4 for -c without a type or an unimplemented interpreter.
        if (cmd.getArgs().length < 1) {
            usage("Insufficient arguments", options, 3);
        }

        Map<String, String> envSpec = new HashMap<String, String>();
        if (cmd.hasOption("envfile")) {
            try {
                parseEnvFile(envSpec, cmd.getOptionValue("envfile"));
            }
            catch (Throwable t) {
                usage(t.getMessage(), options, 1);
            }
        }

        if (cmd.hasOption("type")) {
            try {
                String tname = cmd.getOptionValue("type");
                // The name is trimmed and upper-cased, so " perl" matches PERL. An unknown name
                // throws and is reported by the catch with code 2.
                type = InterpreterType.valueOf(tname.trim().toUpperCase());
                if (type == null) {
                    usage("Bad interpreter type: " + tname, options, 2);
                }
            }
            catch (Throwable t) {
                usage(t.getMessage(), options, 2);
            }
        }

        runas = cmd.getOptionValue("user");

        boolean runCommand = false;
        if (cmd.hasOption("command")) {
            runCommand = true;
            if (type == null) {
                usage("-c requires an interpreter type.", options, 4);
            }
        }
        final List<String> scriptArgs = Arrays.asList(Arrays.copyOfRange(cmd.getArgs(), 1, cmd.getArgs().length));
        String path = cmd.getArgs()[0];

        // The inherited environment is used unless -z is given, and env-file entries then override
        // it.
        Map<String, String> environment = new HashMap<String, String>();
        if (!cmd.hasOption("clear")) {
            environment.putAll(Util.getEnv());
        }
        environment.putAll(envSpec);

        // Initialize the interpreter using the interpreter factory.

        try {
            Interpreter interpreter = null;
            boolean status = true;

            // Check the interpreter version, then run the script or command.

            String version = cmd.hasOption("version") ? cmd.getOptionValue("version") : "";

            if (runCommand) {
                // In -c mode the interpreter comes from the type alone. All positional arguments,
                // including the first, go to runCommand.
                interpreter = NewInterpreter.create(type);

                // checkVersion returning true means the interpreter is unusable, so it prints BAD.
                System.out.println("Interpreter Version: " + (interpreter.checkVersion(version) ? "BAD" : "GOOD"));

                List<String> log = new ArrayList<String>();

                // A non-zero exit code makes status true, which means failure.
                status = interpreter.runCommand(cmd.getArgList(), environment, runas, log, OsUtil.isISeries()) != 0;

                System.out.println(TextUtil.join("\n", log));
            }
            else {
                // type may be null here, and then the interpreter is inferred from the path
                // suffix.
                interpreter = NewInterpreter.create(type, path);

                System.out.println("Interpreter Version: " + (interpreter.checkVersion(version) ? "BAD" : "GOOD"));

                status = interpreter.runScript(
                    scriptArgs,
                    environment,
                    runas,
                    new DummyInstaller(),
                    Util.convertISeries(true),
                    cmd.hasOption("debug")
                );
            }

            System.out.println("-- TERMINATED --");
            System.out.println("Exit Status: " + (status ? "BAD" : "GOOD"));

            /*
             * A return from main does not mean that all threads have exited.
             */
            System.exit(status ? 1 : 0);

        }
        catch (UnimplementedInterpreterException e) {
            // Unknown types and unsupported OS combinations exit with code 4.
            usage(e.getMessage(), options, 4);
        }
        catch (IOException e) {
            // These paths print the message and return without calling System.exit.
            System.out.println(e.getMessage());
        }
        catch (InterruptedException e) {
            System.out.println(e.getMessage());
        }
        catch (UnimplementedInterpreterFeatureException e) {
            System.out.println(e.getMessage());
        }
    }
}
