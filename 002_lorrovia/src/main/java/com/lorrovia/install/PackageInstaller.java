/*
 * Entry point of a product installer jar: it checks the Java version, parses bundled single-letter
 * flags, and rejects bad flag combinations through usage, which always exits. It then dispatches
 * to one of five paths: jar listing, the GlobalPerms viewer, a batch patch install, the Swing
 * install UI, or a command-line install, delete or reload through BatchInstaller. Every install
 * path is first gated by Util.checkUser and Util.checkPerlVersion, where a true result exits with
 * status 1. Flags are read into local variables that the later checks and the dispatch read, so
 * the order of checks matters: some checks also set or clear flags that later ones test.
 */
package com.lorrovia.install;

import com.lorrovia.delivery.util.CancelException;
import com.lorrovia.delivery.util.Util;
import com.lorrovia.install.swingui.InstallUI;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * PackageInstaller
 */
public class PackageInstaller
{
   public static final String REVISION_ID =
      "$Id: PackageInstaller.java,v 1.16.2.2.2.8 2008/04/02 23:32:17 rroe Exp $";
   public static final String REVISION_TAG =
      "$Name: delivery_1_4_14 $";

   /**
    * main of packageinstaller
    *
    * @param args String[] command line flags and instance name
    */
   public static void
   main(String args[])
   {
      // Old versions of Java (1.3, 1.2, 1.1) do not have this method and will
      // throw an exception.
      String javaVersion = System.getProperty("java.specification.version");
      try
      {
         // The pattern accepts "1.4" to "1.9", a digit 2 to 9 followed by another character and a
         // digit such as "2.0", a single digit 2 to 9, and any number of two or more digits such
         // as "11"; "1.3" is rejected.
         if ( ! javaVersion.matches("1.[456789]|[2-9].[0-9]|[2-9]|[1-9][0-9]+"))
         {
            System.err.println("Java version is " + javaVersion +
                   ".  It must be 1.4 or greater.");
            System.exit(1);
         }
      }
      catch (NoSuchMethodError e)
      {
         System.err.println("This program requires the use of java 1.4 or newer.");
         System.exit(1);
      }

      int opti = 0;
      boolean isCommandLine = false;
      boolean isDebug = false;
      boolean isGlobalPermsViewer = false;
      boolean isInteractive = false;
      boolean isListOnly = false;
      boolean opt_v = false;
      boolean isDelete = false;
      boolean isBatch = false;
      boolean skipOptional = true;
      boolean isReload = false;
      // g keeps the index of the -g argument, used to place the viewer arguments into gpArg.
      int g = 0;  
      String jarFileName = null;
      String cfgFile = null;
      String pkgName = null;
      String globalPerms = null;
      String instancePath = null;
      // Viewer arguments are copied from index 0, so gpArg has room for more entries than can ever
      // be used.
      String [] gpArg = new String[args.length];
      String patchDir = null;

      // One argument may bundle several letters, so "-id" gives an unattended command-line run
      // with debug output; parsing stops at the first argument without "-", normally the instance
      // name.
      for (; (args.length > opti) && (args[opti].startsWith("-")); opti++)
      {
         for (int i=1; i < args[opti].length(); i++)
         {
            char optc = args[opti].charAt(i);
            switch (optc)
            {
               case 'O':
                  skipOptional = false;
                  break;
               // Value flags (-a, -b, -j, -p) take attached text or the next argument: "-aans.txt"
               // and "-a ans.txt" both give "ans.txt". Setting i to the argument's length ends the
               // letter scan of that argument.
               case 'a':
                  cfgFile = args[opti].substring(i+1);
                  if (cfgFile.equals("")) {
                     opti++;
                     if (opti < args.length) {
                        cfgFile = args[opti];
                     } else {
                        usage("-a requires an answers file.");
                     }
                  }
                  i = args[opti].length();
                  break;
               // Besides taking a value, -b turns on batch mode and requires an existing
               // directory, otherwise usage exits.
               case 'b':
                  isBatch = true;
                  patchDir = args[opti].substring(i+1);
                  if (patchDir.equals(""))
                  {
                     opti++;
                     if (opti < args.length)
                     {
                        patchDir = args[opti];
                     }
                     else
                     {
                        usage("-b requires a directory.");
                     }
                     i = args[opti].length();
                  }
                  if ( ! (new File(patchDir)).isDirectory())
                  {
                     usage("-b requires a directory.");
                  }
                  i = args[opti].length();
                  break;
               case 'c':
                  isCommandLine = true;
                  isInteractive = true;
                  break;
               case 'd':
                  isDebug = true;
                  break;
               // -g consumes every remaining argument except the last as viewer arguments. For "-g
               // -h inst", g is 0 and "-h" is copied into gpArg[0], with opti left at 1, so "-h"
               // is never parsed as an installer flag and "inst" ends the flag loop.
               case 'g':
                  isGlobalPermsViewer = true;
                  if(args[opti].substring(i+1).length() > 0)
                     usage("Please, leave a space after -g, before arguments to GlobalPerms Viewer.");
                  g = opti;
                  if ( opti == (args.length -1) )
                     usage("Instance name is required with -g");
                  while (opti < (args.length -2) )
                  {
                     opti++;
                     gpArg[opti - g - 1] = args[opti];
                  }
                  i = args[opti].length();
                  break;
               // Prints usage without an error line and exits.
               case 'h':
                  usage("");   //Get help
                  break;
               case 'i':
                  isCommandLine = true;
                  break;
               case 'j':
                  jarFileName = args[opti].substring(i+1);
                  if (jarFileName.equals(""))
                  {
                     opti++;
                     if (opti < args.length) {
                        jarFileName = args[opti];
                     } else {
                        usage("-j requires a jar file.");
                     }
                  }
                  i = args[opti].length();
                  break;
               case 'l':
                  isListOnly = true;
                  break;
               case 'p':
                  pkgName = args[opti].substring(i+1);
                  if (pkgName.equals(""))
                  {
                     opti++;
                     if (opti < args.length)
                     {
                        pkgName = args[opti];
                     }
                     else
                     {
                        usage("-p requires a product sku.");
                     }
                  }
                  i = args[opti].length();
                  break;
               case 'r':
                  isReload = true;
                  break;
               case 's':
                  isInteractive = true;
                  break;
               case 'v':
                  opt_v = true;
                  break;
               case 'x':
                  isDelete = true;
                  break;
               default:
                  usage("Unknown flag " + optc);
                  break;
            }
         }
      }

      // -b implies -c
      if ( isBatch && ! isCommandLine )
      {
          isCommandLine = true;
          isInteractive = true;
      }

      // List mode rejects the viewer, answers file, delete, reload, -O, and anything that set
      // isInteractive, including -b through the block above.
      if (isListOnly && (isGlobalPermsViewer || isInteractive || isDelete || (cfgFile != null) || isReload || !skipOptional))
         usage("-l only compatible with -j, no other switches");
      if (isListOnly)
      {
         System.out.println(REVISION_TAG);
         BatchInstaller installer = new BatchInstaller(cfgFile, isDebug,
                   skipOptional, isInteractive);
         installer.listContents(jarFileName);
      }

      if (isGlobalPermsViewer && (isCommandLine || isInteractive || isDelete || (cfgFile != null) || isReload || !skipOptional))
         usage("-g for GlobalPerms Viewer - not compatible with a, b, c, i, l, or r");
      if (isGlobalPermsViewer)
      {
         // The viewer path loads the jar and picks a package: it prompts when there are several
         // and no -p was given, otherwise it uses -p or the default package. It then sets the
         // instance from the last argument, runs the viewer and exits with 0.
         instancePath = args[args.length - 1];

         BatchInstaller installer = new BatchInstaller(cfgFile, isDebug, skipOptional, isInteractive);
         installer.initialize(jarFileName, null);

         BufferedReader kbd =
               new BufferedReader(new InputStreamReader(System.in));

         if (null == pkgName && (installer.packages.size() > 1))
         {
            String [] pkgNames = new String[installer.packages.size()];
            for (int i=0; i<pkgNames.length; i++)
            {
               pkgNames[i] = ((Installer.Package)installer.packages.get(i)).getDescription();
            }
            int i = installer.makeChoice(kbd, "Select a package to install", 0, pkgNames);
            pkgName = ((Installer.Package)installer.packages.get(i)).getSku();
         }
         else if ( null == pkgName )
         {
            pkgName = installer.pkg.getSku();  //Use default
         }
         
         if (!installer.setPackage(pkgName))
         {
            installer.showErrorAndExit("No such package - " + pkgName);
         }

         installer.setInstanceNames(instancePath);
         globalPerms = installer.getProduct().getGlobalPermsFile().toString();
         // args.length - g - 2 is the slot right after the copied viewer arguments; for "-g -h
         // inst" it is 3 - 0 - 2 = 1, so the viewer gets "-h" followed by the global perms file
         // path.
         gpArg[args.length - g - 2] = globalPerms;

         GPViewer.main(gpArg);
         System.exit(0);
      }

      if (isCommandLine || opt_v || isInteractive || isDelete || isReload)
      {
         // Any mode that is not interactive forces opt_v on, so -i alone gives an unattended run;
         // -c and -s leave opt_v as given.
         opt_v |= !isInteractive; //Unattended

         if (args.length > opti)
         {
             instancePath = args[opti++];
         }
      }

      // Anything left after the instance name is rejected.
      if (args.length > opti)
      {
         usage("Too many parameters");
      }
      // Only batch mode may run the command line without an instance name.
      if (isCommandLine && (instancePath == null) && ! isBatch)
      {
         usage("Instance name is required with -c, -g, -i or -l");
      }
      if (isBatch && (isGlobalPermsViewer || (cfgFile != null) || isReload || isDelete || (jarFileName != null)))
      {
         usage("-b not compatible with -a, -g, -j, -l, -r or -x");
      }
      // "-ib dir" keeps isInteractive false, because -i already set isCommandLine and the -b block
      // above did not run, so it needs an instance name.
      if (isBatch && isCommandLine && ! isInteractive && instancePath == null)
      {
         usage("-b with -i requires the name of the instance to update.");
      }
      if (isDelete && (isInteractive || isBatch || (cfgFile != null) || isReload))
      {
         usage("-x not compatible with -a, -b, -c, or -r");
      }
      // A plain "-x" becomes an interactive command-line run, after which the next check clears
      // isDelete; with "-ix" isInteractive stays false and isDelete stays true.
      if (isDelete && !isCommandLine)
      {
         isInteractive = true;
         isCommandLine = true;
      }
      if (isDelete && isInteractive)
      {
         isDelete = false;
      }
      // Reload needs the unattended command line (-i) and no answers file.
      if (isReload && (! isCommandLine || isInteractive || (cfgFile != null) ))
      {
         usage("-r requires -i, not compatible with -a, -c");
      }

      //Don't run install if user or perl is invalid
      if (Util.checkUser() || Util.checkPerlVersion())
      {
         System.exit(1);
      }

      try
      {
         // Install patches in batch mode from the command line
         if ( isBatch && (isCommandLine || isInteractive) )
         {
            // The BatchPatch constructor is called for its effect; the object is not kept.
            new BatchPatch(cfgFile, isDebug, isInteractive, patchDir, instancePath, pkgName);
         }
         else if (instancePath == null)
         {
            new InstallUI(jarFileName, cfgFile);
         }
         else
         {
            BatchInstaller installer =
                  new BatchInstaller(cfgFile, isDebug, skipOptional, isInteractive);
            installer.install(instancePath, jarFileName, pkgName, isCommandLine, opt_v, isDelete, isReload);
         }
      }
      catch (CancelException e)
      {
         // A cancelled install prints its message and exits with status 1.
         System.err.println(e.getMessage());
         System.exit(1);
      }
   }

   /**
    * usage information
    *
    * @param msg String
    */
   protected static void usage(String msg)
   {
      // A null or empty message prints no error line; usage ends the program with status 1 in
      // every case, -h included.
      if (null != msg && msg.length() > 0)
      {
         System.err.println("Error: " + msg);
      }
      System.err.println();
      System.err.println("Usage: run install in GUI mode");
      System.err.println("    java -jar product.jar [-a answers] [-j product2.jar]");
      System.err.println("Usage: run install in interactive commandline mode");
      System.err.println("    java -jar product.jar -c [-d] [-a answers] [-j product2.jar] [-p package] instanceName");
      System.err.println("Usage: run install in unattended mode");
      System.err.println("    java -jar product.jar -i [-d] [-a answers] [-j product2.jar] [-p package] [-r | -x] instanceName");
      System.err.println("Usage: run batch install of patches in interactive mode");
      System.err.println("    java -jar product.jar -b patch_directory [-d] [-p package] instanceName");
      System.err.println("");
      System.err.println("Usage: delete/uninstall in interactive commandline mode");
      System.err.println("    java -jar product.jar -x [-c] [-p package] instanceName");
      System.err.println("Usage: delete/uninstall in unattended mode");
      System.err.println("    java -jar product.jar -ix [-p package] instanceName");
      System.err.println("Usage: run GlobalPerms Viewer");
      System.err.println("    java -jar product.jar [-j product2.jar] [-p package] -g [args to GPViewer] instanceName");
      System.err.println("Usage: get help for GlobalPerms Viewer");
      System.err.println("    java -jar product.jar -g -h instanceName");
      System.err.println("Usage: list contents of a product jar file");
      System.err.println("    java -jar product.jar [-j product2.jar] -l");
      System.err.println("Usage: run batch install of patches in non-interactive mode");
      System.err.println("    java -jar product.jar -ib patch_directory [-d] [-p package] instanceName");
      System.err.println("");
      System.err.println("  flags");
      System.err.println("    -a - specify file with Answers, for GUI or commandline");
      System.err.println("    -b - specify directory containing patches");
      System.err.println("    -c - interactive Command line mode, not with -i or -s");
      System.err.println("    -d - detailed output, use with -c, -i or -x");
      System.err.println("    -g - GlobalPerms Viewer, instanceName required, args between g and instanceName passed to GPViewer");
      System.err.println("         Use -g -h <instanceName> for usage of GlobalPerms Viewer");
      System.err.println("    -h - Help, gives this usage, overrides other switches");
      System.err.println("    -i - unattended Install, no user interaction required, not with -c or -s");
      System.err.println("    -j - specify another product Jar file to install, for GUI or commandline, valid with any of the other switches");
      System.err.println("    -l - List contents of jar file, overrides other switches except -h");
      System.err.println("    -p - Package name to install, for products with more than one package in a jarfile");
      System.err.println("    -r - Reload files, for unattended install when a reload is an available option");
      System.err.println("    -s - Setup, goes through the interview and stops, not with -c or -i");
      System.err.println("    -x - delete/remove/uninstall, with -i will not prompt before deleting");
      System.exit(1);
   }
}
