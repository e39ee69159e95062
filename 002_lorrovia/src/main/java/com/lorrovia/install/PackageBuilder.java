/*
 * Reads a tree of install perms XML files and turns it into a package jar, a staging directory or
 * a tab-separated report of files. main parses the flags, builds a PackageBuilder, optionally
 * loads a patch list, then lets the inner PermsReader parse the perms file. The reader's start and
 * end callbacks assemble Package, Component, SubComponent and CFile objects, applying Role,
 * Product, Resource and Bucket definitions as they arrive. Each element extends Base, whose
 * hardware letters are matched against the builder's osLetter to decide whether it applies on this
 * platform. Building writes the applicable files plus a regenerated Perms XML into a jar, can add
 * a native library save file and an installer jar, and may wrap the result in a zip; printError
 * counts problems, and main exits 1 when any were counted.
 */
package com.lorrovia.install;

import com.lorrovia.delivery.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 *
 *  This class reads install perms to determine which components and files are
 *  required.  It builds a package from those files.
 */
public class PackageBuilder {

	/**
	 * Cached Util class, filled lazily by parsePerms through classForName; its class loader is
	 * then used to look up this class's own .class resource.
	 */
	static Class utilClass;

	public final static String REVISION_ID = "$Id: PackageBuilder.java,v 1.22.2.5.2.8 2009/02/12 20:59:41 devuser Exp $";
	public final static String REVISION_TAG = "$Name: delivery_1_4_14 $";
	/**
	 * Failures are printed with a stack trace and the build carries on; this path does not go
	 * through printError, so it does not raise the error count that decides main's exit status.
	 */
	private static void addFile(ZipOutputStream zos, File from, String toName) {
		try {
			Util.addFile(zos, from, toName);
		} catch (IOException e) {
			System.err.println("Error: Failed to add " + from.getPath() + ": " +
				e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Runs in one of three modes: -r prints a report and exits 0; -s without -p stages files;
	 * anything else builds a jar. Every invocation needs exactly one trailing argument, the perms
	 * file, and at least one of -p, -r or -s.
	 */
	public static void main(String argv[]) {

		// opti indexes the argument being parsed; option parsing stops at the first argument that
		// does not start with "-", which must then be the only one left.
		int opti = 0;
		boolean opt_D = false;
		String opt_r = null;
		boolean opt_z = false;
		// Starts from the platform letter reported by Util and can be overridden by -h; it later
		// decides which hardware-tagged elements are valid.
		char osLetter = Util.getOsLetter();
		String opt_p = null;
		String opt_v = null;
		String py = null;
		String jar = null;
		String patchFile = null;
		String opt_s = null;

		// One dash argument may hold several flags, e.g. "-Dz" sets both opt_D and opt_z. Flags
		// that take a value use the rest of the same argument ("-p/out") or, when nothing follows,
		// the next argument ("-p /out").
		while (argv.length > opti && argv[opti].startsWith("-")) {
			for (int i = 1; i < argv[opti].length(); i++)
				switch (argv[opti].charAt(i)) {
				case 'D':
					opt_D = true;
					break;
				case 'f':
					// For "-fpatch.txt" the value is "patch.txt"; for "-f" alone the substring is
					// empty and the next argument is taken instead.
					patchFile = argv[opti].substring(i + 1);
					if (patchFile.equals("")) {
						opti++;
						if (opti == argv.length)
							usage("Error: No value given for -f: please, " +
								"provide a file with a list of files to be" +
								" included in the patch.");
						patchFile = argv[opti];
					}
					// Setting i to the length of the current argument ends the inner loop, so the
					// value's characters are never read as flags. When the value came from the
					// next argument, argv[opti] already points at it, so the same statement covers
					// both forms.
					i = argv[opti].length();
					break;
				case 'h':
					// -h takes exactly one character. With "-hN" the letter after 'h' is read;
					// with "-h N" parsing moves to the next argument and i is reset to 0 so its
					// first character is read.
					i++;
					if (i == argv[opti].length()) {
						i = 0;
						opti++;
						if (opti == argv.length)
							usage("Error: No value given for -h");
					}
					osLetter = argv[opti].charAt(i);
					i = argv[opti].length();
					// i now equals the argument length, so continue simply ends the for loop, the
					// same effect as break in the other cases.
					continue;

				case 'i':
					jar = argv[opti].substring(i + 1);
					if (jar.equals("")) {
						opti++;
						if (opti == argv.length)
							usage("Error: No value given for -i");
						jar = argv[opti];
					}
					i = argv[opti].length();
					break;
				case 'n':
					py = argv[opti].substring(i + 1);
					if (py.equals("")) {
						opti++;
						if (opti == argv.length)
							usage("Error: No value given for -n");
						py = argv[opti];
					}
					i = argv[opti].length();
					break;
				case 'p':
					opt_p = argv[opti].substring(i + 1);
					if (opt_p.equals("")) {
						opti++;
						if (opti == argv.length)
							usage("Error: No value given for -p");
						opt_p = argv[opti];
					}
					i = argv[opti].length();
					break;
				case 'r':
					// The value is lowercased, so "-rBS" selects the same columns as "-rbs".
					opt_r = argv[opti].substring(i + 1).toLowerCase();
					if (opt_r.equals("")) {
						opti++;
						if (opti == argv.length)
							usage("Error: No value given for -r");
						opt_r = argv[opti].toLowerCase();
					}
					i = argv[opti].length();
					break;
				case 's':
					opt_s = argv[opti].substring(i + 1);
					if (opt_s.equals("")) {
						opti++;
						if (opti == argv.length)
							usage("Error: No value given for -s");
						opt_s = argv[opti];
					}
					i = argv[opti].length();
					break;
				case 'v':
					opt_v = argv[opti].substring(i + 1);
					if (opt_v.equals("")) {
						opti++;
						if (opti == argv.length)
							usage("Error: No value given for -v");
						opt_v = argv[opti];
						// When the value comes as its own argument and is the literal placeholder
						// text, it becomes a timestamp version in the form alpha.yyyyMMddHHmmss.
						if (opt_v.equals("@PRODNUM@.@BUILDNUM@"))
							opt_v = new java.text.SimpleDateFormat(
								"'alpha'.yyyyMMddHHmmss").format(
								new java.util.Date());
					}
					i = argv[opti].length();
					break;
				case 'z':
					opt_z = true;
					break;
				default:
					usage("Unknown flag " + argv[opti].charAt(i));
				}
			// Moves past the flag argument; when a value was taken from the next argument, opti
			// already points at that value, so this step moves past it too.
			opti++;
		}

		// After the flags exactly one argument must remain: zero or two or more both end in usage,
		// which exits.
		if (argv.length - opti < 1)
			usage("Error: Missing parameter(s)");
		else if (argv.length - opti > 1)
			usage("Error: Too many parameters");

		// The hardware letter must be one of the accepted characters; Base.isValid later looks it
		// up in each element's hardware string.
		if ("NWHT2RLIQ".indexOf(osLetter) < 0)
			usage("Error: hard flag must be one of 'NWHT2RLIQ'");

		if (opt_p == null && opt_r == null && opt_s == null)
			usage("Error: Must specify -p, -r or -s");
		// The whole -r value must consist of those letters; each letter present switches on one
		// report column below.
		if (opt_r != null && !opt_r.matches("[bsdptl]+"))
			usage("Error: -r option must be one or more of 'b', 's', 'd', "
					+ "'p' or 't'");

		// The perms file's parent directory becomes permsDir, against which nested perms file
		// names are resolved by makeFile and loadRoles.
		File permsFile = new File(argv[opti]);
		if (!permsFile.exists()) {
			System.err.println("Error: perms file does not exist");
			System.exit(1);
		}
		PackageBuilder builder = new PackageBuilder(opt_v, opt_D, permsFile
				.getParentFile(), osLetter);

		// The patch list must be loaded before parsing, because PermsReader reads patchFiles and
		// ptList while building packages and endFILE drops files that are not in the patch.
		if (patchFile != null) {
			try {
				builder.setPatchList(patchFile);
			} catch (IOException e) {
				System.err.println("Error: reading patch file - "
						+ e.getMessage());
				System.exit(1);
			}
		}
		builder.loadPackages(opt_D, permsFile);

		// Report mode exits with status 0 straight after printing, without looking at the error
		// count.
		if (opt_r != null) {
			ReportOptions opts = new ReportOptions();
			opts.buildPath = opt_r.indexOf('b') >= 0;
			opts.stagePath = opt_r.indexOf('s') >= 0;
			opts.deployPath = opt_r.indexOf('d') >= 0;
			opts.fileType = opt_r.indexOf('t') >= 0;
			opts.permissions = opt_r.indexOf('p') >= 0;
			opts.link = opt_r.indexOf('l') >= 0;
			builder.report(opts);
			System.exit(0);
		}

		// -s alone stages the deliverables; -p, with or without -s, builds the jar, using the
		// stage directory as the file source when one is given.
		if (opt_s != null && opt_p == null)
			builder.stage(opt_s);
		else
			builder.buildPackages(opt_p, opt_s, opt_z, jar, py);

		// Exit status is 1 when printError was called at least once during loading or building,
		// and 0 otherwise.
		if (builder.hasErrors())
			System.exit(1);
	}

	/**
	 * Prints the message and the usage text, then exits 1, so no call to usage ever returns to its
	 * caller.
	 */
	private static void usage(String msg) {
		if (msg != null && msg.length() > 0)
			System.err.println("Error: " + msg);

		System.err
				.println("Usage: buildpkg [-z] -p packagedir [-n name] [-i installer.jar] [-v version] [-f patchfile] package");
		System.err
				.println("       buildpkg [-z] -s stagedir -p packagedir [-i installer.jar] [-f patchfile] package");
		System.err.println("       buildpkg -s stagedir package");
		System.err.println("       buildpkg -r[bsdptl] [-h hard] package");
		System.err.println("");
		System.err.println("  flags");
		System.err
				.println("    -f - Patch file containing lines of the format:");
		System.err.println("         deploy-path ");
		System.err.println("    -h - hardware letter");
		System.err.println("    -i - installer jar");
		System.err.println("    -n - base name for the jar/zip file");
		System.err.println("    -p - package directory");
		System.err
				.println("    -r - create report of files to be packaged.  Specify what to display:");
		System.err
				.println("         b - build path, s - stage path, d - deploy path, p - permissions, t - file type, l - links");
		System.err.println("    -s - stage directory");
		System.err.println("    -v - package version");
		System.err.println("    -z - create a zip file");
		System.exit(1);
	}

	/**
	 * Count of reported errors; only printError increments it, and hasErrors reads it.
	 */
	private int errors = 0;
	private char osLetter;

	/**
	 * Packages built by the reader; set by loadPackages and read by report, stage and
	 * buildPackage.
	 */
	private List packages = null;

	/**
	 * Maps each deploy path to the Component that first delivered it. writePackage resets it for
	 * every package and CFile.addFiles uses it to report two files deploying to the same path.
	 */
	private Map deployedFiles;

	/**
	 * Deploy paths of the files in the patch, mapped to their lines in the
	 * patch file. Null unless a patch is being built.
	 */
	private Map patchFiles;

	/**
	 * Base name taken from the perms root element through setBaseName; when it is absent
	 * buildPackages falls back to the SKU of the single package.
	 */
	private String packageBaseName;

	private File permsDir = null;

	/**
	 * Running size of the sub component being added; SubComponent.addFiles zeroes it and
	 * CFile.addFiles adds each file's size rounded up to whole 4096-byte blocks.
	 */
	private int scSize = 0;

	private boolean verbose = false;

	private String version = null;

	/**
	 * Entry names already written by Resource.addFiles, so a resource with the same name goes into
	 * the jar at most once per build.
	 */
	private Set zipContents = new HashSet();

	/**
	 * Value from a "PT:" line of the patch file; when set, it replaces the pt attribute of every
	 * package.
	 */
	private String ptList = null;
	/**
	 * CFile objects of type q, m and i are gathered here by CFile.addFiles instead of being
	 * zipped; buildPackage turns them into a native library save file when osLetter is 'Q'.
	 */
	private List qFiles = new ArrayList();
	private List mFiles = new ArrayList();
	private List iFiles = new ArrayList();

	/**
	 * A non-null version replaces the versions of every package, component, sub component and file
	 * read later; opt_D turns on verbose messages.
	 */
	public PackageBuilder(String version, boolean opt_D, File permsDir,
			char osLetter) {
		this.version = version;
		verbose = opt_D;
		this.osLetter = osLetter;
		this.permsDir = permsDir;
	}

	/**
	 * Runs one native command through Util.runiSeriesCmd with an environment built from the
	 * current one. On a non-zero return and showError set, every captured log line is printed with
	 * a leading "*". Failures are never counted as errors and never stop the caller.
	 */
	void processISeriesCommand(String command, boolean showError) {
		System.out.println("Running command: " + command);
		List log = new ArrayList();
		String[] envvars = Util.makeEnv(Util.getEnv());

		int rtn = Util.runiSeriesCmd(log, command, envvars);
		if (rtn != 0 && showError) {
			System.err.println("Error:");
			Iterator i = log.iterator();
			while (i.hasNext()) {
				String l = i.next().toString();
				System.err.println("*" + l);
			}
		}
	}

	/**
	 * Build a zip or jar file for this package.
	 * 
	 * @param packageDir
	 *            The directory to write the zip file to.
	 * @param verbose
	 *            True for verbose mesages.
	 * @param env
	 *            A map of bucket names to paths.
	 */
	void buildPackage(String packageDir, String stageDir, boolean verbose,
			boolean opt_z, Map env, String installerJar, String packageBaseName) {

		// Writes the jar, then a temporary Perms file holding the regenerated XML for all
		// packages, then the optional native save file and installer jar entries, and finally the
		// optional zip wrapper.
		System.out.println("Creating package " + packageBaseName);
		String jarName = packageBaseName + ".jar";
		// The jar is named after packageBaseName, e.g. "pkg" with packageDir "/out" gives
		// "/out/pkg.jar".
		String jarPath = packageDir + File.separatorChar + jarName;

		System.out.println("Writing " + jarName);
		ZipOutputStream zos;
		try {
			zos = new ZipOutputStream(new FileOutputStream(jarPath));
		} catch (FileNotFoundException e) {
			printError("Could not create " + jarPath);
			return;
		}

		PrintStream out = null;
		// Temporary Perms file in packageDir: written while packages are added, then copied into
		// the jar as "Perms" and deleted afterwards.
		String stagePerms = packageDir + File.separatorChar + "Perms";
		try {
			FileOutputStream fos = new FileOutputStream(stagePerms);
			out = new PrintStream(fos);
			if (verbose)
				System.out.println("Writing " + stagePerms);
			// The root element is opened before any package writes its INSTALLPACKAGE block and is
			// closed only after all packages have been written.
			out.println("<LAWSON_INSTALL_PACKAGE_PERMS>");
		} catch (FileNotFoundException e) {
			printError("Could not create " + stagePerms);
		}

		boolean hasDeliverables = false;
		// Each package streams its files into zos and its XML into out; the build counts as having
		// deliverables when any package reports at least one sub component with files.
		Iterator i = packages.iterator();
		while (i.hasNext()) {
			Package p = (Package) i.next();
			if (p.writePackage(zos, out, stageDir, verbose, env, packageBaseName)) {
				hasDeliverables = true;
			}
		}

		// With nothing to deliver, the partial jar and the Perms file are deleted and the process
		// exits 1 at once.
		if (!hasDeliverables) {
			System.err.println("There are no deliverables for this product.");
			try {
				zos.close();
			} catch (IOException e) {
			}
			new File(jarPath).delete();
			out.close();
			new File(stagePerms).delete();
			System.exit(1);
		}

		// out is null when the Perms file could not be created; in that case no Perms entry is
		// added to the jar.
		if (out != null) {
			out.println("</LAWSON_INSTALL_PACKAGE_PERMS>");
			out.close();
			String permsName = "Perms";
			if (verbose)
				System.out.println("Adding " + permsName);
			addFile(zos, new File(stagePerms), permsName);
		}

		// The native save file is made only on the 'Q' platform and only when at least one of the
		// three queued lists has entries.
		if ((osLetter == 'Q')
				&& (!qFiles.isEmpty() || !iFiles.isEmpty() || !mFiles
						.isEmpty())) {
			String qRelease;
			// The environment's SAVLEVEL, when present, is the target release passed to SAVLIB;
			// otherwise the fixed default is used.
			if (env.containsKey("SAVLEVEL")) {
				qRelease = env.get("SAVLEVEL").toString();
			} else {
				qRelease = "V5R3M0";
			}

			String libName;
			// The library name is the first "P" followed by digits in the base name, e.g.
			// "ABC_P1234X" gives "P1234". Without such a match the first six characters get a
			// random number from 0 to 98, e.g. "ABCDEFGH" gives "ABCDEF" plus "42".
			Pattern p = Pattern.compile("P\\d+");
			Matcher m = p.matcher(packageBaseName);

			if (m.find()) {
				libName = m.group();
			} else {
				libName = packageBaseName;
				if (libName.length() > 6) {
					libName = libName.substring(0, 6);
				}
				libName += new Random().nextInt(99);
			}

			// Names are cut to eight characters, e.g. a match "P123456789" becomes "P1234567".
			if (libName.length() > 8) {
				libName = libName.substring(0, 8);
			}

			// must be uppercase
			libName = libName.toUpperCase();

			// The save file name is the library name plus "SV", e.g. "P1234SV".
			String saveFile = libName + "SV";
			// Without a stage directory the library and save file are built here by native
			// commands; with one, a ready-made save file named after the library is read from the
			// stage directory.
			if (stageDir == null) {

				// A leftover library of the same name is deleted and recreated, so it holds only
				// the objects copied in this run.
				File isLib = new File("/QSYS.LIB/" + libName + ".LIB");
				if (isLib.exists()) { // library already exists
					System.out
							.println(libName
									+ " already exists. It will be deleted and recreated.");
					processISeriesCommand("DLTLIB LIB(" + libName + ")", true);
				}
				processISeriesCommand("CRTLIB LIB(" + libName + ") TEXT(lawson)", true);
				processISeriesCommand("CHGOBJOWN OBJ(QSYS/" + libName
						+ ") OBJTYPE(*LIB) NEWOWN(LAWSON)", true);

				// LAWEBLIB holds the save file and is created on first use.
				File isLawWeb = new File("/QSYS.LIB/LAWEBLIB.LIB");
				if (!isLawWeb.exists()) {
					System.out
							.println("LAWEBLIB library does not exist. It will be created.");
					processISeriesCommand("CRTLIB LIB(LAWEBLIB) TEXT(lawson)", true);
					processISeriesCommand("CHGOBJOWN OBJ(QSYS/LAWEBLIB) OBJTYPE(*LIB) NEWOWN(LAWSON)", true);
				}

				File isFile = new File("/QSYS.LIB/LAWEBLIB.LIB/" + saveFile
						+ ".FILE");
				// Any old save file is deleted so CRTSAVF can create an empty one.
				if (isFile.exists()) { // save file already exists
					System.out
							.println(saveFile
									+ ".FILE already exists in LAWEBLIB library. It will be deleted");
					processISeriesCommand("DLTF FILE(LAWEBLIB/" + saveFile + ")", true);
				}

				processISeriesCommand("CRTSAVF FILE(LAWEBLIB/" + saveFile + ") TEXT(lawson)", true);
				processISeriesCommand("CHGOBJOWN OBJ(LAWEBLIB/" + saveFile + ") OBJTYPE(*FILE) NEWOWN(LAWSON)", true);

				Iterator qIter = qFiles.iterator();
				while (qIter.hasNext()) {
					CFile f = (CFile) qIter.next();
					// The last dot-separated part is the object type and the rest the object name,
					// e.g. "ITEM.TYP" gives OBJ(ITEM) with OBJTYPE(*TYP); the source library is
					// the environment value of the file's build bucket.
					String[] fileParts = f.fileName.split("[.]");
					// A name without a dot has no type; it is skipped with a message and not
					// counted as an error.
					if (fileParts.length < 2) {
						// no type
						System.out
								.println("Unable to process native file: "
										+ f.fileName);
						continue;
					}

					String extension = fileParts[fileParts.length - 1];
					String fname = f.fileName.substring(0, f.fileName.length()
							- extension.length() - 1);

					processISeriesCommand("CRTDUPOBJ OBJ(" + fname + ")"
							+ " FROMLIB(" + env.get(f.bucketBuild) + ")"
							+ " OBJTYPE(*" + extension + ")" + " TOLIB("
							+ libName + ")" + " NEWOBJ(" + fname + ")", true);

					processISeriesCommand("CHGOBJOWN OBJ(" + libName + "/"
							+ fname + ") OBJTYPE(*" + extension
							+ ") NEWOWN(LAWSON)", true);

				}

				// Each i entry becomes a source physical file in the new library, unless one by
				// that name is already there, e.g. "SRCF.FILE" gives CRTSRCPF FILE(lib/SRCF).
				Iterator iIter = iFiles.iterator();
				while (iIter.hasNext()) {
					CFile f = (CFile) iIter.next();
					File temp = new File("/QSYS.LIB/" + libName + ".LIB/"
							+ f.fileName);
					if (temp.exists()) {
						continue;
					}
					String[] fileParts = f.fileName.split("[.]");
					String extension = fileParts[fileParts.length - 1];
					String srcFile = f.fileName.substring(0, f.fileName
							.length()
							- extension.length() - 1);
					processISeriesCommand("CRTSRCPF FILE(" + libName + "/" + srcFile
							+ ") RCDLEN(112)", true);
				}

				// For m entries fileName gives the member and relativePathDefault the source file,
				// both with the last extension stripped. E.g. "MBR1.X" under "SRCF.FILE" copies
				// member MBR1 of SRCF from the build library into the same-named source file,
				// which is created first if missing.
				Iterator mIter = mFiles.iterator();
				while (mIter.hasNext()) {
					CFile f = (CFile) mIter.next();

					String[] fileParts = f.fileName.split("[.]");
					String extension = fileParts[fileParts.length - 1];
					String member = f.fileName.substring(0, f.fileName.length()
							- extension.length() - 1);

					String[] srcFileParts = f.relativePathDefault
							.split("[.]");
					String extension2 = srcFileParts[srcFileParts.length - 1];
					String srcFile = f.relativePathDefault.substring(0,
							f.relativePathDefault.length() - extension2.length()
									- 1);

					File temp = new File("/QSYS.LIB/" + libName + ".LIB/"
							+ f.relativePathDefault);
					if (!temp.exists()) {
						processISeriesCommand("CRTSRCPF FILE(" + libName + "/"
								+ srcFile + ") RCDLEN(112)", true);
					}

					processISeriesCommand("CPYSRCF FROMFILE("
							+ env.get(f.bucketBuild) + "/" + srcFile + ")"
							+ " TOFILE(" + libName + "/" + srcFile + ")"
							+ " FROMMBR(" + member + ")", true);
				}

				// Objects are compressed before saving; errors here are not printed because
				// showError is false.
				processISeriesCommand("CPROBJ OBJ(" + libName + "/*ALL) OBJTYPE(*ALL)", false);

				System.out.println("********************");

				// SAVLIB runs straight through Util with a null log, and its return value is not
				// looked at.
				Util.runiSeriesCmd(null, "SAVLIB LIB(" + libName
						+ ") DEV(*SAVF) SAVF(LAWEBLIB/" + saveFile
						+ ") TGTRLS(" + qRelease + ") ACCPTH(*YES) OUTPUT(*PRINT)",
						Util.makeEnv(Util.getEnv()));

				System.out.println("********************");

				// The save file is copied to a stream file in packageDir, added to the jar, and
				// then the work library, the save file and the stream file are all removed.
				processISeriesCommand("CPYTOSTMF FROMMBR('/QSYS.LIB/LAWEBLIB.LIB/"
						+ saveFile
						+ ".FILE')"
						+ " TOSTMF('"
						+ packageDir + "/" + saveFile + ".FILE')"
						+ " STMFOPT(*REPLACE)", true);
				File sFile = new File(packageDir + "/" + saveFile + ".FILE");
				addFile(zos, sFile, saveFile + ".FILE");

				processISeriesCommand("DLTLIB LIB(" + libName + ")", false);
				processISeriesCommand("DLTF FILE(LAWEBLIB/" + saveFile + ")", false);

				sFile.delete();

			} else {
				// In staged mode the save file is expected as "<library name>.FILE" directly under
				// the stage directory.
				File sFile = new File(stageDir + File.separatorChar + libName + ".FILE");
				addFile(zos, sFile, libName + ".FILE");
			}

		}

		// Every entry of the installer jar is copied into the package jar with its original name,
		// size and time; a read failure is counted by printError but the jar is still closed and
		// kept.
		if (installerJar != null) {
			try {
				ZipFile zip = new ZipFile(installerJar);
				Enumeration entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) entries.nextElement();
					InputStream zis = zip.getInputStream(entry);
					Util.addFile(zos, entry.getName(), zis, entry.getSize(),
							entry.getTime());
					zis.close();
				}
			} catch (IOException e) {
				printError("Unable to add " + installerJar + ": "
						+ e.getMessage());
			}
		}

		// Closing writes the zip directory; the temporary Perms file is deleted whether or not the
		// close succeeds.
		try {
			zos.close();
		} catch (IOException e) {
			new File(stagePerms).delete();
			printError("Package of " + jarName + " failed");
			return;
		}

		new File(stagePerms).delete();

		// With -z the finished jar is stored inside "<base>.zip" and then deleted, so only the zip
		// remains in packageDir.
		if (opt_z) {
			String zipName = packageBaseName + ".zip";
			String zipPath = packageDir + File.separatorChar + zipName;
			System.out.println("Creating " + zipName);
			try {
				zos = new ZipOutputStream(new FileOutputStream(zipPath));
				File jarFile = new File(jarPath);

				Util.addFile(zos, jarFile, jarName);
				zos.close();
				jarFile.delete();
			} catch (Exception e) {
				printError("Package of " + zipName + " failed");
			}

		}

	}

	/**
	 * Build the package defined by this set of perms files.
	 * 
	 * @param packageDir
	 *            The directory to write the package files to.
	 * @param stageDir
	 *            The directory to stage deliverables to. If this argument is
	 *            null, they are taken from the current environment variables.
	 * @param opt_z
	 *            True if the jar should also be wrapped in a zip file.
	 * @param jarFile
	 *            The name of the installer jar to include in the package.
	 * @param py
	 *            Base name for the jar/zip file; defaults to the package base
	 *            name.
	 */
	private void buildPackages(String packageDir, String stageDir,
			boolean opt_z, String jarFile, String py) {
		Map env;
		// The bucket environment comes from Util.getEnv on a VM whose name is exactly "Classic VM"
		// and from Util.getEnvB on any other VM.
		if (System.getProperty("java.vm.name").matches("Classic VM"))
			env = Util.getEnv();
		else
			env = Util.getEnvB();

		// Without a base name from the perms root element, the SKU of the first package is used,
		// after an error is counted when there is not exactly one package.
		if (packageBaseName == null) {
			if (packages.size() != 1)
				printError("Too many packages contained in file");
			packageBaseName = ((Package) packages.get(0)).installPkgSKU;
		}

		// The -n value, when given, names the jar, the zip and the JarName attribute; otherwise
		// the base name is used.
		if (py == null)
			py = packageBaseName;

		buildPackage(packageDir, stageDir, verbose, opt_z, env, jarFile, py);
	}

	private boolean hasErrors() {
		return errors > 0;
	}

	/**
	 * Parsing must finish before loadComponents, which resolves USE_COMPONENT references;
	 * resolving may parse component perms files through the same reader, which adds their
	 * components to its SKU map.
	 */
	private void loadPackages(boolean opt_D, File permsFile) {
		PermsReader reader = new PermsReader();
		parsePerms(reader, permsFile);
		Iterator i = reader.getPackages().iterator();
		while (i.hasNext()) {
			Package p = (Package) i.next();
			p.loadComponents(reader);
		}
		packages = reader.getPackages();
	}

	private void parsePerms(InstallPermsReader reader, File file) {
		// The URL string of this class's own .class resource, found through Util's class loader,
		// is passed to reader.parse together with the file path.
		ClassLoader loader = (utilClass == null ? (utilClass = classForName("com.lorrovia.delivery.util.Util")) : utilClass).getClassLoader();
		URL resource = loader.getResource("com/lorrovia/install/PackageBuilder.class");
		String uri = resource.toString();

		// Any read or parse failure ends the process with status 1; a SAXParseException exits
		// without printing anything here.
		try {
			FileInputStream is = new FileInputStream(file);
			reader.parse(file.getPath(), is, uri, true);
			is.close();
		} catch (IOException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		} catch (ParserConfigurationException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		} catch (SAXParseException e) {
			System.exit(1);
		} catch (SAXException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Every reported problem goes to stderr with an "Error: " prefix and raises the count that
	 * hasErrors checks.
	 */
	private void printError(String msg) {
		System.err.println("Error: " + msg);
		errors++;
	}

	/**
	 * Prints one tab-separated line per valid file of every valid component, in package order.
	 */
	private void report(ReportOptions opts) {
		Iterator i = packages.iterator();
		while (i.hasNext()) {
			Package p = (Package) i.next();
			p.report(System.out, opts);
		}
	}

	private void setBaseName(String packageBaseName) {
		this.packageBaseName = packageBaseName;
	}

	/**
	 * Reads the patch list: blank lines and lines starting with "#" are skipped, a "PT:" line sets
	 * ptList (a later one replaces an earlier one), and every other line is stored under its text
	 * before the first space. E.g. "B/lib/a.jar 1.2 100 200" is kept under key "B/lib/a.jar"; a
	 * repeated key keeps the later line.
	 */
	private void setPatchList(String patchFile) throws IOException {
		Reader fr = new FileReader(patchFile);
		BufferedReader br = new BufferedReader(fr);
		patchFiles = new HashMap();
		String l = br.readLine();
		while (l != null) {
			l = l.trim();
			if (l.length() != 0 && !l.startsWith("#")) // skip blank and
			// commented out
			// lines
			{
				if (l.startsWith("PT:")) { // if line starts with PT: - save the
					// list
					ptList = l.substring(3).trim();
				} else {
					String[] v = l.split(" ");
					patchFiles.put(v[0], l); // save line into patchFiles
				}
			}
			l = br.readLine();
		}
		br.close();
		fr.close();
	}

	/**
	 * Build the staging directory for this package.
	 * 
	 * @param stageDir
	 *            The directory where the staged files are written,
	 */
	private void stage(String stageDir) {
		// Staging always takes buckets from Util.getEnv and copies each package into its own SKU
		// directory below stageDir.
		Map env = Util.getEnv();
		Iterator i = packages.iterator();
		while (i.hasNext()) {
			Package p = (Package) i.next();
			p.stage(verbose, stageDir, env);
		}
	}

	/**
	 * A missing class is turned into the unchecked NoClassDefFoundError, so the lazy lookup in
	 * parsePerms needs no try block.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Holds the bucket, owner, mode and policy defaults that startFILE copies into files lacking
	 * them, plus the files themselves; its SubComponentSize is rewritten from the real file sizes
	 * when the jar is built.
	 */
	private class SubComponent extends Base {

		public final static String REVISION_ID = "$Id: PackageBuilder.java,v 1.22.2.5.2.8 2009/02/12 20:59:41 devuser Exp $";
		public final static String REVISION_TAG = "$Name: delivery_1_4_14 $";
		String backupPolicy;
		String bucketBuild;
		String bucketDeploy;
		String bucketSource;
		String bucketStage;
		String cleanupPolicy;
		List files = new ArrayList();
		String fileVersion;
		String mode;
		String mode2;
		String mode3;
		String ntMode;
		String ntMode2;
		String ntMode3;
		String overwritePolicy;
		String owner;
		String subComponentName;
		String subComponentSize;
		String subComponentType;
		String subComponentVersion;
		String type;

		SubComponent(String subComponentName, String subComponentVersion,
				String subComponentType, String bucketSource,
				String bucketBuild, String bucketStage, String bucketDeploy,
				String type, String overwritePolicy, String backupPolicy,
				String cleanupPolicy, String owner, String mode, String mode2,
				String mode3, String ntMode, String ntMode2, String ntMode3,
				String fileVersion, String subComponentSize) {
			this.subComponentName = subComponentName;
			this.subComponentVersion = subComponentVersion;
			this.subComponentType = subComponentType;
			this.bucketSource = bucketSource;
			this.bucketBuild = bucketBuild;
			this.bucketStage = bucketStage;
			this.bucketDeploy = bucketDeploy;
			this.type = type;
			this.overwritePolicy = overwritePolicy;
			this.backupPolicy = backupPolicy;
			this.cleanupPolicy = cleanupPolicy;
			this.owner = owner;
			this.mode = mode;
			this.mode2 = mode2;
			this.mode3 = mode3;
			this.ntMode = ntMode;
			this.ntMode2 = ntMode2;
			this.ntMode3 = ntMode3;
			this.fileVersion = fileVersion;
			this.subComponentSize = subComponentSize;
		}

		void add(CFile f) {
			files.add(f);
		}

		/**
		 * Zeroes the shared scSize, lets each file add its block-rounded size, then stores the
		 * total. E.g. files of 100 and 5000 bytes give 4096 + 8192 = 12288. The result is true as
		 * soon as the sub component has any file, even when the file itself is skipped or fails.
		 */
		public boolean addFiles(ZipOutputStream zos, String stageDir,
				Component component, boolean verbose, Map env, List qFiles,
				List iFiles, List mFiles) {

			boolean hasDeliverables = false;
			if (isValid()) {
				System.out
						.println("Adding sub component " + subComponentName);
				scSize = 0;
				Iterator i = files.iterator();
				while (i.hasNext()) {
					CFile f = (CFile) i.next();
					f.addFiles(zos, stageDir, component, verbose, env, qFiles,
							iFiles, mFiles);
					hasDeliverables = true;
				}
				// Update the sub component size with the total computed for its files.
				subComponentSize = java.lang.Long.toString(scSize);
			}
			return hasDeliverables;
		}

		/**
		 * Must run after addFiles, as writePackage does, so the size attribute and each file's
		 * FileSizeChkSum hold computed values.
		 */
		void print(PrintStream out) {
			if (!isValid())
				return;
			out.print("        <SUBCOMPONENT");
			print(out, "SubComponentName", subComponentName);
			print(out, "SubComponentVersion", subComponentVersion);
			print(out, "SubComponentType", subComponentType);
			print(out, "SubComponentSize", subComponentSize);
			print(out, "BucketStage", bucketStage);
			out.println(" >");
			Iterator i = files.iterator();
			while (i.hasNext()) {
				CFile f = (CFile) i.next();
				f.print(out);
			}
			out.println("        </SUBCOMPONENT>");
		}

		/**
		 * Sub components that do not apply on this platform contribute no report lines.
		 */
		void report(PrintStream out, String componentName, ReportOptions opts) {
			if (!isValid())
				return;
			Iterator i = files.iterator();
			while (i.hasNext()) {
				CFile f = (CFile) i.next();
				f.report(out, componentName, opts);
			}
		}

		/**
		 * Stage the deliverables for this sub component.
		 * 
		 * @param env
		 *            Installer bucket variables.
		 */
		public void stage(boolean verbose, String stageDir, Map env) {
			// Sub components that do not apply on this platform stage nothing.
			if (!isValid())
				return;

			System.out.println("Staging sub component " + subComponentName);

			Iterator i = files.iterator();
			while (i.hasNext()) {
				CFile f = (CFile) i.next();
				f.stage(verbose, stageDir, env);
			}
		}
	}

	/**
	 * Named set of file defaults (suffix, type, owner, modes, policies). startROLE fills it from a
	 * base role, and startFILE copies its values into any attribute the file leaves unset.
	 */
	private class Role extends Base {

		public final static String REVISION_ID = "$Id: PackageBuilder.java,v 1.22.2.5.2.8 2009/02/12 20:59:41 devuser Exp $";
		public final static String REVISION_TAG = "$Name: delivery_1_4_14 $";
		String backupPolicy;
		String cleanupPolicy;
		String mode;
		String mode2;
		String mode3;
		String name;
		String ntMode;
		String ntMode2;
		String ntMode3;
		String overwritePolicy;
		String owner;
		String suffix;
		String type;

		Role(String name, String suffix, String type,
				String overwritePolicy, String backupPolicy,
				String cleanupPolicy, String owner, String mode, String mode2,
				String mode3, String ntMode, String ntMode2, String ntMode3) {
			this.name = name;
			this.suffix = suffix;
			this.type = type;
			this.overwritePolicy = overwritePolicy;
			this.backupPolicy = backupPolicy;
			this.cleanupPolicy = cleanupPolicy;
			this.owner = owner;
			this.mode = mode;
			this.mode2 = mode2;
			this.mode3 = mode3;
			this.ntMode = ntMode;
			this.ntMode2 = ntMode2;
			this.ntMode3 = ntMode3;
		}

		/**
		 * All fields stay null; startROLE uses it when the named base role is missing, so the
		 * copying steps there leave every attribute as given.
		 */
		private Role() {
		}

		/**
		 * Valid is written as "true" or "false" from the role's hardware letters checked against
		 * osLetter.
		 */
		void print(PrintStream out) {
			out.print("            <ROLE");
			print(out, "Name", name);
			print(out, "Suffix", suffix);
			print(out, "Valid", "" + isValid());
			print(out, "Type", type);
			print(out, "overwritePolicy", overwritePolicy);
			print(out, "backupPolicy", backupPolicy);
			print(out, "cleanupPolicy", cleanupPolicy);
			print(out, "Owner", owner);
			print(out, "Mode", mode);
			print(out, "Mode2", mode2);
			print(out, "Mode3", mode3);
			print(out, "NtMode", ntMode);
			print(out, "NtMode2", ntMode2);
			print(out, "NtMode3", ntMode3);
			out.println(" />");
		}
	}

	/**
	 * A resource file added to the package.
	 */
	private class Resource extends Base {

		public final static String REVISION_ID = "$Id: PackageBuilder.java,v 1.22.2.5.2.8 2009/02/12 20:59:41 devuser Exp $";
		public final static String REVISION_TAG = "$Name: delivery_1_4_14 $";
		/**
		 * A resource is a single file placed in the jar under its own name, taken from a build
		 * bucket or from the stage directory.
		 */
		private String buildBucket;
		private String buildFileName;
		private String buildRelativePath;
		private String name;

		public Resource(String name, String buildFileName,
				String buildBucket, String buildRelativePath) {
			super();
			this.name = name;
			this.buildFileName = buildFileName;
			this.buildBucket = buildBucket;
			this.buildRelativePath = buildRelativePath;
		}

		/**
		 * Without a stage directory the source is "$buildBucket/buildRelativePath/buildFileName",
		 * e.g. bucket B, path "x/y", file "r.txt" gives <value of B>/x/y/r.txt; with one it is
		 * stageDir/name. An unknown bucket or a missing file is reported and marks the resource
		 * invalid; a name already in zipContents is not added again.
		 */
		public void addFiles(ZipOutputStream zos, String stageDir,
				boolean verbose, Map env) {
			String destPath = name;
			File source = null;

			if (stageDir == null) {
				String sourcePath = File.separator;
				if (!buildRelativePath.equals(""))
					sourcePath = sourcePath + buildRelativePath
							+ File.separatorChar;
				sourcePath = sourcePath + buildFileName;

				String bucket = (String) env.get(buildBucket);
				if (bucket == null) {
					printError("Unknown bucket '" + buildBucket + sourcePath
							+ "'");
					setInvalid();
					return;
				}
				source = new File(bucket + sourcePath);
				if (!source.exists()) {
					printError("Missing file '$" + buildBucket + sourcePath
							+ "'");
					setInvalid();
					return;
				}
			} else {
				source = new File(stageDir + File.separatorChar + destPath);
				if (!source.exists()) {
					printError("Missing file 'STAGE/" + destPath + "'");
					setInvalid();
					return;
				}
			}

			if (verbose)
				System.out.println("Adding " + destPath);

			if (zipContents.contains(destPath)) {
				return;
			}

			addFile(zos, source, destPath);
			zipContents.add(destPath);
		}

		/**
		 * Stage the resource.
		 * 
		 * @param verbose
		 *            If true, print informational messages.
		 * @param env
		 *            Installer bucket variables.
		 */
		public void stage(boolean verbose, String stageDir, Map env) {
			// The source is built as in addFiles from the bucket environment; the destination is
			// the path given by name, and its parent directories are created when missing.
			String sourcePath = File.separator;
			if (!buildRelativePath.equals(""))
				sourcePath = sourcePath + buildRelativePath + File.separatorChar;
			sourcePath = sourcePath + buildFileName;

			String bucket = (String) env.get(buildBucket);
			if (bucket == null) {
				printError("Unknown bucket '" + buildBucket + sourcePath + "'");
				setInvalid();
				return;
			}
			File source = new File(bucket + sourcePath);
			if (!source.isFile()) {
				printError("Missing file '$" + buildBucket + sourcePath + "'");
				setInvalid();
				return;
			}

			String destPath = name;
			File dest = new File(destPath);
			if (verbose)
				System.out.println("Staging $" + buildBucket + sourcePath
						+ " to " + destPath);
			File destDir = dest.getParentFile();
			if (!destDir.exists())
				destDir.mkdirs();
			else if (!destDir.isDirectory()) {
				printError("Parent is not directory '" + destPath + "'");
				setInvalid();
				return;
			}
			copyFile(source, dest.getPath());
		}
	}

	/**
	 * One flag per -r letter; each set flag adds a tab-separated column in CFile.report.
	 */
	private static class ReportOptions {
		public final static String REVISION_ID = "$Id: PackageBuilder.java,v 1.22.2.5.2.8 2009/02/12 20:59:41 devuser Exp $";

		public final static String REVISION_TAG = "$Name: delivery_1_4_14 $";
		boolean buildPath;
		boolean deployPath;
		boolean permissions;
		boolean stagePath;
		boolean fileType;
		boolean link;
	}

	/**
	 * Named group of buckets, actions and resources declared in product perms;
	 * PermsReader.addProduct copies its items into a package that names the product.
	 */
	private class Product extends Base {

		public final static String REVISION_ID = "$Id: PackageBuilder.java,v 1.22.2.5.2.8 2009/02/12 20:59:41 devuser Exp $";
		public final static String REVISION_TAG = "$Name: delivery_1_4_14 $";
		private String instanceEnvCommand;
		private String instanceInstallerDirectory;
		private String instanceListCommand;
		private String instanceNamePattern;
		private String instanceNamePatternISeries;
		private String instanceNameVariable;
		private java.util.List items = new ArrayList();
		private String name;

		public Product(String name, String instanceNamePattern,
				String instanceNamePatternISeries, String instanceNameVariable,
				String instanceInstallerDirectory, String instanceListCommand,
				String instanceEnvCommand) {
			this.name = name;
			this.instanceNamePattern = instanceNamePattern;
			this.instanceNamePatternISeries = instanceNamePatternISeries;
			this.instanceNameVariable = instanceNameVariable;
			this.instanceInstallerDirectory = instanceInstallerDirectory;
			this.instanceListCommand = instanceListCommand;
			this.instanceEnvCommand = instanceEnvCommand;
		}

		public void addItem(Base item) {
			items.add(item);
		}

		public java.util.List getItems() {
			return items;
		}

		/**
		 * Only non-null attributes are written, as Base.print skips null values.
		 */
		void print(PrintStream out) {
			out.print("            <PRODUCT");
			print(out, "Name", name);
			print(out, "InstanceNamePattern", instanceNamePattern);
			print(out, "InstanceNamePatternISeries", instanceNamePatternISeries);
			print(out, "InstanceNameVariable", instanceNameVariable);
			print(out, "InstanceInstallerDirectory", instanceInstallerDirectory);
			print(out, "InstanceListCommand", instanceListCommand);
			print(out, "InstanceEnvCommand", instanceEnvCommand);
			out.println(" />");
		}
	}

	/**
	 * Receives parse callbacks and builds the object tree. The fields c, f, s, r, pkg, option and
	 * product point at the element currently open, so each child attaches to its innermost open
	 * parent. Buckets, products and resources met outside any package are kept and copied into
	 * each package opened afterwards.
	 */
	private class PermsReader extends InstallPermsReader {

		public final static String REVISION_ID = "$Id: PackageBuilder.java,v 1.22.2.5.2.8 2009/02/12 20:59:41 devuser Exp $";
		public final static String REVISION_TAG = "$Name: delivery_1_4_14 $";
		private Component c;
		/**
		 * Components by SKU, including ones defined outside a package; a later definition with the
		 * same SKU replaces the earlier one.
		 */
		private Map components = new HashMap();
		private CFile f;
		private InstallOption option;
		private List packages = new ArrayList();
		private Package pkg;
		private SubComponent s;
		private java.util.List items = new ArrayList();
		private Product product;
		private Map resources = new HashMap();
		private Role r;
		/**
		 * Role names mapped to Role objects; loadRoles replaces the whole map.
		 */
		private Map roles = new HashMap();
		/**
		 * Role named on the open SUBCOMPONENT, used by files that name none themselves; cleared
		 * when the sub component ends.
		 */
		private String fileRole;

		/**
		 * Recursion on the last '/' merges parent products first: "A/B/C" handles "A", then "A/B",
		 * then "A/B/C". A leading '/' gives pos 0 and stops the recursion. Only products already
		 * among the package's items are searched; resources go to the package's resource map and
		 * other items to the end of its item list.
		 */
		private void addProduct(String productName) {
			int pos = productName.lastIndexOf('/');
			if (pos > 0) {
				addProduct(productName.substring(0, pos));
			}
			boolean found = false;

			Iterator i = pkg.items.iterator();
			while (i.hasNext()) {
				Base b = (Base) i.next();
				if (b instanceof Product) {
					Product p = (Product) b;
					if (p.name.equals(productName)) {
						Iterator j = p.getItems().iterator();
						while (j.hasNext()) {
							Base jb = (Base) j.next();
							if (jb instanceof Resource)
								pkg.addResource((Resource) jb);
							else
								pkg.addItem(jb);
						}
						found = true;
						// Leaving right after copying is required: pkg.items has just been
						// changed, and another call to its iterator's next would throw
						// ConcurrentModificationException.
						break;
					}
				}
			}
			if (!found)
				printError("Product " + productName + " not known");
		}

		/**
		 * Either branch leaves c null, closing a defined component or a USE_COMPONENT reference.
		 */
		protected void endCOMPONENT() {
			if (c != null)
				c = null;
			else
				endUSE_COMPONENT();
		}

		/**
		 * HARDWARE children arrive between startFILE and endFILE, so only here is it known whether
		 * the file applies on this platform. It is kept only when startFILE created it, it is
		 * valid, and it is in the patch list when a patch is being built.
		 */
		protected void endFILE() {
			if (f != null && f.isValid() && f.inPatch()) {
				s.add(f);
			}
			f = null;
		}

		protected void endHARDWARE() {
		}

		/**
		 * The option joins the open package's items, where addDefaultInstallOptions later merges
		 * it with the defaults.
		 */
		protected void endINSTALLOPTION() {
			pkg.addItem(option);
			option = null;
		}

		/**
		 * Product items are merged when the package closes, so they follow the package's own
		 * items.
		 */
		protected void endINSTALLPACKAGE() {
			if (pkg.productName != null)
				addProduct(pkg.productName);
			pkg = null;
		}

		protected void endPRODUCT() {
			product = null;
		}

		/**
		 * A valid role is always stored; an invalid one only when its name is unused. E.g. with
		 * osLetter W, role x tagged N is stored first and role x tagged W then replaces it; with
		 * N, the second definition is ignored and the first kept.
		 */
		protected void endROLE() {
			if (r.isValid() || !roles.containsKey(r.name)) {
				roles.put(r.name, r);
			}
			r = null;
		}

		/**
		 * Closing a sub component also ends its default role, so the next sub component starts
		 * with none.
		 */
		protected void endSUBCOMPONENT() {
			s = null;
			fileRole = null;
		}

		protected void endUSE_COMPONENT() {
			c = null;
		}

		public Map getComponents() {
			return components;
		}

		public List getPackages() {
			return packages;
		}

		/**
		 * Starts a fresh role map and parses the role file with this same reader, so its ROLE
		 * elements fill that map, which is returned.
		 */
		public Map loadRoles(String fileName) {
			roles = new HashMap();
			if (permsDir != null)
				fileName = permsDir.getPath() + File.separatorChar + fileName;

			parsePerms(this, new File(fileName));
			return roles;
		}

		/**
		 * Relative names are joined to permsDir; permsDir is null only when the top perms file was
		 * given without a directory, e.g. "pkg.xml", and then names are used as they are.
		 */
		private File makeFile(String fileName) {
			if (fileName == null)
				return null;
			if (permsDir != null)
				fileName = permsDir.getPath() + File.separatorChar + fileName;
			return new File(fileName);
		}

		/**
		 * Attaches to the innermost open product, component or package, in that order; with none
		 * open the action is dropped.
		 */
		protected void startACTION(String type, String command, String runas) {
			Action a = new Action(type, command, runas);
			if (product != null)
				product.addItem(a);
			else if (c != null)
				c.add(a);
			else if (pkg != null)
				pkg.addItem(a);
		}

		/**
		 * Buckets are kept as items to preserve their order; those outside a package go to items
		 * and are copied into every package opened later.
		 */
		protected void startBUCKET(String name, String value) {
			Bucket b = new Bucket(name, value);
			if (product != null)
				product.addItem(b); // added items, to save the order of buckets
			else {
				if (pkg != null)
					pkg.addItem(b);
				else
					items.add(b);
			}

		}

		/**
		 * The -v version replaces the component version, and a missing required value becomes
		 * "NO". The component is registered by SKU even outside a package, so a later
		 * USE_COMPONENT can resolve it.
		 */
		protected void startCOMPONENT(String componentName,
				String componentSKU, String componentDesc,
				String componentVersion, String required, String interviewFile) {
			if (PackageBuilder.this.version != null)
				componentVersion = PackageBuilder.this.version;
			if (required == null || required.equals(""))
				required = "NO";
			c = new Component(componentName, componentSKU, componentDesc,
					componentVersion, required, interviewFile);
			if (pkg != null)
				pkg.addComponent(c);
			components.put(componentSKU, c);
		}

		/**
		 * A dependency belongs to the open install option first, otherwise to the open component,
		 * otherwise it is dropped.
		 */
		protected void startDEPENDENCY(String sku) {
			if (option != null)
				option.add(new Dependency(sku));
			else if (c != null)
				c.add(new Dependency(sku));
		}

		/**
		 * Resolves a file's paths and attributes from its own values, its role, its sub component
		 * and built-in defaults. The default relative path is the first non-null of deploy-only,
		 * stage-only and build-only, else empty; "." means empty; each specific path then falls
		 * back to the default. E.g. only a stage-only path "lib" sets all four paths to "lib".
		 */
		protected void startFILE(String fileName, String role,
				String bucketSource, String bucketBuild, String bucketStage,
				String bucketDeploy, String relativePathDefault,
				String relativePathBuildOnly, String relativePathStageOnly,
				String relativePathDeployOnly, String type,
				String overwritePolicy, String backupPolicy,
				String cleanupPolicy, String owner, String mode, String mode2,
				String mode3, String ntMode, String ntMode2, String ntMode3,
				String fileVersion, String fileSize,
				String bucketLink, String relativePathLink,
				String linkName) {
			if (PackageBuilder.this.version != null)
				fileVersion = PackageBuilder.this.version;
			if (fileName == null)
				fileName = "";
			if (relativePathDefault == null) {
				if (relativePathDeployOnly != null)
					relativePathDefault = relativePathDeployOnly;
				else if (relativePathStageOnly != null)
					relativePathDefault = relativePathStageOnly;
				else if (relativePathBuildOnly != null)
					relativePathDefault = relativePathBuildOnly;
				else
					relativePathDefault = "";
			}
			if (relativePathDefault.equals(".")) {
				relativePathDefault = "";
			}

			if (relativePathBuildOnly == null) {
				relativePathBuildOnly = relativePathDefault;
			} else if (relativePathBuildOnly.equals(".")) {
				relativePathBuildOnly = "";
			}

			if (relativePathStageOnly == null) {
				relativePathStageOnly = relativePathDefault;
			} else if (relativePathStageOnly.equals(".")) {
				relativePathStageOnly = "";
			}

			if (relativePathDeployOnly == null) {
				relativePathDeployOnly = relativePathDefault;
			} else if (relativePathDeployOnly.equals(".")) {
				relativePathDeployOnly = "";
			}

			// Missing buckets and version come from the open sub component.
			if (bucketBuild == null)
				bucketBuild = s.bucketBuild;
			if (bucketDeploy == null)
				bucketDeploy = s.bucketDeploy;
			if (bucketStage == null)
				bucketStage = s.bucketStage;
			if (fileVersion == null)
				fileVersion = s.fileVersion;

			// Without a build bucket only a message is printed, not counted as an error; f stays
			// null, so endFILE drops the file.
			if (bucketBuild == null || bucketBuild.equals("")) {
				System.err.println("Error: No bucketBuild for file " + fileName);
			}

			else {
				// Path text used only in error messages, e.g. "core.B/lib/a.jar".
				String itemPath = s.subComponentName + "." + bucketBuild + "/"
						+ relativePathBuildOnly + "/" + fileName;

				// Values the file sets itself win; the role fills gaps next, then the sub
				// component, then the built-in defaults further down.
				if (role == null) {
					role = fileRole;
				}

				if (role != null) {
					Role r = (Role) roles.get(role);
					if (r == null) {
						printError("Unknown role '" + role + "' for file "
								+ itemPath);
						return;
					}
					// A role that does not apply on this platform drops the file without any
					// message.
					if (!r.isValid())
						return;

					// The role suffix is appended to the name, e.g. "run" with suffix ".sh"
					// becomes "run.sh".
					if (r.suffix != null)
						fileName = fileName + r.suffix;
					if (owner == null)
						owner = r.owner;
					if (type == null)
						type = r.type;
					if (mode == null)
						mode = r.mode;
					if (mode2 == null)
						mode2 = r.mode2;
					if (mode3 == null)
						mode3 = r.mode3;
					if (ntMode == null)
						ntMode = r.ntMode;
					if (ntMode2 == null)
						ntMode2 = r.ntMode2;
					if (ntMode3 == null)
						ntMode3 = r.ntMode3;
					if (overwritePolicy == null)
						overwritePolicy = r.overwritePolicy;
					if (backupPolicy == null)
						backupPolicy = r.backupPolicy;
					if (cleanupPolicy == null)
						cleanupPolicy = r.cleanupPolicy;
				}
				// Type falls back to the role's and otherwise to "f"; the sub component's type is
				// not consulted.
				if (type == null)
					type = "f";

				// If bucket deploy is still not set but bucket build was set
				// then
				// use that instead
				if (bucketDeploy == null) {
					bucketDeploy = bucketBuild;
				}

				// Stage bucket default is the deploy bucket plus "." plus the sub component name,
				// e.g. deploy B in sub component core gives "B.core".
				if (bucketStage == null)
					bucketStage = bucketDeploy + "." + s.subComponentName;

				if (owner == null)
					owner = s.owner;
				if (owner == null)
					owner = "lawson";

				if (mode == null)
					mode = s.mode;
				if (mode2 == null)
					mode2 = s.mode2;
				if (mode3 == null)
					mode3 = s.mode3;
				if (ntMode == null)
					ntMode = s.ntMode;
				if (ntMode2 == null)
					ntMode2 = s.ntMode2;
				if (ntMode3 == null)
					ntMode3 = s.ntMode3;

				if (overwritePolicy == null)
					overwritePolicy = s.overwritePolicy;
				if (backupPolicy == null)
					backupPolicy = s.backupPolicy;
				if (cleanupPolicy == null)
					cleanupPolicy = s.cleanupPolicy;

				// Built-in defaults apply last, only to values still unset after file, role and
				// sub component.
				if (overwritePolicy == null)
					overwritePolicy = "OVERWRITE_ALWAYS";
				if (backupPolicy == null)
					backupPolicy = "BACKUP_ALWAYS";
				if (cleanupPolicy == null)
					cleanupPolicy = "";

				if (mode == null)
					mode = "444";
				if (mode2 == null)
					mode2 = "444";
				if (mode3 == null)
					mode3 = "440";
				if (ntMode == null)
					ntMode = "F,F,R";
				if (ntMode2 == null)
					ntMode2 = "F,R,R";
				if (ntMode3 == null)
					ntMode3 = "F,R,R";

				// The new CFile starts with fileSize -1, meaning it has not been added to a jar
				// yet.
				f = new CFile(fileName, bucketSource, bucketBuild, bucketStage,
						bucketDeploy, relativePathDefault,
						relativePathBuildOnly, relativePathStageOnly,
						relativePathDeployOnly, type, overwritePolicy,
						backupPolicy, cleanupPolicy, owner, mode, mode2, mode3,
						ntMode, ntMode2, ntMode3, fileVersion, bucketLink, 
						relativePathLink, linkName);
			}
		}

		/**
		 * Hardware applies to the innermost open file, sub component, component or role, in that
		 * order; its letters add to that element's hardware string.
		 */
		protected void startHARDWARE(String hard, String os) {
			Hardware h = new Hardware(hard, os);
			if (f != null)
				f.addHard(h);
			else if (s != null)
				s.addHard(h);
			else if (c != null)
				c.addHard(h);
			else if (r != null)
				r.addHard(h);
		}

		protected void startINSTALLOPTION(String allowed, String name,
				String description, String type) {
			option = new InstallOption(allowed, name, description, type);
		}

		/**
		 * The -v version replaces the package version; a loaded patch list forces releaseType
		 * "PATCH" and its PT line replaces pt; a targetPlatform of "SAME" becomes the current
		 * osLetter. Resources and items gathered before this element are copied into the new
		 * package.
		 */
		protected void startINSTALLPACKAGE(String installPkgName,
				String installPkgVersion, String installPkgMarketingName,
				String installPkgSKU, String productName,
				String productBasePackage, String instanceName, String vendor,
				String internal, String releaseType, String status,
				String dependencies, String installPkgSize, String pt,
				String targetPlatform, String jarName) {
			if (PackageBuilder.this.version != null)
				installPkgVersion = PackageBuilder.this.version;

			if (PackageBuilder.this.patchFiles != null) {
				releaseType = "PATCH";
			}

			if (PackageBuilder.this.ptList != null) {
				pt = PackageBuilder.this.ptList;
			}

			if (targetPlatform.equals("SAME")) {
				targetPlatform = "" + PackageBuilder.this.osLetter;
			}

			pkg = new Package(installPkgName, installPkgVersion,
					installPkgMarketingName, installPkgSKU, productName,
					productBasePackage, instanceName, vendor, internal,
					releaseType, status, dependencies, installPkgSize, pt,
					targetPlatform, jarName);
			pkg.addResources(resources);
			pkg.addItems(items); // added items, to save the order of buckets
			packages.add(pkg);
		}

		/**
		 * A roles file named on this root element is loaded before any of its ROLE or FILE
		 * elements are read.
		 */
		protected void startLAWSON_COMPONENT_PERMS(String revision,
				String rolePermsFile) {
			if (rolePermsFile != null)
				roles = loadRoles(rolePermsFile);
		}

		/**
		 * Sets the base name, which may be null, then parses the product perms file in place, so
		 * its products, buckets and resources are already collected when the package opens.
		 */
		protected void startLAWSON_INSTALL_PACKAGE_PERMS(String revision,
				String packageBaseName, String productPermsFile) {
			setBaseName(packageBaseName);
			if (productPermsFile != null && !productPermsFile.equals(""))
				parsePerms(this, makeFile(productPermsFile));
		}

		/**
		 * Nested product perms are parsed with the same reader, adding to the same state.
		 */
		protected void startLAWSON_PRODUCT_PERMS(String revision,
				String productPermsFile) {
			if (productPermsFile != null && !productPermsFile.equals(""))
				parsePerms(this, makeFile(productPermsFile));
		}

		/**
		 * Nested role perms are parsed with the same reader, adding to the current role map.
		 */
		protected void startLAWSON_ROLE_PERMS(String revision,
				String rolePermsFile) {
			if (rolePermsFile != null && !rolePermsFile.equals(""))
				parsePerms(this, makeFile(rolePermsFile));
		}

		/**
		 * A product inside a package becomes one of its items; outside, it is kept for every
		 * package opened later.
		 */
		protected void startPRODUCT(String name, String instanceNamePattern,
				String instanceNamePatternISeries, String instanceNameVariable,
				String instanceInstallerDirectory, String instanceListCommand,
				String instanceEnvCommand) {
			product = new Product(name, instanceNamePattern,
					instanceNamePatternISeries, instanceNameVariable,
					instanceInstallerDirectory, instanceListCommand,
					instanceEnvCommand);
			if (pkg != null)
				pkg.addProduct(product);
			else
				items.add(product);
		}

		/**
		 * Inside a product the resource belongs to the product; otherwise it is recorded by name
		 * for later packages and added to the open package, if any.
		 */
		protected void startRESOURCE(String name, String buildFileName,
				String buildBucket, String buildRelativePath) {
			Resource r = new Resource(name, buildFileName, buildBucket,
					buildRelativePath);
			if (product != null) {
				product.addItem(r);
			} else {
				resources.put(name, r);
				if (pkg != null)
					pkg.addResource(r);
			}
		}

		/**
		 * Missing attributes are inherited from the base role. The new role is invalid when the
		 * base is unknown or does not apply on this platform; setInvalid also makes later HARDWARE
		 * children leave it invalid.
		 */
		protected void startROLE(String name, String baseRole, String suffix,
				String type, String overwritePolicy, String backupPolicy,
				String cleanupPolicy, String owner, String mode, String mode2,
				String mode3, String ntMode, String ntMode2, String ntMode3) {
			boolean valid = true;
			if (baseRole != null) {
				Role r = (Role) roles.get(baseRole);
				if (r == null) {
					printError("Unknown base role '" + baseRole + "'");
					r = new Role();
					valid = false;
				} else if (!r.isValid())
					valid = false;

				if (suffix == null)
					suffix = r.suffix;
				if (type == null)
					type = r.type;
				if (overwritePolicy == null)
					overwritePolicy = r.overwritePolicy;
				if (backupPolicy == null)
					backupPolicy = r.backupPolicy;
				if (cleanupPolicy == null)
					cleanupPolicy = r.cleanupPolicy;
				if (owner == null)
					owner = r.owner;
				if (mode == null)
					mode = r.mode;
				if (mode2 == null)
					mode2 = r.mode2;
				if (mode3 == null)
					mode3 = r.mode3;
				if (ntMode == null)
					ntMode = r.ntMode;
				if (ntMode2 == null)
					ntMode2 = r.ntMode2;
				if (ntMode3 == null)
					ntMode3 = r.ntMode3;
			}
			this.r = new Role(name, suffix, type, overwritePolicy,
					backupPolicy, cleanupPolicy, owner, mode, mode2, mode3,
					ntMode, ntMode2, ntMode3);
			if (!valid)
				this.r.setInvalid();
		}

		/**
		 * The -v version replaces both the sub component and default file versions. An unknown
		 * role is reported and leaves no default role. A component must be open, as the sub
		 * component is added to c.
		 */
		protected void startSUBCOMPONENT(String subComponentName,
				String subComponentVersion, String subComponentType,
				String role, String bucketSource, String bucketBuild,
				String bucketStage, String bucketDeploy, String type,
				String overwritePolicy, String backupPolicy,
				String cleanupPolicy, String owner, String mode, String mode2,
				String mode3, String ntMode, String ntMode2, String ntMode3,
				String fileVersion, String subComponentSize) {
			if (PackageBuilder.this.version != null) {
				subComponentVersion = PackageBuilder.this.version;
				fileVersion = PackageBuilder.this.version;
			}
			if (role != null) {
				if (roles.containsKey(role)) {
					fileRole = role;
				} else {
					printError("Unknown role '" + role
							+ "' used by subcomponent " + subComponentName);
				}
			}
			s = new SubComponent(subComponentName, subComponentVersion,
					subComponentType, bucketSource, bucketBuild, bucketStage,
					bucketDeploy, type, overwritePolicy, backupPolicy,
					cleanupPolicy, owner, mode, mode2, mode3, ntMode, ntMode2,
					ntMode3, fileVersion, subComponentSize);
			c.add(s);
		}

		/**
		 * A reference holding only file, SKU and required; its null componentName is what
		 * Package.loadComponents uses to resolve it later.
		 */
		protected void startUSE_COMPONENT(String componentSKU,
				String componentPermsFileName, String required) {
			File permsFile = makeFile(componentPermsFileName);
			if (required == null || required.equals(""))
				required = "NO";
			c = new Component(permsFile, componentSKU, required);
			pkg.addComponent(c);
		}

		/**
		 * The included install perms file is parsed with this reader, so its packages join the
		 * same list.
		 */
		protected void startUSE_PACKAGE(String installPermsFileName) {
			parsePerms(this, makeFile(installPermsFileName));
		}
	}

	/**
	 * This class represents an INSTALLPACKAGE element from an install
	 * perms file.
	 */
	private class Package extends Base {

		public final static String REVISION_ID = "$Id: PackageBuilder.java,v 1.22.2.5.2.8 2009/02/12 20:59:41 devuser Exp $";
		public final static String REVISION_TAG = "$Name: delivery_1_4_14 $";
		/**
		 * Components in package order; USE_COMPONENT references are replaced by full definitions
		 * in loadComponents.
		 */
		private List components = new ArrayList();
		private String dependencies;
		private String installPkgMarketingName;
		private String installPkgName;
		private String installPkgSize;
		private String pt;
		private String installPkgSKU;
		private String installPkgVersion;
		private String instanceName;
		private String internal;
		private java.util.List items = new ArrayList();
		private String productBasePackage;
		private String productName;
		private String releaseType;
		private String status;
		private String vendor;
		private Map resources = new HashMap();
		private String targetPlatform;
		private String jarName;

		Package(String installPkgName, String installPkgVersion,
				String installPkgMarketingName, String installPkgSKU,
				String productName, String productBasePackage,
				String instanceName, String vendor, String internal,
				String releaseType, String status, String dependencies,
				String installPkgSize, String pt, String targetPlatform, String jarName) {
			this.installPkgName = installPkgName;
			this.installPkgVersion = installPkgVersion;
			this.installPkgMarketingName = installPkgMarketingName;
			this.installPkgSKU = installPkgSKU;
			this.productName = productName;
			this.productBasePackage = productBasePackage;
			this.instanceName = instanceName;
			this.vendor = vendor;
			this.internal = internal;
			this.releaseType = releaseType;
			this.status = status;
			this.dependencies = dependencies;
			this.installPkgSize = installPkgSize;
			this.pt = pt;
			this.targetPlatform = targetPlatform;
			this.jarName = jarName;

		}

		public void addItems(java.util.List products) {
			items.addAll(products);
		}

		public void addResource(Resource r) {
			resources.put(r.name, r);
		}

		public void addResources(Map resources) {
			this.resources.putAll(resources);
		}

		public void addComponent(Component component) {
			components.add(component);
		}

		/**
		 * Adds one dependency for every component, making the option list all component SKUs.
		 */
		private void addComponentSKUs(InstallOption full) {
			Iterator j = getComponents().iterator();
			while (j.hasNext()) {
				Component c = (Component) j.next();
				full.add(new Dependency(c.componentSKU));
			}

		}

		/**
		 * Starts from eight default options in a fixed order. A perms INSTALLOPTION of the same
		 * type either removes that default (allowed "FALSE") or overrides its name or description
		 * when those are non-empty. E.g. type "UPDATE" with name "Upgrade" keeps the default
		 * description under the name "Upgrade".
		 */
		private void addDefaultInstallOptions() {
			Map installOptions = new LinkedHashMap();
			installOptions.put("INSTALL", new String[] { "Full",
					"New install of " + installPkgMarketingName });
			installOptions.put("UPDATE", new String[] { "Update",
					"Update " + installPkgMarketingName });
			installOptions.put("RESTART", new String[] { "Restart",
					"Restart install of " + installPkgMarketingName
							+ ": will not re-deliver files" });
			installOptions.put("RELOAD",
					new String[] { "Reload",
							"Re-deliver files for " + installPkgMarketingName });
			installOptions.put("REVERT", new String[] { "Revert",
					"Deliver older files for " + installPkgMarketingName });
			installOptions.put("CUSTOM",
					new String[] { "Custom",
							"Add or remove optional Components for "
									+ installPkgMarketingName });
			installOptions.put("REMOVE", new String[] { "Remove",
					"Back out a patch for " + installPkgMarketingName });
			installOptions.put("DELETE", new String[] { "Delete",
					"Delete " + installPkgMarketingName });

			// Merge the perms file options with the defaults
			Iterator itemIter = items.iterator();
			while (itemIter.hasNext()) {
				Base item = (Base) itemIter.next();
				if (item instanceof InstallOption) {
					InstallOption option = (InstallOption) item;
					if (installOptions.containsKey(option.type)) {
						if (option.allowed.equalsIgnoreCase("FALSE")) {
							installOptions.remove(option.type);
						} else {
							String[] details = (String[]) installOptions
									.get(option.type);
							if (option.description != null
									&& !option.description.equals("")) {
								details[1] = option.description;
							}

							if (option.name != null && !option.name.equals(""))
								details[0] = option.name;
							installOptions.put(option.type, details);
						}
					}
					// Every INSTALLOPTION item is taken out through the iterator, which avoids
					// ConcurrentModificationException; options of an unknown type are therefore
					// dropped, and the merged defaults are appended again below.
					itemIter.remove();
				}
			}

			// Add any remaining default install options
			Iterator i = installOptions.keySet().iterator();
			while (i.hasNext()) {
				String option = (String) i.next();
				String details[] = (String[]) installOptions.get(option);
				InstallOption defaultOption = new InstallOption("TRUE",
						details[0], details[1], option);
				// With plain letters the pattern equals the whole string, so these tests are exact
				// type comparisons.
				if (option.matches("INSTALL"))
					addComponentSKUs(defaultOption);
				if (option.matches("CUSTOM")) {
					boolean hasNoOptionalComponents = true;
					Iterator componentIter = components.iterator();
					while (componentIter.hasNext()) {
						Component c = (Component) componentIter.next();
						if (c.required.equalsIgnoreCase("NO"))
							hasNoOptionalComponents = false;
					}
					// CUSTOM is added only when at least one component has required "NO".
					if (hasNoOptionalComponents)
						continue;
				}
				items.add(defaultOption);
			}
		}

		public void addItem(Base item) {
			items.add(item);
		}

		public void addProduct(Product p) {
			items.add(p);
		}

		/**
		 * Create the package of deliverables for this component.
		 * 
		 * @param zos
		 *            The package zip stream
		 * @param out
		 *            The perms file output stream
		 * @param verbose
		 *            True for verbose messages.
		 * @param env
		 *            A map of bucket names to bucket paths.
		 */
		private boolean writePackage(ZipOutputStream zos, PrintStream out,
				String stageDir, boolean verbose, Map env, String jarName) {
			// Options are merged and dependencies checked first. Buckets are printed next; a value
			// such as "B/sub" with B set to "/opt/b" makes that bucket resolve to "/opt/b/sub" in
			// env, before any file looks it up.
			addDefaultInstallOptions();
			validate(getComponents());

			// Staged files for this package live under a directory named
			// after its SKU.
			String packageStageDir = null;
			if (stageDir != null) {
				packageStageDir = stageDir + File.separatorChar + installPkgSKU;
			}

			System.out.println("Adding package " + installPkgName);

			if (out != null) {
				printHeader(out, jarName);
				Iterator itemIter = items.iterator();
				while (itemIter.hasNext()) {
					Base item = (Base) itemIter.next();
					if (item instanceof Bucket) {
						Bucket b = (Bucket) item;
						b.print(out); // print out the item at right order
						// A bucket value of the form BUCKET/path is resolved
						// against the value of BUCKET in the environment.
						int pos = b.value.indexOf('/');
						if (pos > 0) {
							String prefixBucket = b.value.substring(0, pos);
							env.put(b.name, env.get(prefixBucket)
									+ b.value.substring(pos));
						}
					}
				}
			}

			// Reset per package, so duplicate deploy paths are detected within one package only.
			deployedFiles = new HashMap();
			boolean hasDeliverables = false;
			Iterator componentIter = getComponents().iterator();
			while (componentIter.hasNext()) {
				Component c = (Component) componentIter.next();
				if (c.addFiles(zos, packageStageDir, verbose, env, qFiles,
						iFiles, mFiles))
					hasDeliverables = true;
				if (out != null)
					c.print(out);
			}

			// Resources are added after the components, in the hash map's order.
			Iterator resourceIter = resources.values().iterator();
			while (resourceIter.hasNext()) {
				Resource r = (Resource) resourceIter.next();
				r.addFiles(zos, packageStageDir, verbose, env);
			}

			// Non-bucket items follow the components in the XML, as buckets were already written
			// before them.
			if (out != null) {
				Iterator printIter = items.iterator();
				while (printIter.hasNext()) {
					Base item = (Base) printIter.next();
					if (item instanceof Bucket) {
						continue;
					}
					item.print(out);
				}
				printTrailer(out);
			}

			return hasDeliverables;
		}

		public List getComponents() {
			return components;
		}

		/**
		 * Each reference is swapped for the component with its SKU, after parsing its perms file
		 * when one is named; the reference's required value and dependencies are copied onto it.
		 * An unknown SKU is reported and the reference is dropped from the list.
		 */
		public void loadComponents(PermsReader reader) {
			List list = new ArrayList();
			Iterator i = components.iterator();
			while (i.hasNext()) {
				Component c = (Component) i.next();

				if (c.componentName == null) {
					Component proto = c;
					if (proto.componentFile != null)
						parsePerms(reader, proto.componentFile);
					c = (Component) reader.getComponents().get(proto.componentSKU);
					if (c == null) {
						printError("Component sku \"" + proto.componentSKU
								+ "\" not found.");
						continue;
					}
					c.required = proto.required;
					c.dependencies.addAll(proto.dependencies);
				}

				list.add(c);
			}
			components = list;
		}

		/**
		 * JarName is written in upper case; null attributes are left out.
		 */
		private void printHeader(PrintStream out, String jarName) {
			out.print("<INSTALLPACKAGE ");
			print(out, "InstallPkgMarketingName", installPkgMarketingName);
			print(out, "InstallPkgName", installPkgName);
			print(out, "InstallPkgSKU", installPkgSKU);
			print(out, "InstallPkgVersion", installPkgVersion);
			print(out, "InstanceName", instanceName);
			print(out, "ProductBasePackage", productBasePackage);
			print(out, "ProductName", productName);
			print(out, "Internal", internal);
			print(out, "ReleaseType", releaseType);
			print(out, "Status", status);
			print(out, "Vendor", vendor);
			print(out, "Dependencies", dependencies);
			print(out, "InstallPkgSize", installPkgSize);
			print(out, "TargetPlatform", targetPlatform);
			print(out, "PT", pt);
			print(out, "JarName", jarName.toUpperCase());
			out.println(" >");
		}

		private void printTrailer(PrintStream out) {
			out.println("</INSTALLPACKAGE >");
		}

		/**
		 * Report lines follow component order; components that do not apply on this platform print
		 * nothing.
		 */
		void report(PrintStream out, ReportOptions opts) {
			Iterator j = getComponents().iterator();
			while (j.hasNext()) {
				Component c = (Component) j.next();
				c.report(out, opts);
			}
		}

		/**
		 * Stage the deliverables for this component.
		 * 
		 * @param stageDir
		 *            The directory to write the staged files to.
		 * @param verbose
		 *            True for verbose messages.
		 * @param env
		 *            A map of bucket names to bucket paths.
		 */
		public void stage(boolean verbose, String stageDir, Map env) {
			System.out.println("Staging package " + installPkgName);

			// The SKU subdirectory matches writePackage's packageStageDir, so a later -s build
			// finds the staged files there.
			String packageStageDir = stageDir + File.separatorChar
					+ installPkgSKU;
			new File(packageStageDir).mkdirs();
			Iterator j = getComponents().iterator();
			while (j.hasNext()) {
				Component c = (Component) j.next();
				c.stage(verbose, packageStageDir, env);
			}
		}

		/**
		 * Every dependency of a component or an item must name a component of this package;
		 * unmatched SKUs are counted as errors but building goes on.
		 */
		public void validate(List components) {
			Iterator i = components.iterator();
			while (i.hasNext()) {
				Component c = (Component) i.next();
				c.validate(components);
			}
			i = items.iterator();
			while (i.hasNext()) {
				Base item = (Base) i.next();
				item.validate(components);
			}
		}
	}

	/**
	 * Bundled install option at intraversion level.
	 */
	private class InstallOption extends Base {

		public final static String REVISION_ID = "$Id: PackageBuilder.java,v 1.22.2.5.2.8 2009/02/12 20:59:41 devuser Exp $";

		public final static String REVISION_TAG = "$Name: delivery_1_4_14 $";
		/**
		 * Options are printed with their dependency SKUs as children; hasDependencies tells
		 * whether any were added.
		 */
		private String description;
		private String allowed;
		private String name;
		private List skus = new ArrayList();
		private String type;

		public InstallOption(String allowed, String name, String description,
				String type) {
			this.allowed = allowed;
			this.name = name;
			this.description = description;
			this.type = type;
		}

		public void add(Dependency sku) {
			skus.add(sku);
		}

		public boolean hasDependencies() {
			return skus.size() > 0;
		}

		/**
		 * An overload, not an override of Object.equals, so collections never call it; types are
		 * compared ignoring case.
		 */
		public boolean equals(InstallOption installOption) {
			return type.equalsIgnoreCase(installOption.type);
		}

		/**
		 * Options without SKUs are written as empty elements.
		 */
		void print(PrintStream out) {
			if (!isValid())
				return;
			out.print("    <INSTALLOPTION");
			print(out, "Name", name);
			print(out, "Description", description);
			print(out, "Type", type);
			if (skus.size() == 0)
				out.println(" />");
			else {
				out.println(" >");
				Iterator i = skus.iterator();
				while (i.hasNext()) {
					Dependency d = (Dependency) i.next();
					d.print(out);
				}
				out.println("    </INSTALLOPTION>");
			}
		}

		public void validate(List components) {
			Iterator i = skus.iterator();
			while (i.hasNext()) {
				Dependency d = (Dependency) i.next();
				d.validate(components);
			}
		}
	}

	/**
	 * Hardware reference for hard/os in deliverable file and alike.
	 */
	private class Hardware extends Base {

		public final static String REVISION_ID = "$Id: PackageBuilder.java,v 1.22.2.5.2.8 2009/02/12 20:59:41 devuser Exp $";
		public final static String REVISION_TAG = "$Name: delivery_1_4_14 $";
		/**
		 * Letters from a HARDWARE element; the value "all" clears the owner's letters through
		 * Base.addHard.
		 */
		String hard;
		String os;

		Hardware(String hard, String os) {
			this.hard = hard;
			this.os = os;
		}

		void print(PrintStream out) {
			out.print("            <HARDWARE");
			print(out, "Hard", hard);
			print(out, "Os", os);
			out.println(" />");
		}
	}

	/**
	 * Dependency reference for skus in the package file.
	 */
	private class Dependency extends Base {

		public final static String REVISION_ID = "$Id: PackageBuilder.java,v 1.22.2.5.2.8 2009/02/12 20:59:41 devuser Exp $";
		public final static String REVISION_TAG = "$Name: delivery_1_4_14 $";
		String sku;

		Dependency(String sku) {
			this.sku = sku;
		}

		void print(PrintStream out) {
			out.print("            <DEPENDENCY");
			print(out, "SKU", sku);
			out.println(" />");
		}

		/**
		 * Linear search for a component with this SKU; finding none counts an error.
		 */
		public void validate(List components) {
			Iterator i = components.iterator();
			while (i.hasNext()) {
				Component c = (Component) i.next();
				if (c.componentSKU.equals(sku)) {
					return;
				}
			}
			printError("DEPENDENCY references invalid sku " + sku);
		}
	}

	/**
	 * Parsed package component perms element.
	 */
	private class Component extends Base {

		public final static String REVISION_ID = "$Id: PackageBuilder.java,v 1.22.2.5.2.8 2009/02/12 20:59:41 devuser Exp $";
		public final static String REVISION_TAG = "$Name: delivery_1_4_14 $";
		/**
		 * A null componentName marks a USE_COMPONENT reference that still has to be resolved.
		 */
		private java.util.List actions = new ArrayList();

		private String componentDesc;

		/**
		 * Perms file named by a USE_COMPONENT reference, already joined to permsDir.
		 */
		private File componentFile;

		private String componentName;

		private String componentSKU;

		private String componentVersion;

		private List dependencies = new ArrayList();

		private String interviewFile;

		private String required;

		private List subComponents = new ArrayList();

		Component(File componentFile, String componentSKU, String required) {
			this.componentFile = componentFile;
			this.componentSKU = componentSKU;
			this.required = required;
		}

		public Component(String componentName, String componentSKU,
				String componentDesc, String componentVersion,
				String required, String interviewFile) {
			this.componentName = componentName;
			this.componentSKU = componentSKU;
			this.componentDesc = componentDesc;
			this.componentVersion = componentVersion;
			this.required = required;
			this.interviewFile = interviewFile;
		}

		public void add(Action a) {
			actions.add(a);
		}

		public void add(Dependency sku) {
			dependencies.add(sku);
		}

		void add(SubComponent s) {
			subComponents.add(s);
		}

		/**
		 * True when any sub component reports files; an invalid component adds nothing.
		 */
		public boolean addFiles(ZipOutputStream zos, String stageDir,
				boolean verbose, Map env, List qFiles, List iFiles, List mFiles) {
			boolean hasDeliverables = false;
			if (isValid()) {
				System.out.println("Adding component " + componentName);
				Iterator i = subComponents.iterator();
				while (i.hasNext()) {
					SubComponent s = (SubComponent) i.next();
					if (s.addFiles(zos, stageDir, this, verbose, env, qFiles,
							iFiles, mFiles))
						hasDeliverables = true;
				}
			}
			return hasDeliverables;
		}

		/**
		 * Children are written in a fixed order: actions, sub components, then dependencies.
		 */
		void print(PrintStream out) {
			if (!isValid())
				return;
			out.print("    <COMPONENT");
			print(out, "ComponentName", componentName);
			print(out, "ComponentSKU", componentSKU);
			print(out, "ComponentDesc", componentDesc);
			print(out, "ComponentVersion", componentVersion);
			print(out, "Required", required);
			print(out, "InterviewFile", interviewFile);

			out.println(" >");

			Iterator i = actions.iterator();

			while (i.hasNext()) {
				Action a = (Action) i.next();
				a.print(out);
			}

			i = subComponents.iterator();
			while (i.hasNext()) {
				SubComponent s = (SubComponent) i.next();
				s.print(out);
			}

			i = dependencies.iterator();
			while (i.hasNext()) {
				Dependency d = (Dependency) i.next();
				d.print(out);
			}
			out.println("    </COMPONENT>");
		}

		void report(PrintStream out, ReportOptions opts) {
			if (!isValid())
				return;

			Iterator i = subComponents.iterator();
			while (i.hasNext()) {
				SubComponent s = (SubComponent) i.next();
				s.report(out, componentName, opts);
			}
		}

		public void setDependencies(List dependencies) {
			this.dependencies = dependencies;
		}

		public void setRequired(String required) {
			this.required = required;
		}

		/**
		 * Stage the deliverables for this component.
		 * 
		 * @param stageDir
		 *            The directory to write the staged files to.
		 * @param verbose
		 *            True for verbose messages.
		 * @param env
		 *            A map of bucket names to bucket paths.
		 */
		public void stage(boolean verbose, String stageDir, Map env) {
			if (!isValid())
				return;

			System.out.println("Staging component " + componentName);

			Iterator i = subComponents.iterator();
			while (i.hasNext()) {
				SubComponent s = (SubComponent) i.next();
				s.stage(verbose, stageDir, env);
			}
		}

		/**
		 * Each dependency must name a component of the list passed in.
		 */
		public void validate(List components) {
			Iterator i = dependencies.iterator();
			while (i.hasNext()) {
				Dependency d = (Dependency) i.next();
				d.validate(components);
			}
		}
	}

	/**
	 * Deliverable file and a reference to a bundle.
	 */
	private class CFile extends Base {

		public final static String REVISION_ID = "$Id: PackageBuilder.java,v 1.22.2.5.2.8 2009/02/12 20:59:41 devuser Exp $";
		public final static String REVISION_TAG = "$Name: delivery_1_4_14 $";
		String backupPolicy;
		String bucketBuild;
		String bucketDeploy;
		String bucketSource;
		String bucketStage;
		String cleanupPolicy;
		String fileName;
		/**
		 * -1 until addFiles first runs; afterwards the byte size, or 0 when the file was skipped
		 * or missing.
		 */
		long fileSize;
		String fileVersion;
		String mode;
		String mode2;
		String mode3;
		String ntMode;
		String ntMode2;
		String ntMode3;
		String overwritePolicy;
		String owner;
		String relativePathBuildOnly;
		String relativePathDefault;
		String relativePathDeployOnly;
		String relativePathStageOnly;
		String type;
		String bucketLink;
		String relativePathLink;
		String linkName;

		CFile(String fileName, String bucketSource, String bucketBuild,
				String bucketStage, String bucketDeploy,
				String relativePathDefault, String relativePathBuildOnly,
				String relativePathStageOnly, String relativePathDeployOnly,
				String type, String overwritePolicy, String backupPolicy,
				String cleanupPolicy, String owner, String mode, String mode2,
				String mode3, String ntMode, String ntMode2, String ntMode3,
				String fileVersion, String bucketLink, String relativePathLink, 
				String linkName) {

			this.fileName = fileName;
			this.bucketSource = bucketSource;
			this.bucketBuild = bucketBuild;
			this.bucketStage = bucketStage;
			this.bucketDeploy = bucketDeploy;
			this.relativePathDefault = relativePathDefault;
			this.relativePathBuildOnly = relativePathBuildOnly;
			this.relativePathStageOnly = relativePathStageOnly;
			this.relativePathDeployOnly = relativePathDeployOnly;
			this.type = type;
			this.overwritePolicy = overwritePolicy;
			this.backupPolicy = backupPolicy;
			this.cleanupPolicy = cleanupPolicy;
			this.owner = owner;
			this.mode = mode;
			this.mode2 = mode2;
			this.mode3 = mode3;
			this.ntMode = ntMode;
			this.ntMode2 = ntMode2;
			this.ntMode3 = ntMode3;
			this.fileVersion = fileVersion;
			this.fileSize = -1;
			this.bucketLink = bucketLink;
			this.relativePathLink = relativePathLink;
			this.linkName = linkName;
		}

		/**
		 * Write this file to the deliverables package.
		 * 
		 * @param zos
		 *            The deliverables package zip output stream.
		 * @param verbose
		 *            If true, print information Mmssages.
		 * @param env
		 *            A map containing bucket name to bucketpath mappings.
		 */
		public void addFiles(ZipOutputStream zos, String stageDir,
				Component component, boolean verbose, Map env, List qFiles,
				List iFiles, List mFiles) {

			// A file already handled, for example one reached again through a shared component,
			// only adds its block-rounded size to the sub component total and is not written
			// twice.
			if (fileSize >= 0) {
				// file has already been added to zip stream
				// just update the total component size
				scSize += ((fileSize + 4095) / 4096) * 4096;
				return;
			}
			// Marked handled before any check, so a skipped or failed file is never retried and
			// prints a size of 0.
			fileSize = 0;

			// Stage path, e.g. "B.core/lib/a.jar"; it is both the entry name in the jar and the
			// path below the stage directory.
			String destPath = bucketStage;
			if (!relativePathStageOnly.equals(""))
				destPath = destPath + "/" + relativePathStageOnly;
			destPath = destPath + "/" + fileName;

			File source = null;
			if (stageDir == null) {
				String sourcePath = File.separator;
				if (!relativePathBuildOnly.equals(""))
					sourcePath = sourcePath + relativePathBuildOnly
							+ File.separatorChar;
				sourcePath = sourcePath + fileName;
				String bucket = (String) env.get(bucketBuild);

				if (bucket == null) {
					printError("Unknown bucket for '" + bucketBuild
							+ sourcePath + "'");
					setInvalid();
					return;
				}

				// Types d and l are not written to the jar; m, i and q are queued for the native
				// step. Here the bucket lookup comes first, so an unknown bucket is reported for
				// these types too.
				if (type.equalsIgnoreCase("d")) {
					return;
				} else if (type.equalsIgnoreCase("m")) {
					mFiles.add(this);
					return;
				} else if (type.equalsIgnoreCase("i")) {
					iFiles.add(this);
					return;
				} else if (type.equalsIgnoreCase("q")) {
					qFiles.add(this);
					return;
				} else if (type.equalsIgnoreCase("l")) {
					return;
				}

				source = new File(bucket + sourcePath);
				if (!source.exists()) {
					printError("Missing file '$" + bucketBuild + sourcePath
							+ "'");
					setInvalid();
					return;
				}
			} else {
				if (type.equalsIgnoreCase("d")) {
					return;
				} else if (type.equalsIgnoreCase("m")) {
					mFiles.add(this);
					return;
				} else if (type.equalsIgnoreCase("i")) {
					iFiles.add(this);
					return;
				} else if (type.equalsIgnoreCase("q")) {
					qFiles.add(this);
					return;
				}
				else if (type.equalsIgnoreCase("l")) {
					return;
				}

				// In staged mode the file comes from the stage directory at its stage path.
				source = new File(stageDir + File.separatorChar + destPath);
				if (!source.exists()) {
					printError("Missing file 'STAGE/" + destPath + "'");
					setInvalid();
					return;
				}
			}

			if (verbose)
				System.out.println("Adding " + destPath);

			// Deploy path, e.g. "B/lib/a.jar". A second file with the same path is reported and
			// marked invalid; the map then holds the later component.
			String deployPath = bucketDeploy;
			if (!relativePathDeployOnly.equals(""))
				deployPath = deployPath + "/" + relativePathDeployOnly;
			deployPath += "/" + fileName;
			if (deployedFiles.containsKey(deployPath)) {
				Component c = (Component) deployedFiles.get(deployPath);
				printError("The deployment path '" + deployPath
						+ "' was used in the " + c.componentName + " component.");
				setInvalid();
			}
			deployedFiles.put(deployPath, component);

			addFile(zos, source, destPath);
			// E.g. 5000 bytes count as ((5000 + 4095) / 4096) * 4096 = 8192.
			fileSize = source.length();
			// sizes are counted in whole 4096-byte blocks
			scSize += ((fileSize + 4095) / 4096) * 4096;

		}

		/*
		 * Patch Implementation - This method gets the patchinfo for this file
		 * from our Patch list.
		 */
		String[] getPatchInfo() {

			// Return patch info only if we are building a patch
			if (patchFiles == null)
				return null;

			// Build deployed file path name
			String name = bucketDeploy;
			// The key is built like a patch line's first field; for line "B/lib/a.jar 1.2 100 200"
			// the result is ["B/lib/a.jar", "1.2", "100", "200"].
			if (!relativePathDeployOnly.equals(""))
				name += "/" + relativePathDeployOnly;
			name += "/" + fileName;

			String info = (String) patchFiles.get(name);
			if (info == null) {
				return null;
			}

			return info.split("\\s");
		}

		/*
		 * Patch Implementation - This method checks whether this deployed file
		 * is in our patchlist, we want to write this file out ONLY when we are
		 * building full product, or if we are building a patch, when this file
		 * is in our patchlist.
		 */
		boolean inPatch() {

			// Returns true only if we are building full product or if we are
			// building a patch and this file is in our patchlist.
			if (patchFiles == null)
				return true;

			// Build the deployed file path name
			String name = bucketDeploy;
			// Same key as getPatchInfo; without a patch list every file is included.
			if (!relativePathDeployOnly.equals(""))
				name += "/" + relativePathDeployOnly;
			name += "/" + fileName;

			// Check if it is in our patchlist. Return true or false.
			return patchFiles.containsKey(name);
		}

		void print(PrintStream out) {

			// A patch line's second field replaces the file version, e.g. "1.2".
			String[] patchInfo = getPatchInfo();
			if (patchInfo != null && patchInfo.length > 1)
				fileVersion = patchInfo[1];

			out.print("            <FILE");
			print(out, "FileName", fileName);
			print(out, "BucketStage", bucketStage);
			print(out, "RelativePathStageOnly", relativePathStageOnly);
			print(out, "BucketDeploy", bucketDeploy);
			print(out, "RelativePathDeployOnly", relativePathDeployOnly);
			print(out, "Type", type);
			print(out, "overwritePolicy", overwritePolicy);
			print(out, "backupPolicy", backupPolicy);
			print(out, "cleanupPolicy", cleanupPolicy);
			print(out, "Owner", owner);
			print(out, "Mode", mode);
			print(out, "Mode2", mode2);
			print(out, "Mode3", mode3);
			print(out, "NtMode", ntMode);
			print(out, "NtMode2", ntMode2);
			print(out, "NtMode3", ntMode3);
			print(out, "FileVersion", fileVersion);
			print(out, "FileSizeChkSum", java.lang.Long.toString(fileSize));
			if (linkName != null) {
				print(out,"BucketLink", bucketLink);
				print(out,"RelativePathLink", relativePathLink);
				print(out,"LinkName", linkName);
			}

			// Patch lines list the PT reference numbers from the third field on.
			if (patchInfo == null || patchInfo.length < 2) {
				out.println(" />");
			} else {
				out.println(" >");
				for (int i = 2; i < patchInfo.length; i++) {
					out.print("              <PT ");
					print(out, "PTRefNumber", patchInfo[i]);
					out.println(" />");
				}

				out.println("            </FILE>");
			}
		}

		/**
		 * Writes the component name, then each chosen column after a tab, e.g.
		 * "core\tB/lib/a.jar\tf". Permissions show the nt modes when osLetter is 'N' and the plain
		 * modes otherwise.
		 */
		void report(PrintStream out, String componentName, ReportOptions opts) {
			out.print(componentName);
			if (opts.buildPath) {
				out.print('\t');
				out.print(bucketBuild);
				out.print("/");
				if (!relativePathBuildOnly.equals("")) {
					out.print(relativePathBuildOnly);
					out.print("/");
				}
				out.print(fileName);
			}

			if (opts.stagePath) {
				out.print('\t');
				out.print(bucketStage);
				out.print("/");
				if (!relativePathStageOnly.equals("")) {
					out.print(relativePathStageOnly);
					out.print("/");
				}
				out.print(fileName);
			}

			if (opts.deployPath) {
				out.print('\t');
				out.print(bucketDeploy);
				out.print("/");
				if (!relativePathDeployOnly.equals("")) {
					out.print(relativePathDeployOnly);
					out.print("/");
				}
				out.print(fileName);
			}

			if (opts.fileType) {
				out.print('\t');
				out.print(type);
			}

			if (opts.permissions) {
				out.print('\t');
				out.print(owner);
				if (osLetter == 'N') {
					out.print('\t');
					out.print(ntMode);
					out.print('\t');
					out.print(ntMode2);
					out.print('\t');
					out.print(ntMode3);
				} else {
					out.print('\t');
					out.print(mode);
					out.print('\t');
					out.print(mode2);
					out.print('\t');
					out.print(mode3);
				}
			}
			if (opts.link) {
				if (linkName != null) {
					out.print('\t');
					out.print(bucketLink);
					out.print("/");
					// A link path of null, empty or "." adds no directory part, e.g. "L/name".
					if (relativePathLink != null && !relativePathLink.equals("") && !relativePathLink.equals(".")) {
						out.print(relativePathLink);
						out.print("/");
					}
					out.print(linkName);
				}
			}
			out.println();
		}

		/**
		 * Stage this file.
		 * 
		 * @param stageDir
		 *            The staging directory.
		 * @param env
		 *            A map of bucket names to bucket paths.
		 */
		public void stage(boolean verbose, String stageDir, Map env)

		{
			// Copies "$bucketBuild/relativePathBuildOnly/fileName" to
			// "stageDir/bucketStage/relativePathStageOnly/fileName", the layout that addFiles
			// reads in staged mode.
			String sourcePath = File.separator;
			if (!relativePathBuildOnly.equals(""))
				sourcePath = sourcePath + relativePathBuildOnly
						+ File.separatorChar;
			sourcePath = sourcePath + fileName;
			String bucket = (String) env.get(bucketBuild);
			if (bucket == null) {
				printError("Unknown bucket '" + bucketBuild + sourcePath + "'");
				setInvalid();
				return;
			}

			// Types d, m, i, q and l are not copied, after the bucket lookup above has been
			// checked.
			if (type.equalsIgnoreCase("d")) {
				return;
			} else if (type.equalsIgnoreCase("m")) {
				return;
			} else if (type.equalsIgnoreCase("i")) {
				return;
			} else if (type.equalsIgnoreCase("q")) {
				return;
			} else if (type.equalsIgnoreCase("l")) {
				return;
			}

			File source = new File(bucket + sourcePath);
			if (!source.isFile()) {
				printError("Missing file '$" + bucketBuild + sourcePath + "'");
				setInvalid();
				return;
			}

			String destPath = stageDir + File.separatorChar + bucketStage;
			if (!relativePathStageOnly.equals(""))
				destPath = destPath + File.separatorChar + relativePathStageOnly;
			File dest = new File(destPath + File.separatorChar + fileName);
			if (verbose)
				System.out.println("Staging $" + bucketBuild + sourcePath
						+ " to " + destPath);
			// Missing parent directories are created; a parent that exists as a plain file is
			// reported and the file marked invalid.
			File destDir = dest.getParentFile();
			if (!destDir.exists())
				destDir.mkdirs();
			else if (!destDir.isDirectory()) {
				printError("Parent is not directory '" + destPath + "'");
				setInvalid();
				return;
			}
			copyFile(source, dest.getPath());
		}
	}

	/**
	 * Named bucket (path variable) used by the package.
	 */
	private class Bucket extends Base {

		public final static String REVISION_ID = "$Id: PackageBuilder.java,v 1.22.2.5.2.8 2009/02/12 20:59:41 devuser Exp $";
		public final static String REVISION_TAG = "$Name: delivery_1_4_14 $";
		/**
		 * A value like "OTHER/path" is resolved against the bucket OTHER in writePackage.
		 */
		private String name;
		private String value;

		public Bucket(String name, String value) {
			this.name = name;
			this.value = value;
		}

		void print(PrintStream out) {
			out.print("            <BUCKET");
			print(out, "Name", name);
			print(out, "Value", value);
			out.println(" />");
		}
	}

	/**
	 * Base perms element with hard property.
	 */
	private class Base {

		public final static String REVISION_ID = "$Id: PackageBuilder.java,v 1.22.2.5.2.8 2009/02/12 20:59:41 devuser Exp $";
		public final static String REVISION_TAG = "$Name: delivery_1_4_14 $";
		/**
		 * Hardware letters: empty means valid everywhere, letters limit the element to those
		 * platforms, and "@" marks it invalid.
		 */
		private String hard = "";

		/**
		 * Does nothing; subclasses define their own addFiles with other parameters.
		 */
		public void addFiles(ZipOutputStream zos, boolean verbose, Map env) {
		}

		/**
		 * Letters add up, e.g. "N" then "W" gives "NW"; "all" clears them; an element already
		 * marked "@" stays invalid.
		 */
		void addHard(Hardware h) {
			if (hard.startsWith("@"))
				return;

			if (h.hard.equalsIgnoreCase("all"))
				hard = "";
			else
				hard += h.hard;
		}

		/**
		 * An unreadable source marks the element invalid without a message.
		 */
		void copyFile(File from, String to) {
			FileInputStream in;
			try {
				in = new FileInputStream(from);
			} catch (FileNotFoundException e) {
				setInvalid();
				return;
			}
			copyFile(in, new File(to));
			try {
				in.close();
			} catch (IOException e) {
			}
		}

		/**
		 * Copies in 40960-byte blocks until read returns -1; a write or close failure is printed
		 * and marks the element invalid, but is not counted by printError.
		 */
		void copyFile(InputStream from, File toFile) {
			OutputStream output = null;
			try {
				output = new FileOutputStream(toFile);
				byte buffer[] = new byte[40960];
				for (int count = from.read(buffer); count > 0; count = from
						.read(buffer))
					output.write(buffer, 0, count);
			} catch (IOException e) {
				System.out.println("Failed writing " + toFile.getPath() + ": "
						+ e.getMessage());
				setInvalid();
			}
			try {
				if (output != null)
					output.close();
			} catch (IOException e) {
				System.out.println("Failed closing " + toFile.getPath() + ": "
						+ e.getMessage());
				setInvalid();
			}
		}

		/**
		 * No letters means valid; otherwise osLetter must be one of them, e.g. "NW" is valid for W
		 * but not for H.
		 */
		boolean isValid() {
			if (hard.equals(""))
				return true;
			else
				return hard.indexOf(osLetter) >= 0;
		}

		void print(PrintStream out) {
		}

		/**
		 * Null values are skipped; others are written as they are, so they must not contain a
		 * double quote.
		 */
		void print(PrintStream out, String label, String value) {
			if (value == null)
				return;
			out.print(' ');
			out.print(label);
			out.print('=');
			out.print('\"');
			out.print(value);
			out.print('\"');
		}

		/**
		 * "@" is never an accepted osLetter, and addHard ignores later letters, so the element
		 * stays invalid.
		 */
		protected void setInvalid() {
			hard = "@";
		}

		/**
		 * Stage the deliverable.
		 * 
		 * @param env
		 *            Map containing installer bucket settings.
		 */
		public void stage(boolean verbose, String path, Map env) {
		}

		public void validate(List components) {
		}
	}

	/**
	 * Command entry with type, command and runas attributes, attached to a product, component or
	 * package and written back unchanged into the Perms XML.
	 */
	private class Action extends Base {

		public final static String REVISION_ID = "$Id: PackageBuilder.java,v 1.22.2.5.2.8 2009/02/12 20:59:41 devuser Exp $";
		public final static String REVISION_TAG = "$Name: delivery_1_4_14 $";

		private String command;
		private String type;
		private String runas;

		public Action(String type, String command, String runas) {
			this.type = type;
			this.command = command;
			this.runas = runas;
		}

		void print(PrintStream out) {
			out.print("            <ACTION");
			print(out, "Type", type);
			print(out, "Command", command);
			print(out, "Runas", runas);
			out.println(" />");
		}
	}
}
