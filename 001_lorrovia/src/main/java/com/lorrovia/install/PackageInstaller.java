package com.lorrovia.install;

import com.lorrovia.delivery.secure.PasswordGetter;
import com.lorrovia.delivery.secure.PasswordGetterConsole;
import com.lorrovia.delivery.secure.PasswordGetterEnv;
import com.lorrovia.delivery.secure.PasswordGetterGUI;
import com.lorrovia.delivery.secure.PasswordUtil;
import com.lorrovia.delivery.util.CancelException;
import com.lorrovia.delivery.util.TextUtil;
import com.lorrovia.delivery.util.Util;
import com.lorrovia.install.scripting.InterpreterException;
import com.lorrovia.install.swingui.InstallUI;

import java.awt.GraphicsEnvironment;
import java.awt.SplashScreen;
import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * Command-line entry point of the installer. Each rejected switch combination prints a message and
 * the usage, then exits with its own code.
 */
public class PackageInstaller {
    protected static String errMsg = "";
    protected static boolean testMode = false;
    /**
     * Set by readPassword and handed to every install mode, so later prompts use the same source.
     * It stays null when the configuration is unsecured.
     */
    static PasswordGetter passGetter = null;

    /** function readPassword
     *
     * @param isCommandLine
     * @param isPasswordFromEnvironment
     * @param isUnsecured
     * @return config file password
     * @throws CancelException, IOException
     * Read configuration file password from an environment variable, a GUI dialog or a console prompt
     */
    private static String readPassword(boolean isCommandLine, boolean isPasswordFromEnvironment, boolean isUnsecured) throws CancelException, IOException {
        // Unsecured mode returns before any getter is created, so passGetter keeps its previous
        // value.
        if (isUnsecured) { // trivial case: if file isn't encrypted...
            return null;
        }

        String password = null;

        if (isPasswordFromEnvironment) {
            // Getting password from environment variable useful for testing
            passGetter = new PasswordGetterEnv();
        } else {
            // A headless JVM cannot show the dialog, so it falls back to the console even without
            // -c.
            if (isCommandLine || GraphicsEnvironment.isHeadless()) {
                // Console prompting for password suitable in some situations,
                // for example when command line option -c specified, or on a OS w/o a GUI.
                passGetter  = new PasswordGetterConsole();
            }
            else {
                // The normal GUI drop down box
                passGetter  = new PasswordGetterGUI();
            }
        }

        password = passGetter.read();

        // Re-prompts until the passkey passes the strength check or the user cancels (null). A
        // passkey taken from the environment is never strength-checked.
        while (!isPasswordFromEnvironment && password != null && !PasswordUtil.validateStrength(password)) {
            password = passGetter.read(null, TextUtil.capWords("passkey") + " not strong enough");
        }
        // Null here means the prompt was cancelled. main turns the CancelException into exit code
        // 1.
        if (password == null) {
            throw new CancelException("No passkey entered");
        }
        else {
            // Stored under the same name that -e reads, so child steps see the passkey that was
            // entered.
            Util.getEnv().put("INFOR_CONFIG_PASSWORD", password);
        }
        return password;
    }

    /** function defineCommandLine
     *
     * Create a options object containing valid command line switch.
     *
     * @return A options object.
     */
    private static Options defineCommandLine() {
        Options options = new Options();

        options.addOption(new Option("a", "answers", true,
                "specify file with Answers, for GUI or commandline"));
        options.addOption(new Option("b", "patchdir", true,
                "specify directory containing patches"));
        options.addOption(new Option("c", "console", false,
                "interactive console command line mode, not with -i or -s"));
        options.addOption(new Option("d", "details", false,
                "detailed output, used with -c or -i"));
        options.addOption(new Option("e", "environment", false,
                "get configuration protection passkey from environment variable INFOR_CONFIG_PASSWORD (for testing only)"));
        options.addOption(new Option("g", "gpviewer", false,
                "GlobalPerms Viewer, instanceName required"));
        options.addOption(new Option("i", "unattended", false,
                "unattended Install, no user interaction required, not with -c or -s"));
        options.addOption(new Option("j", "prodjar", true,
                "specify another product Jar file to install, for GUI or commandline, valid with any of the other "
                        + "switches"));
        options.addOption(new Option("l", "list", false,
                "list contents and version of the jar file, overrides other switches except -h"));
        options.addOption(new Option("O", "skipoptional", false,
                "skip optional interview questions, used with -c"));
        options.addOption(new Option("p", "package", true,
                "package name to install, for products with more than one package in a jarfile"));
        options.addOption(new Option("r", "reload", false,
                "reload files, for unattended install when a reload is an available option"));
        options.addOption(new Option("s", "setup", false,
                "setup, goes through the interview and stops, not with GUI"));
        options.addOption(new Option("u", "unsecured", false,
                "unsecured; do not use encryption in configuration files"));
        options.addOption(new Option("v", "validate", false,
                "validate the config file with the interview/ scripts, or fail on error with -c"));
        options.addOption(new Option("x", "delete", false,
                "Delete/Reload/Restart/Revert/Update, with -i will not prompt before deleting"));
        options.addOption(new Option("?", "help", false,
                "help, gives this usage, overrides other switches"));

        return options;
    }

    /** function usage
     *
     * Print an error string, print how to use this program and exit with the given error code.
     * You get here if user has selected inappropriate combinations of command line switches,
     * or asked for help.
     */
    static void usage(String msg, Options options, int errorCode) {
        // A null or empty message prints nothing, as for -?.
        if ((null != msg) && (0 < msg.length())) {
            System.err.println(msg);
        }

        // Callers may pass null; the switch set is then rebuilt.
        if (null == options) {
            options = defineCommandLine();
        }

        StringBuilder helpMsg = new StringBuilder();

        helpMsg.append("\nInstall in GUI                          "
            + Util.getJarName() + " [-?] [-e|-u] [-a answers] [-j product2.jar]");
        helpMsg.append("\nInstall in interactive                  "
            + Util.getJarName() + " -c [-dOsv?] [-e|-u] [-a answers] "
            +   "[-j product2.jar] [-p package] instanceName");
        helpMsg.append("\nInstall/Reload in unattended            "
            + Util.getJarName() + " -i [-dsv?] [-e|-u] [-a answers] "
            +   "[-j product2.jar] [-p package] instanceName");
        helpMsg.append("\nBatch install of patches in interactive "
            + Util.getJarName() + " -b patch_directory [-dOsv?] [-e|-u]"
            +   " [-a answers] [-p package] instanceName");
        helpMsg.append("\nBatch install of patches in unattended  "
            + Util.getJarName() + " -ib patch_directory [-dsv?] [-e|-u]"
            +   " [-a answers] [-p package] instanceName");
        helpMsg.append("\nModify an existing install interactive  "
            + Util.getJarName() + " -cx [-cdOsv?] [-j product2.jar] [-p package] instanceName");
        helpMsg.append("\nDelete in unattended                    "
            + Util.getJarName() + " -ix [-dsv?] [-j product2.jar] [-p package] instanceName");
        helpMsg.append("\nReload in unattended                    "
            + Util.getJarName() + " -ir [-dsv?] [-j product2.jar] [-p package] instanceName");
        helpMsg.append("\nGlobalPerms Viewer                      "
            + Util.getJarName() + " -g [-cilp?] [-j product2.jar] [-p package] instanceName");
        helpMsg.append("\nList contents of a product jar file     "
            + Util.getJarName() + " -l [-j product2.jar]\n");
        HelpFormatter help = new HelpFormatter();

        // Width of 150 columns. Automatic usage is off, so helpMsg is the only syntax text shown.
        help.printHelp(150, helpMsg.toString(), "Java Installer Package Installer", options, "", false);
        // Never returns. Callers rely on this, for example to use cmd after a parse failure.
        System.exit(errorCode);
    }

    /** function main
     *
     * @param args command line arguments
     * This program has several modes of operation: GUI (Graphical User Interface), Console and setup.
     *
     * GUI = Graphical User interface, screens and buttons to click.
     * Console = update answer values by reading from the command line, one question at a time,
     *        not allowing any other action in the meantime.
     * Setup = go through the interview and stop without running the install scripts.
     */
    public static void main(String[] args) {
        Options options = defineCommandLine();
        CommandLineParser parser = new PosixParser();
        CommandLine cmd = null;

        if (null != args) {
            // The whole command line is kept as one space-joined string. Nothing is stored when
            // args is null.
            Util.getEnv().put("INSTALLER_COMMAND_LINE", TextUtil.join(" ", args) );
        }

        try {  // an exception here is probably just wrong numbers of arguments
            // First, lenient pass (stopAtNonOption true): parsing stops at the first token it does
            // not recognise instead of failing. It is used only to spot -l, -g and -? before the
            // strict checks.
            cmd = parser.parse(options, args, true);
        } catch (ParseException e) {
            // usage exits, so cmd is never null after this catch.
            usage(e.getMessage(), options, 1);
        }

        if (cmd.hasOption("list") && !cmd.hasOption("gpviewer")) {
            // -l alone counts as 1 option, and -l with -j counts as 2. So "-l -j p.jar" passes,
            // while "-l -d" has 2 options without -j and exits with 3.
            if ((2 < cmd.getOptions().length) || (!cmd.hasOption("prodjar") && (1 < cmd.getOptions().length))) {
                usage("-l only compatible with -j, no other switches", options, 3);
            }

            System.out.println(InstallerVersion.getVersion());

            BatchInstaller installer = new BatchInstaller(cmd.getOptionValue("answers"), cmd.hasOption("details"),
                    cmd.hasOption("skipoptional"), cmd.hasOption("setup"), null, null);

            installer.listContents(cmd.getOptionValue("prodjar"));
        } else if (cmd.hasOption("gpviewer")) {
            // GPViewer receives the raw arguments and parses its own switches.
            GPViewer.main(args);
            System.exit(0);
        } else if (cmd.hasOption("help")) {
            usage("", options, 0);
        }

        try {  // an exception here is probably just wrong numbers of arguments
            // Second, strict pass: any unrecognised switch now fails with exit code 2.
            cmd = parser.parse(options, args, false);
        } catch (ParseException e) {
            usage(e.getMessage(), options, 2);
        }

        String jarFileName = cmd.getOptionValue("prodjar"),
               pkgName     = cmd.getOptionValue("package"),
               instanceName = (cmd.getArgs().length >= 1) ? cmd.getArgs()[0] : null;

        // Only -c and -i select command-line mode. -b by itself does not.
        boolean isCommandLine = cmd.hasOption("console") || cmd.hasOption("unattended"),
                isUnsecured   = cmd.hasOption("unsecured") ||       // if -u is on command line
                                Util.isUnsecuredJar(jarFileName)    // OR if jar file stores the info
                ;

        // The recorded mode names its source. -u on the command line takes precedence in the label
        // over a jar marked unsecured, for example "UNSECURED (command line)".
        if (isUnsecured) {
            StringBuilder sb = new StringBuilder("UNSECURED (");
            if (cmd.hasOption("unsecured")) {
                sb.append("command line");
            } else if (Util.isUnsecuredJar(jarFileName)) {
                sb.append("defined by ").append(Util.getJarFile(jarFileName, null).getAbsolutePath());
            }
            sb.append(")");
            Util.getEnv().put("INSTALLER_SECURE_MODE", sb.toString());
        } else {
            Util.getEnv().put("INSTALLER_SECURE_MODE", "ENCRYPTED");
        }

        // At most one positional argument is allowed: the instance name.
        if (1 < cmd.getArgs().length) {
            usage("Too many parameters", options, 4);
        }

        if (cmd.hasOption("console") && cmd.hasOption("unattended")) {
            usage("-c not compatible with -i", options, 5);
        }

        if (cmd.hasOption("patchdir")
                && (cmd.hasOption("answers") || cmd.hasOption("reload") || cmd.hasOption("delete")
                        || (null != jarFileName)))
        {
            usage("-b not compatible with -a, -j, -l, -r or -x", options, 6);
        }

        // With -s the instance name may be omitted.
        if (cmd.hasOption("patchdir") && isCommandLine
            && !cmd.hasOption("setup") && (null == instanceName))
        {
            usage("-b with -i requires the name of the instance to update.", options, 7);
        }

        if (cmd.hasOption("delete") && (cmd.hasOption("answers") || cmd.hasOption("patchdir")
                || cmd.hasOption("reload")))
        {
            usage("-x not compatible with -a, -b, or -r", options, 8);
        }

        if (cmd.hasOption("reload") && (!cmd.hasOption("unattended")
                || cmd.hasOption("answers") || cmd.hasOption("console")))
        {
            usage("-r requires -i, not compatible with -a or -c", options, 9);
        }

        if (cmd.hasOption("validate") && !isCommandLine) {
            usage("-v requires -c or -i", options, 10);
        }

        // An unattended run cannot prompt, so the passkey must come from the environment, or
        // encryption must be off.
        if (cmd.hasOption("unattended") && !(isUnsecured || cmd.hasOption("environment"))) {
            usage("-i requires -u, or -e", options, 11);
        }

        if (cmd.hasOption("patchdir") && !new File(cmd.getOptionValue("patchdir")).isDirectory()) {
            usage("-b requires a directory.", options, 12);
        }

        if (cmd.hasOption("skipoptional") && !cmd.hasOption("console")) {
            usage("-O requires -c", options, 13);
        }

        // A positional instance name is accepted only with -c, -i or -b.
        if (null != instanceName && !isCommandLine && !cmd.hasOption("patchdir")) {
            usage("instance can not be specified with GUI mode", options, 15);
        }

        // In command line modes close the splash screen, ignoring any problem doing so
        if (cmd.hasOption("console") || cmd.hasOption("unattended") || cmd.hasOption("patchdir")) {
            try {
                SplashScreen splash = SplashScreen.getSplashScreen();
                if (splash != null) {
                    splash.close();
                }
            } catch(Throwable t) { 
               // If there is an exception then something went wrong with the splash screen
               // We'll just ignore it so that we don't interfere with the install
            }
        }

        try {
                // The passkey is read once, before any mode starts, and is null when unsecured.
                String cfgPassword = readPassword(isCommandLine, cmd.hasOption("environment"), isUnsecured);

                // -b takes precedence over GUI and console. It is interactive unless -i is given.
                if (cmd.hasOption("patchdir")) {
                    new BatchPatch(cmd.getOptionValue("answers"), cmd.hasOption("details"),
                            !cmd.hasOption("unattended"), cmd.getOptionValue("patchdir"), instanceName, pkgName,
                            cfgPassword, passGetter);
                } else if (!isCommandLine && !GraphicsEnvironment.isHeadless()) {
                    // if not command line mode but we have an X-Windows display then use the GUI
                    new InstallUI(jarFileName, cmd.getOptionValue("answers"), cmd.hasOption("setup"), cfgPassword, passGetter);
                } else if (!isCommandLine && GraphicsEnvironment.isHeadless()) {
                    // if not command line mode and we don't have an X-Windows display then print
                    // an error message and exit with an error value.
                    System.err.println("Could not start GUI: no DISPLAY env variable found;\n"
                        + "   Use a command line of this form instead: " + Util.getJarName() + " -c instanceName");
                    System.exit(1);
                // if we've made it this far then we can do our safe command line install
                } else {
                    BatchInstaller installer = new BatchInstaller(cmd.getOptionValue("answers"), cmd.hasOption("details"),
                            cmd.hasOption("skipoptional"), cmd.hasOption("console"), cfgPassword, passGetter);
                    // Setup (-s) is passed here, while BatchInstaller's fourth argument receives
                    // -c instead.
                    installer.install(instanceName, jarFileName, pkgName, cmd.hasOption("setup"),
                            cmd.hasOption("validate"), cmd.hasOption("delete"), cmd.hasOption("reload"));
                }
           } catch (CancelException e) {
                System.err.println(e.getMessage());
                System.exit(1);
           } catch (InterpreterException e) {
                System.err.println(e.getMessage());
                System.exit(1);
           } catch (InternalError e){
                // The DISPLAY may be set but not reachable, so the UI can't be launched.
                // In this case also give the help message.
                System.err.println(e.getMessage());
                System.err.println("Could not start GUI: the DISPLAY could not be connected to;\n"
                    + "   Use a command line of this form instead: " + Util.getJarName() + " -c instanceName");
                System.exit(1);
           } catch (IOException e) {
                e.printStackTrace();
                System.exit(1);
           }
        }
}
