/*
 * Command-line entry point that asks for the configuration passkey, checks it and writes the
 * accepted value to standard output. main parses the flags, takes an optional config file path,
 * and picks a console or Swing getter with suitable help text. It then loops: read, check against
 * the file through Answers when one was given, then check strength through PasswordUtil, and
 * repeat with "Incorrect" or "Not strong enough" until one passes.
 */
package com.lorrovia.delivery.secure;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.util.CancelException;
import com.lorrovia.delivery.util.TextUtil;
import com.lorrovia.delivery.util.Util;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.FactoryConfigurationError;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class PasswordReader {

    /**
     * Two flags, -s/--swing and -?/--help, neither taking a value; main checks them by long name.
     */
    private static Options defineCommandLine() {
        Options options = new Options();
        options.addOption(new Option("s", "swing", false, "Swing mode (gui)"));
        options.addOption(new Option("?", "help", false, "show help"));
        return options;
    }

    private static CommandLine parseArguments(String[] args, Options options) throws ParseException {
        CommandLineParser parser = new PosixParser();
        return parser.parse(options, args);
    }

    /**
     * Conditionally emits an error message, text of the options, and associated help text for
     * each option.  Then shuts down with the given exit status.
     *
     * @param msg Error message (if any)
     * @param options Options specification
     * @param help Help driver
     * @param exitStatus Exit status to shut down with
     */
    private static void usage(String msg, Options options, HelpFormatter help, int exitStatus) {
        if (msg != null && !"".equals(msg)) {
            System.err.println("Error: " + msg);
        }
        help.printHelp(160, Util.getJarAndClassName() + " [-s?] [configfile]", "PasswordReader", options, "");
        // Never returns normally, so callers treat usage as the end of the program.
        System.exit(exitStatus);
    }

    public static void main(String[] args) {
        // Parse and validate the command line
        Options options = defineCommandLine();
        HelpFormatter help = new HelpFormatter();
        CommandLine cmd = null;
        String cfgFileName = null;
        try {
            cmd = parseArguments(args, options);
            if (cmd.hasOption("help")) {
                usage(null, options, help, 0);
            }
            // Check file exists based on non-option values (should only be one)
            if (cmd.getArgs().length == 1) {
                cfgFileName = cmd.getArgs()[0];
                File cfgFile = new File(cfgFileName);
                if (!cfgFile.isFile()) {
                    usage("\"" + cfgFileName + "\" does not exist", options, help, 10);
                }
            }
            // Prepare to get the password
            boolean guiMode = cmd.hasOption("swing") && !GraphicsEnvironment.isHeadless();
            PasswordGetter passGetter = guiMode ? new PasswordGetterGUI() : new PasswordGetterConsole();
            String password = null;
            Answers answers = null;
            boolean resetRequired = false;
            // Starts empty rather than null, so even the first read goes through the
            // prompt-and-error overload.
            String repeatMessage = "";
            String prompt;
            // Prepare help text
            if (cfgFileName == null) {
                passGetter.setHelpText("This is the configuration protection passkey used to decrypt existing secured values in an installation configuration file. \n" +
                        "Valid passkeys must meet certain criteria:\n" + PasswordUtil.describeRules() +
                        "\nPress \"Close\" to exit.");
            }
            else {
                passGetter.setHelpText("This is the configuration protection passkey used to decrypt existing secured values in \"" + cfgFileName + "\". " +
                        "\nValid " + "passkey" + "s must meet certain criteria:\n" + PasswordUtil.describeRules() +
                        "\nPress \"Close\" to exit.");
            }
            prompt = TextUtil.capWords("passkey") + " to protect configuration properties";

            // Start prompting loop
            while (true) {
                resetRequired = false;
                password = passGetter.read(prompt, repeatMessage);
                if (password == null) {
                    // A null read, such as the console getter returns after an I/O error, is
                    // printed to stderr below and ends with status 0 and no passkey.
                    throw new CancelException("Cancelled by user");
                }

                if (cfgFileName != null) {
                    answers = new Answers(cfgFileName, false, password);
                    answers.load();
                    // A wrong passkey skips the strength check below and keeps "Incorrect" for the
                    // next prompt.
                    resetRequired = !answers.isCorrectPassword();
                    repeatMessage = "Incorrect";
                }
                if (!resetRequired && password != null) {
                    // Runs only after a correct file check or when no file was given; its message
                    // replaces "Incorrect".
                    resetRequired = password != null && !PasswordUtil.validateStrength(password);
                    repeatMessage = "Not strong enough";
                }

                // An empty passkey is accepted even when it failed either check.
                if ("".equals(password) || !resetRequired) {
                    // Password acceptable
                    System.out.println(password);
                    break;
                }
            }
        }
        catch (ParseException e) {
            // Bad options exit with 4, I/O errors with 5, and XML parser factory configuration
            // errors with 6; a missing file exits with 10 above.
            usage(e.getMessage(), options, help, 4);
        }
        catch (IOException e) {
            usage(e.getMessage(), options, help, 5);
        }
        catch (FactoryConfigurationError e) {
            usage(e.getMessage(), options, help, 6);
        }
        catch (CancelException e) {
            System.err.println(e.getMessage());
        }
        System.exit(0);
    }
}
