/*
 * Command-line viewer that prints reports from a GlobalPerms file about packages, install history,
 * components, PTs and single files. main parses the options with Commons CLI and checks them, and
 * every failure goes through usage, which exits with its own code. It then resolves the positional
 * argument to a file, either a direct path or an instance name looked up through BatchInstaller.
 * It builds a GPViewer on that file and stores the -f or -v file name in a field before calling
 * displayGP. displayGP runs each requested report in a fixed order, and with no report option it
 * falls back to the per-package PT report.
 */
package com.lorrovia.install;

import com.lorrovia.delivery.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * 
 * Utility displays GlobalPerms file info
 */
public class GPViewer extends GlobalPerms {

	/**
	 * Path that the -f and -v reports look up; it stays null when neither option carries a
	 * non-empty value.
	 */
	private String fileName;
	
    public static void main(String[] args) {

		Options options = defineCommandLine();
		CommandLineParser parser = new PosixParser();
		CommandLine cmd = null;
		try {
			cmd = parser.parse( options, args );
		} catch ( ParseException e ) {
			// usage always ends in System.exit, so execution never continues past here with cmd
			// still null.
			usage( e.getMessage(), options, 1 );
		}

		if ( cmd.hasOption( "help" ) ) {
			usage( "", options, 0 );
		}
		
		// Both options fill the single fileName field, so allowing both would let one value
		// silently replace the other; exit code 2.
		if ( (cmd.hasOption( "file" )) && (cmd.hasOption( "fileversion" )) ) {
			usage( "Error: can only specify one file or fileversion", options, 2 );
		}

		// Exactly one positional argument is required: an existing GlobalPerms path or an instance
		// name (exit code 3 otherwise).
		if ( cmd.getArgs().length != 1 ) {
			usage( "Error: GlobalPerms file must be specified.", options, 3 );
		}
		
		String pkgName = cmd.getArgs()[0];
		File instanceGP = null;
		// A non-existent path is read as an instance name; the installer is initialized with the
		// optional -j product jar before the instance is set and its GlobalPerms file is
		// requested.
		if ( pkgName != null && ! (new File(pkgName)).exists() ) {
			//not a file, so treat the argument as an instance name
			BatchInstaller installer = new BatchInstaller(null, false, false, false, null, null);
			installer.initialize( cmd.getOptionValue("prodjar"), null );
			installer.setInstanceNames( pkgName );
			instanceGP = installer.getGlobalPerms(false).getPermsFile();
		}
		
		
		// The check above leaves at most one of the two options present, so this picks whichever
		// is present and is null when neither is.
		String file = cmd.hasOption("file") ?
				cmd.getOptionValue("file") :
				cmd.getOptionValue("fileversion");

		// The resolved instance file is used only if it exists; otherwise the raw argument is
		// used, which fails the next check with exit code 4 when neither exists.
		File gpFile = instanceGP != null &&  instanceGP.exists() ?
				instanceGP : 
				new File(cmd.getArgs()[0]);
		if ( ! gpFile.exists() ) {
			usage("Error: GlobalPerms file '" + gpFile + "' does not exist.",
					options,
					4);
		}

		
		GPViewer gpv = new GPViewer(gpFile);

		// An empty option value leaves fileName null rather than blank.
		if ( file != null && !file.equals("") ) {
			gpv.setFileName(file);
		}
		
		gpv.displayGP(cmd);
    }		

    /**
     * Prints the path being viewed before any report output.
     */
    public GPViewer(File gp) {
    	super(gp, false);
    	System.out.println("Viewing " + gp.toString());
    }
    
    void setFileName(String fileName) {
    	this.fileName = fileName;
    }
    
    void View(CommandLine cmd) {
    	displayGP(cmd);
    }
    
	/**
	 * Reads the install and package lists once and shares them across the reports; output order is
	 * always c, f, i, l, p, v, whatever order the options were typed in.
	 */
	void displayGP(CommandLine cmd) {

		List<? extends GlobalPerms.InstallInfo> installs = getInstalls();
		List<? extends GlobalPerms.Info> p = getPackages();

		if ( cmd.hasOption( "c" ) ) {
			//list what components are actually installed
			getComponentsPerPackage(p);
		}

		//
		//display properties for a file
		//
		if ( cmd.hasOption( "f" ) ) {
			getFileInfo(fileName);
		}

		if ( cmd.hasOption( "i" ) ) {
			listInstallHistory(installs);
		}

		//
		//display install history for each package
		//
		if ( cmd.hasOption( "l" ) ) {
			getInstallsPerPackage(p, installs);
		}

		if ( cmd.hasOption( "p" ) ) {
			getPtsPerPackage(p, installs);
		}

		if ( cmd.hasOption( "v" ) ) {
			//display only the version of a file
			getFileVersionOnly(fileName);
		}

		
		// With none of the six report options given (for example only -j), the PT report is shown
		// by default.
		if ( !(cmd.hasOption( "c" ) || cmd.hasOption( "f" ) || cmd.hasOption( "i" ) || cmd.hasOption( "l" ) || cmd.hasOption( "p" ) || cmd.hasOption( "v" )) ) {
			//if no show options passed then assume PT
			getPtsPerPackage(p, installs);
		}
		
	}		

    /**
     * Exit codes used with these options: 0 for help, 1 for a parse error, 2 for both file
     * options, 3 for a wrong argument count, and 4 for a missing file.
     */
    private static Options defineCommandLine() {
		Options options = new Options();

		options.addOption(  new Option( "c", "components", false,
			"list Components per Package installed" ) );
		options.addOption(  new Option( "f", "file", true,
				"list information about a particular file" ) );
		options.addOption(  new Option( "g", "gpviewer", false, "GlobalPerms Viewer" ) );
		options.addOption(  new Option( "i", "installs", false, "list Install history" ) );
		options.addOption(  new Option( "j", "prodjar", true, 
				"specify another product Jar file to discover instances" ) );
		options.addOption(  new Option( "l", "packages", false, "list Install history for each Package" ) );
		options.addOption(  new Option( "p", "pt", false, 
				"list PTs for each package installed" +
				", this is the default if no switches are passed" ) );
		options.addOption(  new Option( "v", "fileversion", true,
				"list only version information about a particular file" ) );
		options.addOption(  new Option( "?", "help", false, "help, prints this usage" ) );
		return options;
	}
	
	/**
	 * Writes a non-empty message to stderr, prints help 160 columns wide, then exits; it never
	 * returns.
	 */
	private static void usage(String msg, Options options, int exitCode) {
		if ( msg != null && msg.length() > 0) {
			System.err.println(msg);
		}

		String helpMsg = Util.getJarAndClassName() +  
			" [-cilp?] [-f <filename> | -v <filename>]" +
			" GlobalPermsFile|instanceName";
		HelpFormatter help = new HelpFormatter();
		help.printHelp( 160, helpMsg, "Java Installer GlobalPerms Viewer",
				options, "" );
		System.exit(exitCode);		
	}

	
	/**
	 * For each package, every install record with the same SKU is listed, compared
	 * case-insensitively; the PT line is skipped when the PT string is empty or a single space.
	 */
	public void getInstallsPerPackage(List<? extends GlobalPerms.Info> p, List<? extends GlobalPerms.InstallInfo> installs) {
		for (Info pkg : p) {
			String sku = pkg.getSku();
			System.out.println("Package " + pkg.getName() + ": " + sku + " " + pkg.getVersion());
			for (InstallInfo info : installs) {
				String psku = info.getSku();
				if ( sku.equalsIgnoreCase(psku)) {
					System.out.print("  JarName = " + info.getJarName());
					System.out.print("    InstallID = " + info.getInstallId());
					System.out.print("    Date = " + info.getDate());
					System.out.print("    Version = " + info.getVersion());
					System.out.println("    Type = " + info.getType());
					String pt = info.getPT();
					if ( ! pt.equals("") && ! pt.equals(" ") ) {
						System.out.println("    PTs = " + pt);
					}
				}
			}
		}
	}

	/**
	 * An install counts as a patch when its id is greater than the package's install id and its
	 * SKU matches; for example, with base id 5, records 6 and 8 are listed and record 5 is not. A
	 * non-numeric id throws NumberFormatException.
	 */
	public void getPtsPerPackage(List<? extends GlobalPerms.Info> p, List<? extends GlobalPerms.InstallInfo> installs) {
		for (Info pkg : p) {
			String sku = pkg.getSku();
			int baseID = Integer.valueOf(pkg.getInstallId());
			System.out.println("Base Package: " + pkg.getName() + ": " + sku + " " + pkg.getVersion());
			Set<String> pt = new HashSet<String>();
			List<String> patches = new ArrayList<String>();
			for (InstallInfo info : installs) {
				String psku = info.getSku();
				int id = Integer.valueOf(info.getId());
				if (id > baseID && sku.equalsIgnoreCase(psku)) {
					patches.add(info.getJarName());
					String ptString = info.getPT();
					if ( ptString.length() > 0) {
						// Splitting on single whitespace characters yields empty tokens for
						// doubled spaces, which the length check drops; for example, "12 7  12"
						// adds only 12 and 7 to the set.
						String[] pts = ptString.split("\\s");
						for (int k = 0; k < pts.length; k++) {
							if ( pts[k].length() > 0 && ! pt.contains( pts[k] ) ) {
								pt.add( pts[k]);
							}
						}
					}
				}
			}
			if ( patches.size() > 0) {
				for (String jarName : patches) {
					System.out.println("  " + jarName);
				}
			} else {
				System.out.println("  No patches have been installed since the last Service Pack.");
			}

			if ( pt.size() > 0) {
				System.out.print("  PTs = ");
				// PTs are parsed to ints and sorted numerically, so 7 prints before 12, giving " 7
				// 12". Any non-numeric PT token throws NumberFormatException here.
				int[] ptList = new int[pt.size()];
				int index = 0;
				for (String k : pt) {
					ptList[index++] = Integer.parseInt(k);
				}
				Arrays.sort(ptList);
				for (int m = 0; m < ptList.length; m++) {
					System.out.print(" " + ptList[m]);
				}
				System.out.println();				
			} else {
				System.out.println("  No PTs listed since last Service Pack");
			}
		}
	}

	/**
	 * Components are fetched per package by name, so packages with equal names list the same
	 * components.
	 */
	public void getComponentsPerPackage(List<? extends GlobalPerms.Info> p) {
		for (Info pkg : p) {
			System.out.println("Package " + pkg.getName() + ": " + pkg.getSku());
			for (Info component : getComponentsForPackage(pkg.getName())) {
				System.out.print("   Component: ");
				System.out.print(component.getName());
				System.out.print(" ");
				System.out.println(component.getDescription());
			}
		}
	}

	public void getInstalledPackages(List<Info> p) {
		for (Info pkg : p) {
			System.out.println("Package: " + pkg.getName() + "    SKU: " + pkg.getSku());
		}
	}

	/**
	 * Prints every install record in list order with its PTs, applying the same
	 * empty-or-single-space PT rule as getInstallsPerPackage.
	 */
	public void listInstallHistory(List<? extends GlobalPerms.InstallInfo> installs) {
		for (InstallInfo info : installs) {
			System.out.println("InstallID " + info.getInstallId());
			System.out.print("  JarName = " + info.getJarName());
			System.out.print("    Date = " + info.getDate());
			System.out.print("    SKU = " + info.getSku());
			System.out.print("    Version = " + info.getVersion());
			System.out.println("    Type = " + info.getType());
			String pt = info.getPT();
			if ( ! pt.equals("") && ! pt.equals(" ") ) {
				System.out.println("    PTs = " + pt);
			}
		}		
	}

	/**
	 * getFile returning null is reported on stdout and does not change the exit status.
	 */
	public void getFileInfo(String fileName) {
		FileInfo info = getFile(fileName);
		if ( info == null ) {
			System.out.println("Error: file '" + fileName + "' does not exist in GlobalPerms.");
		} else {
			System.out.println("File: " + info.getFilePath() );
			System.out.println("\tComponent: " + info.getComponentSku() );
			System.out.println("\tInstallID: " + info.getInstallId() );
			System.out.println("\tVersion: " + info.getFileVersion() );
			System.out.println("\tOwner: " + info.getOwner());
			System.out.println("\tLink: " + info.getLinkPath());
			System.out.println("\tPermissions: " + info.getMode() + "\t" + info.getMode2() + "\t" + info.getMode3());
		}
	}

	/**
	 * Prints the requested name and the version separated by a tab, one line per lookup.
	 */
	public void getFileVersionOnly(String fileName) {
		FileInfo info = getFile(fileName);
		if ( info == null ) {
			System.out.println("Error: file '" + fileName + "' does not exist in GlobalPerms.");
		} else {
			System.out.println(fileName + "\t" + info.getFileVersion());
		}
	}

}
