/*
 * Parses the command line and starts the install GUI. An optional -c flag names a config file, and
 * exactly one jar file must follow. The constructor builds a UIInstaller and an InstallController
 * around this UI and hands the controller to run.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.InstallUIBase;

/**
 * Command-line driver for the Install GUI.
 *
 */

public class InstallUI extends InstallUIBase {

    public static final String REVISION_ID = "$Id: InstallUI.java,v 1.11 2006/06/20 15:00:29 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    /**
     * Prints any message and the usage line to standard error, then ends the process with status
     * 1, so a caller never continues past it.
     */
    private static void usage(String msg) {
        if (msg != null && msg.length() > 0) {
            System.err.println("Error: " + msg);
        }
        System.err.println("Usage: InstallUI -c cfgfile jarFile");
        System.exit(1);
    }

    public static void main(String[] args) {
        String cfgFileName = null;
        String jarFileName = null;
        int opti;

        // Scans the leading arguments that start with a dash, treating each character after the
        // dash as a flag.
        for (opti=0; args.length > opti && args[opti].startsWith("-"); opti++) {
            for (int i=1; i < args[opti].length(); i++) {
                char optc = args[opti].charAt(i);
                switch (optc) {
                case 'c':
                    // The value can be attached or separate. "-cfile.cfg" gives file.cfg, while
                    // "-c file.cfg" leaves an empty remainder, so the next argument is taken
                    // instead.
                    cfgFileName = args[opti].substring(i+1);
                    if (cfgFileName.equals("")) {
                        opti++;
                        if (args.length <= opti) {
                            usage("Missing parameter(s)");
                        }
                        cfgFileName = args[opti];
                    }
                    // Ends the inner loop, because the rest of this argument, or the whole next
                    // one, was the flag's value.
                    i = args[opti].length();
                    break;
                    
                default:
                    usage("Unknown flag " + optc);
                }
            }
        }
        // Exactly one argument must remain after the flags. None, or more than one, both end in
        // usage.
        if (args.length <= opti) {
            usage("Missing parameter(s)");
        }
        jarFileName  = args[opti++];

        if (args.length > opti) {
            usage("Too many parameters");
        }
       new InstallUI(jarFileName, cfgFileName);
    }
    

    public InstallUI(String jarFileName, String cfgFileName) {
        UIInstaller installer = new UIInstaller(jarFileName, cfgFileName, this);            
        InstallController controller = new InstallController(this, installer);
        run(controller);
    }
}
