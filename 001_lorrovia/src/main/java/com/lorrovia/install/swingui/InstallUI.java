/*
 * Command-line entry point for the Swing installer: main parses a -c config file option and a
 * trailing jar file argument, then builds InstallUI, whose constructor wires a UIInstaller and an
 * InstallController to this window and hands control to the inherited run.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.delivery.secure.PasswordGetter;
import com.lorrovia.delivery.swingui.InstallUIBase;
import com.lorrovia.delivery.util.Util;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class InstallUI extends InstallUIBase {

  private static final long serialVersionUID = 1L;

  /**
   * Prints the error line only for a non-empty message, then the help text at width 160, and
   * always ends the process with errorCode, so callers never continue past it.
   */
  private static void usage(String msg, Options options, int errorCode ) {

    if (msg!= null && ! "".equals(msg)) {
      System.err.println("Error: " + msg);
    }
    HelpFormatter help = new HelpFormatter();
    help.printHelp(160, Util.getJarAndClassName() + " [-h] -c cfgfile jarFile", "Install UI",options, "");
    System.exit(errorCode);
  }

  public InstallUI(String jarFileName, String cfgFileName, boolean setupMode, String password, PasswordGetter passGetter) {
    super();
     
    UIInstaller installer = new UIInstaller(jarFileName, cfgFileName, setupMode, false, this, password, passGetter);
    InstallController controller = new InstallController(this, installer);
  
    run(controller); // delegate to super.run()
  }

  /**
   * Main entry point.
   *
   * @param args command line arguments
   */
  public static void main(String[] args) {

    CommandLineParser parser = new PosixParser();
    Options options = new Options();
    options.addOption(new Option("c", "cfgfile", true, "config file"));
    options.addOption(new Option("h", "help", false, "show help"));
    CommandLine cmd = null;

    try {
      cmd = parser.parse(options, args);
    }
    catch (ParseException e) {
      // Because usage exits, cmd is never null on the lines below.
      usage(e.getMessage(),options,1);
    }

    if (cmd.hasOption("help")) {
      usage("",options,0);
    }

    // Counts parsed options, not leftover arguments: with -c given, the length is 1 and execution
    // continues.
    if (cmd.getOptions().length != 1) {
      usage("Only expect one paramater, a jar file", options, 1);
    }

    new InstallUI(cmd.getArgs()[0], cmd.getOptionValue("cfgfile"), false, null, null);
  }
}
