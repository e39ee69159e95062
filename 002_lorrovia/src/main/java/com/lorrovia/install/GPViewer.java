/*
 * Command-line viewer that prints selected views of a global permissions file through query
 * methods inherited from GlobalPerms. main scans leading dash arguments, possibly several letters
 * in one argument, into one option letter and an optional file name, then takes the first non-dash
 * argument as the permissions file. It builds a GPViewer on that file, passes along the file name
 * if one was given, and View runs the one report the option selects. Each report walks the Info,
 * InstallInfo or FileInfo objects returned by getPackages, getInstalls, getComponentsForPackage or
 * getFile and writes plain text to standard output. Bad arguments go to usage, which prints help
 * and exits the JVM.
 */
package com.lorrovia.install;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * GlobalPermission viewer - used to view the information stored in globalPerms 
 */
public class GPViewer extends GlobalPerms {
    public static final String REVISION_ID = "$Id: GPViewer.java,v 1.4.2.1.2.1 2007/02/05 15:27:22 jdoe Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
    /**
     * Target of the f and v reports; set by setFileName only when main parsed a non-empty name,
     * else stays null.
     */
    private String fileName;

    /**
     * Used to view the information stored in the globalPerms file.
     * @param args run with -h for information on usage
     */
    public static void main(String[] args) {
        // Arguments, get the name of the globalPerms file
        String fileName = "";
        // Index of the argument being scanned; after the loop it points at the first argument not
        // starting with a dash, which must be the GlobalPerms file.
        int opti = 0;
        String option = null;
        // Letters in one argument are read in order, so "-ci" is two options; c, i, l and p always
        // overwrite option, so the last of them wins.
        for (; (args.length > opti) && args[opti].startsWith("-"); opti++) {
            for (int i = 1; i < args[opti].length(); i++) {
                char optc = args[opti].charAt(i);
                switch (optc) {
                    case 'c':
                        option = "c";
                        break;
                    case 'f':
                        // f sets the option only if none was chosen yet, so "-cf x gp" keeps
                        // option c while still recording x as the file name.
                        if (option == null) {
                            option = "f";
                        }
                        // The file name may be glued on or be the next argument: for "-fa.txt gp"
                        // this yields a.txt; for "-f a.txt gp" it is empty, so opti moves to
                        // a.txt, and the outer loop's own increment later moves past it to gp.
                        fileName = args[opti].substring(i + 1);
                        if (fileName.equals("")) {
                            opti++;
                            if(opti < args.length) {
                                fileName = args[opti];
                            }
                            else {
                                // usage never returns because it calls System.exit, so args[opti]
                                // below is not read out of range.
                                GPViewer.usage("-f requires a file.");
                            }
                        }
                        // Ends the letter loop, since the rest of this argument was the file name;
                        // for a separate name, args[opti] is now that name, so its length is used.
                        i = args[opti].length();
                        break;
                    case 'h':
                        GPViewer.usage("Help");
                        break;
                    case 'i':
                        option = "i";
                        break;
                    case 'l':
                        option = "l";
                        break;
                    case 'p':
                        option = "p";
                        break;
                    case 'v':
                        // Same rules as f: v sets the option only if none was set yet, and takes
                        // its file name the same two ways.
                        if (option == null) {
                            option = "v";
                        }
                        fileName = args[opti].substring(i + 1);
                        if (fileName.equals("")) {
                            opti++;
                            if(opti < args.length) {
                                fileName = args[opti];
                            }
                            else {
                                GPViewer.usage("-v requires a file.");
                            }
                        }
                        i = args[opti].length();
                        break;
                    default:
                        // Any unknown letter prints help and exits, as h does.
                        GPViewer.usage("Help");
                }
            }
        }
        // Reached when every argument was an option or a consumed file name, e.g. "-f a.txt" alone
        // leaves opti at 2 of 2.
        if (opti >= args.length) {
            GPViewer.usage("A GlobalPerms file is required.");
        }
        // Arguments after the GlobalPerms file are ignored; since usage exits on a missing file,
        // gpv is never null below.
        File gpFile = new File(args[opti]);
        GPViewer gpv = null;
        if (gpFile.exists()) {
            gpv = new GPViewer(gpFile);
        }
        else {
            GPViewer.usage(gpFile + " does not exist.");
        }
        if (!fileName.equals("")) {
            gpv.setFileName(fileName);
        }
        gpv.View(option);
    }

    /**
     * Constructor
     * @param gp The globalPermissions file
     */
    public GPViewer(File gp) {
        // Passes false as the second GlobalPerms argument and announces the file before any report
        // is printed.
        super(gp, false);
        System.out.println("Viewing " + gp.toString());
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    void View(String option) {
        // A null option, left when no option letter was given, selects the PT report, matching the
        // default stated in usage.
        if (option == null) {
            option = "p";
        }
        // Installs and packages are loaded first for every option, including f and v, which use
        // neither.
        List installs = this.getInstalls();
        List p = this.getPackages();
        // The option is a single letter, so at most one of these tests matches; main only ever
        // sets one of the six letters handled here.
        if (option.equals("c")) {
            this.getComponentsPerPackage(p);
        }
        if (option.equals("f")) {
            this.getFileInfo(fileName);
        }
        if (option.equals("i")) {
            this.listInstallHistory(installs);
        }
        if (option.equals("l")) {
            this.getInstallsPerPackage(p, installs);
        }
        if (option.equals("p")) {
            this.getPtsPerPackage(p, installs);
        }
        if (option.equals("v")) {
            this.getFileVersionOnly(fileName);
        }
    }

    /**
     * explain how to use the beast, then exit
     * @param msg message printed before the usage text
     */
    public static void usage(String msg) {
        System.out.println(msg);
        System.out.println(
            "Usage: java -cp installer.jar com.lorrovia.install.GPViewer [c | i | h | l | p | f <filename> | v <filename>] <GlobalPerms>");
        System.out.println("    c - list Components per Package installed");
        System.out.println("    f < file> - list information about a particular file");
        System.out.println("    h - help, prints this usage");
        System.out.println("    i - list Install history");
        System.out.println("    l - list Install history for each Package");
        System.out.println("    p - list PTs for each package installed, this is the default if no switches are passed");
        System.out.println("    v < file> - list only version information about a particular file");
        System.out.println("");
        System.out.println("    <GlobalPerms> file to view is always required");
        System.out.println("    For information about a specific file");
        System.out.println("      -v gives only the version while -f gives all the information");
        System.out.println("    For various views into the install history.");
        System.out.println("      -c lists the Components installed for each package");
        System.out.println("      -i lists all the Installs in order");
        System.out.println("      -l Lists the install history for each package installed");
        System.out.println("      -p lists the PT fixes for each package installed.");
        System.out.println("");
        System.out.println("Usage: can also be launched from any jar containing the installer classes using the -g switch.");
        System.out.println("    java -jar product.jar -g [switches to GPViewer] instanceName");

        // Exit status 1 is used even for -h, and main's later steps depend on this call not
        // returning.
        System.exit(1);
    }

    /**
     * List the install history of each package
     * @param p
     *            the list of packages
     * @param installs
     *            the list of installs for each package
     */
    public void getInstallsPerPackage(List p, List installs) {
        String sku;
        String psku;
        Iterator j;
        Iterator i = p.iterator();
        while (i.hasNext()) {
            Info pkg = (Info) i.next();
            sku = pkg.getSku();
            System.out.println("Package " + pkg.getName() + ": " + sku + " " + pkg.getVersion());
            // Installs are rescanned in full for every package, printing those whose SKU matches
            // case-insensitively, in list order.
            j = installs.iterator();
            InstallInfo info;
            while (j.hasNext()) {
                info = (InstallInfo) j.next();
                psku = info.getSku();
                if (sku.equalsIgnoreCase(psku)) {
                    System.out.print("  JarName = " + info.getJarName());
                    System.out.print("    InstallID = " + info.getInstallId());
                    System.out.print("    Date = " + info.getDate());
                    System.out.print("    Version = " + info.getVersion());
                    System.out.println("    Type = " + info.getType());
                    String pt = info.getPT();
                    // A PT string that is empty or a single space is treated as none and not
                    // printed.
                    if (!(pt.equals("") || pt.equals(" "))) {
                        System.out.println("    PTs = " + pt);
                    }
                }
            }
        }
    }

    /**
     * List all the PTs applied since the base install of each package
     * @param p
     *            the list of packages
     * @param installs
     *            the list of installs for each package
     */
    public void getPtsPerPackage(List p, List installs) {
        String sku;
        String psku;
        String ptString;
        Iterator j;
        Iterator i = p.iterator();
        while (i.hasNext()) {
            Info pkg = (Info) i.next();
            sku = pkg.getSku();
            // Base install ID of the package; it and each install's getId value must be decimal
            // integers, or Integer.valueOf throws NumberFormatException.
            int baseID = Integer.valueOf(pkg.getInstallId()).intValue();
            System.out.println("Base Package: " + pkg.getName() + ": " + sku + " " + pkg.getVersion());
            Set pt = new HashSet();
            List patches = new ArrayList();
            j = installs.iterator();
            InstallInfo info;
            while (j.hasNext()) {
                info = (InstallInfo) j.next();
                psku = info.getSku();
                int id = Integer.valueOf(info.getId()).intValue();
                // Only installs of the same SKU with an ID strictly greater than the base count as
                // patches; an install whose ID equals the base ID is excluded.
                if (id > baseID && sku.equalsIgnoreCase(psku)) {
                    patches.add(info.getJarName());
                    ptString = info.getPT();
                    if (ptString.length() > 0) {
                        // Splits on each single whitespace character and collects tokens in a set,
                        // so a PT repeated across installs is shown once: "12 7" then "7" gives
                        // {12, 7}.
                        String[] pts = ptString.split("\\s");
                        for (int k = 0; k < pts.length; k++) {
                            if (!pt.contains(pts[k])) {
                                pt.add(pts[k]);
                            }
                        }
                    }
                }
            }

            // Display the patches installed since the last base install
            if (patches.size() > 0) {
                Iterator patchIterator = patches.iterator();
                while (patchIterator.hasNext()) {
                    System.out.println("  " + (String) patchIterator.next());
                }
            }
            else {
                System.out.println("  No patches have been installed since the last Service Pack.");
            }

            // A sorted list of PTs grouped by package
            if (pt.size() > 0) {
                System.out.print("  PTs = ");
                // Tokens are parsed as ints so they sort numerically rather than as text: {12, 7}
                // prints " 7 12"; any non-numeric token makes Integer.parseInt throw.
                int[] ptList = new int[pt.size()];
                Iterator k = pt.iterator();
                int ptIndex = 0;
                while (k.hasNext()) {
                    ptList[ptIndex++] = Integer.parseInt((String) k.next());
                }
                Arrays.sort(ptList);
                for (int m = 0; m < ptList.length; m++) {
                    System.out.print(" " + ptList[m]);
                }
                System.out.println();
            }
            else {
                System.out.println("  No PTs listed since last Service Pack");
            }
        }
    }

    /**
     * List the components for each package installed
     * @param p the list of installed packages
     */
    public void getComponentsPerPackage(List p) {
        List c;
        Iterator i = p.iterator();
        while (i.hasNext()) {
            Info pkg = (Info) i.next();
            // Components come from the inherited lookup by package name, while the header prints
            // the SKU.
            c = this.getComponentsForPackage(pkg.getName());
            System.out.println("Package " + pkg.getName() + ": " + pkg.getSku());
            Iterator j = c.iterator();
            Info component;
            while (j.hasNext()) {
                component = (Info) j.next();
                System.out.print("   Component: ");
                System.out.print(component.getName());
                System.out.print(" ");
                System.out.println(component.getDescription());
            }
        }

    }

    /**
     * List the packages that are installed
     * @param p the list of installed packages
     */
    public void getInstalledPackages(List p) {
        // Prints one line per package, name then SKU, in list order.
        Iterator i = p.iterator();
        while (i.hasNext()) {
            Info pkg = (Info) i.next();
            System.out.println("Package: " + pkg.getName() + "    SKU: " + pkg.getSku());
        }
    }

    /**
     * List the installation history
     * @param installs the list of installs
     */
    public void listInstallHistory(List installs) {
        // Prints installs in the order the caller's list holds them, one header line per install
        // ID followed by details and any PTs.
        Iterator i = installs.iterator();
        while (i.hasNext()) {
            InstallInfo info = (InstallInfo) i.next();
            System.out.println("InstallID = " + info.getInstallId());
            System.out.print("  JarName = " + info.getJarName());
            System.out.print("    Date = " + info.getDate());
            System.out.print("    SKU = " + info.getSku());
            System.out.print("    Version = " + info.getVersion());
            System.out.println("    Type = " + info.getType());
            String pt = info.getPT();
            if (!(pt.equals("") || pt.equals(" "))) {
                System.out.println("    PTs = " + pt);
            }
        }
    }

    /**
     * Simple information about the file passed to this method
     * @param fileName the file
     */
    public void getFileInfo(String fileName) {
        // getFile returns null for a path not recorded, which is reported as an error instead of
        // failing.
        FileInfo info = this.getFile(fileName);
        if (info == null) {
            System.out.println("Error: " + fileName + " does not exist in GlobalPerms.");
        }
        else {
            System.out.println("File: " + info.getFilePath());
            System.out.println("\tComponent: " + info.getComponentSku());
            System.out.println("\tInstallID: " + info.getInstallId());
            System.out.println("\tVersion: " + info.getFileVersion());
            System.out.println("\tOwner: " + info.getOwner());
            System.out.println("\tLink: " + info.getLinkPath());
            // All three mode values go on one tab-separated line.
            System.out.println("\tPermissions: " + info.getMode() + "\t" + info.getMode2() + "\t" + info.getMode3());
        }
    }

    /**
     * the version of the file specified in the call to this method
     * @param fileName the file of interest
     */
    public void getFileVersionOnly(String fileName) {
        FileInfo info = this.getFile(fileName);
        if (info == null) {
            System.out.println("Error: " + fileName + " does not exist in GlobalPerms.");
        }
        else {
            // Echoes the name as given rather than the stored path, followed by a tab and the
            // version, one line per call.
            System.out.println(fileName + "\t" + info.getFileVersion());
        }
    }
}
