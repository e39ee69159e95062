package com.lorrovia.install;

import com.lorrovia.delivery.secure.PasswordGetter;
import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.Util;
import com.lorrovia.install.scripting.InterpreterException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class BatchPatch extends BatchInstaller {

	private String patchDir; // name of the directory
	private List<BatchInstaller> patches // holds all patch packages to install
	= new ArrayList<BatchInstaller>();
		// maps jar file names to reason they can't be installed
	private Map<String, String> badPatches = new TreeMap<String, String>();
	private String pkgName; // name of package to install
	private String instName; // name of instance to update
	private String logFileName; // name of batch patch log

	private static final String NO_LAW = "Does not contain a valid Acme product.";
	private static final String NO_PATCH = "Is not a patch package.";
	private static final String NO_PKG = "Does not contain the selected package.";
	private static final String IS_EQUAL_TO = "Is the same as another: ";
	private static final String IS_INSTALLED = "Is already installed.";
	private static final String IS_SUPERC = "Is already superseded.";
	private static final String WILLBE_SUPERC = "Will be superseded by another one being installed: ";
	private static final String NO_DELIV = "Has no deliverables for the selected package.";
	private static final String NO_UPD = "Has no update option for the selected package.";
	private static final String WRONG_VER = "Is not applicable for current service pack level";
	private static final String WRONG_HARD = "Is for a different hardware platform: ";

	/**
	 *
	 * @param debug
	 *            debug flag
	 * @param interactive
	 *            are prompts allowed?
	 * @param patchDirName
	 *            name of directory to install patches from
	 * @param instanceName
	 *            name of instance to update
	 * @param pkgNme
	 *            name of patch package to update
	 * @param cfgPassword
	 *            password String from command-line or config file
	 * @param passGetter
	 *            to ask for passord and secure it in installer config
	 * @throws InterpreterException
	 *             if an install error is found while running jar
	 *             installation.
	 */
	public BatchPatch(final String cfgFile, final boolean debug, final boolean interactive,
					  final String patchDirName, final String instanceName, final String pkgNme, final String cfgPassword,
					  final PasswordGetter passGetter)
	throws InterpreterException {
		super(cfgFile, debug, true, interactive, cfgPassword, passGetter);
		// The whole batch runs inside the constructor. By the time it returns, the patches are
		// installed or the process has exited through showErrorAndExit.
		runInstalls(patchDirName, instanceName, pkgNme, cfgPassword, passGetter);
	}

	/**
	 * @param patchDirName
	 *            name of directory containing patch packages
	 * @param instanceName
	 *            name of instance to install to
	 * @param pkgName
	 *            name of package to install
	 * @param cfgPassword
	 *            password String from command-line or config file
	 * @param passGetter
	 *            to ask for passord and secure it in installer config
	 * @throws InterpreterException
	 */
	public void runInstalls(final String patchDirName, final String instanceName, final String pkgName,
							final String cfgPassword, final PasswordGetter passGetter)
	throws InterpreterException {
		// This log is opened before any patch is read so that messages from scanning and filtering
		// are recorded. The batch log file is only known later, when checkBatchPrereqs calls
		// setLog.
		openLog(false);
		if (patchDirName != null && patchDirName.length() != 0) {
			setPatchDir(patchDirName);
		} else {
			// get the directory name
			askForPatchDir();
		}
		if (this.fDebug) {
			showDetailAndLog("patchDir = " + patchDir);
		}
		// The order matters. getPatchList fills patches, prepareInstall filters and sorts them and
		// sets logFileName, and startLog then writes the final summary into that file.
		getPatchList(pkgName, cfgPassword, passGetter);
		prepareInstall(instanceName, pkgName);
		startLog();
		installPatches();
		completeInstall(instanceName);
	}

	/**
	 * Extracts patches from supplied zip files and adds valid patch jars to the
	 * list. Exits if no patches are found.
	 * 
	 * @param pkgName
	 *            name of package to install
	 * @param cfgPassword
	 *            config file password (if any).
	 * @param passGetter
	 *            class implementing PasswordGetter to retrieve and update
	 *            passwords. May be null
	 * @throws InterpreterException
	 *             to propagate failure if any install fails.
	 */
	private void getPatchList(final String pkgName, final String cfgPassword, final PasswordGetter passGetter)
	throws InterpreterException {
		String[] zList = listZips();
		if (zList != null && zList.length > 0) {
			// Zips are extracted before the jar listing, so jars taken from them appear in the
			// list below.
			promptToUnZip(zList);
		}
		zList = listJars(patchDir);
		if (zList != null) {
			initializePatches(zList, pkgName, cfgPassword, passGetter);
		}
		// Reached only if no jar held a Perms entry, because initializePatches adds every jar that
		// has one, even when it lacks the named package.
		if (patches.size() <= 0) {
			this.showErrorAndExit("None of these jar files contains a valid patch for the " + pkgName + " package ");
		}
	}

	/**
	 * Prepares for installation to instance, and package. If instance or
	 * package is null, user is prompted to select from list.
	 * 
	 */
	public void prepareInstall(final String instanceName, final String pkgName) {

		// This must run first. It fixes the package on each installer and sets product and pkg,
		// which checkInstallOptions and checkBatchPrereqs read.
		setPkgName(pkgName);
		setAllInstanceNames(instanceName);
		if (patches.size() == 0) {
			showBatchSummary(getBatchSummary());
			showErrorAndExit("None of the patches have deliverables for the selected package.");
		}
		// Only the first remaining patch is asked. It is assumed to stand for the state of the
		// whole instance.
		if (!patches.get(0).previousInstallComplete()) {
			this.showErrorAndExit("The previous install for " + this.instName + " is not complete." +
								  " Please, complete that install of " + patches.get(0).getLastJarName() +
								  "before running Batch Patch.");
		}
		// Filtering can empty the list a second time, so the size is checked again after it.
		checkInstallOptions();
		if (patches.size() == 0) {
			showBatchSummary(getBatchSummary());
			showErrorAndExit("None of the patches have deliverables for the selected package and instance.");
		}
		checkBatchPrereqs(pkgName);
		// Sorting and deduplication happen before the summary, so the user confirms the exact list
		// that will be installed.
		sortPatches();
		showBatchSummary(getBatchSummary());
		if (fInteractive) {
			final BufferedReader kbd = new BufferedReader(new InputStreamReader(System.in));
			final int index = this.makeChoice(kbd, "Do you wish to continue?", 0, new String[] {
												  "Yes", "No"
											  });
			if (index == 1) {
				exit(0);
				cleanup();
			}
		}
	}

	/**
	 * Sorts the list of patches by comparing version information of each
	 * package. Patches with superseded versions are removed from the list as
	 * are duplicate packages.
	 */
	private void sortPatches() {
		if (this.fDebug) {
			showDetail("Sorting patch list, checking for duplicate and superseded patches.");
		}
		// The order comes from BatchInstaller's compareTo. Each patch is then compared only with
		// the patches after it.
		Collections.sort(patches);
		// check for duplicates and superseded patches
		for (ListIterator<BatchInstaller> i = patches.listIterator(); i.hasNext();) {
			String isSuperseded = null;
			String isEqual = null;
			final Installer installer = i.next();
			// The inner loop stops at the first later patch that is equal to this one or that
			// supersedes it. For that reason at most one of isEqual and isSuperseded is set. The
			// later patch stays and this one is dropped.
			for (ListIterator<BatchInstaller> r = patches.listIterator(i.nextIndex()); r.hasNext();) {
				final Installer otherInstaller = r.next();
				if (fDebug) {
					showDetail(" comparing two patches: " + installer.zipFile.getName() + " :: " +
							   otherInstaller.zipFile.getName());
				}
				if (installer.equals(otherInstaller)) {
					if (fDebug) {
						showDetail("   - they are equal.");
					}
					isEqual = otherInstaller.zipFile.getName();
					break;
				} else if (installer.willBeSuperseded(otherInstaller)) {
					if (fDebug) {
						showDetail("   - " + installer.zipFile.getName() + " will be superseded.");
					}
					isSuperseded = otherInstaller.zipFile.getName();
					break;
				}
			}
			if (isEqual != null) {
				String jarFileName = installer.zipFile.getName();
				jarFileName = jarFileName.substring(jarFileName.lastIndexOf(File.separatorChar) + 1);
				badPatches.put(jarFileName, IS_EQUAL_TO + isEqual);
				// Removal goes through the outer iterator only. The inner iterator is not used
				// after the break, so it does not trip on the changed list.
				i.remove();
			}
			if (isSuperseded != null) {
				String jarFileName = installer.zipFile.getName();
				jarFileName = jarFileName.substring(jarFileName.lastIndexOf(File.separatorChar) + 1);
				badPatches.put(jarFileName, WILLBE_SUPERC + isSuperseded);
				i.remove();
			}
		}
	}

	/**
	 * Continues the preparation of the batch install
	 * 
	 * @param instanceName
	 *            name of instance to update
	 */
	private void setAllInstanceNames(String instanceName) {
		if (instanceName == null || instanceName.equals("")) {
			instanceName = promptForInstanceName();
		}
		if (instanceName == null || instanceName.equals("")) {
			this.showErrorAndExit("Cannot determine the instanceName to install to.");
		}
		instName = instanceName;
		showDetailAndLog("Updating instance " + instanceName);
		for (final BatchInstaller installer : patches) {
			installer.setInstanceNames(instanceName);
			// Each patch log is reopened after setInstanceNames, so that reopening happens with
			// the instance already set.
			installer.closeLog();
			installer.openLog(false);
		}
	}

	private void setLog(final String logFileName) {
		this.logFileName = logFileName;
	}

	private void startLog() {
		openLog(logFileName);
		openLog(false);
		putLog("");
		putLog("%%%%");
		putLog("%% Starting batch install of patches for package " + pkgName + " for " + instName);
		putLog("%% Start time: " + timeStamp());
		putLog("");
		for (final String line : this.getBatchSummary()) {
			putLog("%" + line);
		}
		// Lines buffered before the batch log file was known are written here, below the header.
		// Clearing tmpLog afterwards stops further buffering.
		flushTmpLog(false);
		putLog("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		putLog("");
		tmpLog = null;
		closeLog();
	}

	/**
	 * Scans the list of Installers for a Patch Package; installers that are
	 * not patch packages are removed. If more than one package is found, the
	 * distinct package names/SKUs are put in a List and the user is prompted
	 * to choose one (unless !fInteractive).
	 * 
	 * @return pkgName
	 */
	private String getPkgName() {
		String pkgName = null;
		final Map<String, String> pkgNames = new HashMap<String, String>();
		// Jars that are not patch packages are removed here and recorded with NO_PATCH.
		for (Iterator<BatchInstaller> i = patches.iterator(); i.hasNext();) {
			final BatchInstaller installer = i.next();
			if (installer.isPatchPackage()) {
				for (Package p : installer.packages) {
					// The containsValue check keeps one label per package name, even when several
					// jars carry that package. Only packages with deliverables are offered.
					if (!pkgNames.containsValue(p.getName()) && p.hasDeliverables(false)) {
						pkgNames.put(p.getDescription() + " (" + p.getSku() + ")", p.getName());
						// When not interactive, or when only one package is found, the first
						// qualifying package met is returned.
						if (pkgName == null) {
							pkgName = p.getName();
						}
					}
				}
			} else {
				String jarFileName = installer.zipFile.getName();
				jarFileName = jarFileName.substring(jarFileName.lastIndexOf(File.separatorChar) + 1);
				badPatches.put(jarFileName, NO_PATCH);
				i.remove();
			}
		}
		if (fInteractive && pkgNames.size() > 1) {
			final BufferedReader kbd = new BufferedReader(new InputStreamReader(System.in));
			final List<String> pkgList = new ArrayList<String>();
			pkgList.addAll(pkgNames.keySet()); // sort the list of packages
			Collections.sort(pkgList);
			final String[] pkgArray = new String[pkgNames.size()];
			int n = 0;
			for (Iterator<String> m = pkgList.iterator(); m.hasNext();) {
				pkgArray[n] = m.next();
				n++;
			}
			final int k = this.makeChoice(kbd, "Select a package to install", 0, pkgArray);
			// The sorted labels map back to package names. For example, "Server (AB1)" returns the
			// package's name, not its label.
			pkgName = pkgNames.get(pkgArray[k]);
		}
		return pkgName;
	}

	/**
	 * Checks to see if there are any prerequisite issues, such as pkgCheck,
	 * version, or missing components.
	 * 
	 * @param pkgName
	 *            name of package to check
	 */
	private void checkBatchPrereqs(final String pkgName) {
		final List<String> log = new ArrayList<String>();
		boolean failure = false;
		// Package and prerequisite checks run only against the first patch in sorted order.
		if (patches.iterator().hasNext()) {
			final BatchInstaller installer = patches.iterator().next();
			setLog(installer.getProduct().getLogFileName());
			failure = installer.failsPkgCheckCommand(log) || installer.hasPatchPrereqIssues(log);
			if (!failure) {
				for (final Component c : getComponents()) {
					if (!c.isConfigured()) {
						log.add("Component " + c.getName() + " must be fully installed before patching.");
					} else {
						// The check is placed before "|| failure" so that it runs for every
						// configured component, even after an earlier failure.
						failure = installer.failsComponentCheckCommand(c, log) || failure;
					}
				}
			}
		} else {
			this.showErrorAndExit("There are no valid patches in the directory.");
		}
		if (failure) {
			this.showError("The following prerequisites have not been met:");
			for (final String line : log) {
				this.showError(line);
			}
			this.showErrorAndExit("Exiting batch patching process.");
		}
	}

	private void showBatchSummary(final List<String> summary) {
		System.out.println();
		System.out.println("Summary:");
		for (final String line : summary) {
			System.out.println(line);
		}
		System.out.println();
	}

	public List<String> getBatchSummary() {
		final boolean asHtml = false;
		final List<String> summary = new ArrayList<String>();
		// maps component names to actions (INSTALL, UPDATE) for summarizing
		Map<String, String> components = new TreeMap<String, String>();

		// maps bucket names to buckets to compute disk use
		final Map<String, Bucket> buckets = new TreeMap<String, Bucket>();
		String s;
		//
		// add skipped patches to summary
		//
		s = "The following will not be installed for the listed reasons:";
		addSummaryHeader(summary, s, asHtml);
		for (String jarFileName : badPatches.keySet()) {
			// Some keys are full paths and some are bare file names, so only the text after the
			// last separator is shown.
			String jarName = jarFileName.substring(jarFileName.lastIndexOf(File.separatorChar) + 1);
			String reason = badPatches.get(jarFileName);
			s = jarName + " : " + reason;
			addSummaryItem(summary, s, asHtml);
		}
		if (patches.size() == 0) {
			addSummaryHeader(summary, "No patches will be installed to " + instName, asHtml);
			return summary;
		}
		//
		// add the patches that will be installed
		//
		s = "The following patches will be installed for " + pkgName + " instance " + instName;
		addSummaryHeader(summary, s, asHtml);
		for (final BatchInstaller installer : patches) {
			String jarFileName = installer.zipFile.getName();
			jarFileName = jarFileName.substring(jarFileName.lastIndexOf(File.separatorChar) + 1);
			addSummaryItem(summary, jarFileName, asHtml);
			installer.setBucketPaths();
			for (final Component c : installer.getComponents()) {
				if (c.isConfigured() && (c.isAddRequested() || c.isWanted(false))) {
					c.selectFiles(installer.globalPerms);
					// "No Change" is shown as "Start".
					if ("No Change".equals(c.getAction())) {
						s = "Start";
					} else {
						s = c.getAction();
					}
					if (components.containsKey(c.getName())) {
						// When several patches touch the same component, UPDATE wins over any
						// other action. Otherwise the first action seen is kept.
						if (s.equalsIgnoreCase("UPDATE")) {
							components.put(c.getName(), s);
						}
					} else {
						components.put(c.getName(), s);
					}
				}
			}
			for (String bucketName : installer.buckets.keySet()) {
				Bucket b = installer.buckets.get(bucketName);
				if (buckets.containsKey(bucketName)) {
					buckets.get(bucketName).addData(b.getBytes(), b.getCount());
				} else {
					// The first patch's own Bucket object is stored here. Later addData calls and
					// the clear below therefore change that patch's bucket.
					buckets.put(bucketName, b);
				}
			}
		}
		//
		// add component summary to list
		//
		addSummaryHeader(summary, "The following Actions will occur", asHtml);
		for (Map.Entry<String, String> e : components.entrySet()) {
			addSummaryItem(summary, e.getValue() + "  " + e.getKey(), asHtml);
		}
		//
		// add each bucket to the list
		//
		addSummaryHeader(summary, "The following directories are affected", asHtml);
		for (Map.Entry<String, Bucket> e : buckets.entrySet()) {
			Bucket b = e.getValue();
			// Buckets that would receive no files are left out of the summary.
			if (b.getCount() == 0) {
				continue;
			}
			StringBuilder sb = new StringBuilder(e.getKey());
			sb.append('=');
			sb.append(b.getPath());
			sb.append(" (");
			sb.append(b.getCount());
			sb.append("  files / ");
			sb.append(b.getBytes());
			sb.append("  bytes)");
			addSummaryItem(summary, sb.toString(), asHtml);
			b.clear();
		}
		return summary;
	}

	/**
	 * Checks each Jar file to see if it needs to be installed for the selected
	 * package/instance
	 */
	private void checkInstallOptions() {
		for (Iterator<BatchInstaller> i = patches.iterator(); i.hasNext();) {
			final BatchInstaller installer = i.next();
			final String jarFileName = installer.zipFile.getName();
			// The checks run in a fixed order, and the first one that fails gives the single
			// reason recorded for the jar.
			if (installer.packageIsSuperseded()) {
				badPatches.put(jarFileName, IS_SUPERC);
				i.remove();
				continue;
			} else if (installer.packageIsCurrent()) {
				badPatches.put(jarFileName, IS_INSTALLED);
				i.remove();
				continue;
			}
			// get global perms info for the base package
			final GlobalPerms.Info info = installer.globalPerms.getPackageInfo(pkg.getName());
			if (info == null ||
				!patchVersionSameAsBasePkg(installer.pkg.getVersion(), info.getVersion())) {
				badPatches.put(jarFileName, WRONG_VER);
				i.remove();
				continue;
			}
			// get options for the package
			final List<InstallOption> options = installer.getInstallOptions();
			if (options.isEmpty() || installer.hasNoOptions(options)) {
				badPatches.put(jarFileName, NO_PATCH);
				i.remove();
				continue;
			}
			// check for UPDATE option in the patch package
			boolean foundUpdate = false;
			// There is no break, so if there are several update options the last one is the one
			// set.
			for (final InstallOption o : options) {
				if (o.isUpdate()) {
					foundUpdate = true;
					installer.setInstallOption(o);
				}
			}
			if (!foundUpdate) {
				badPatches.put(jarFileName, NO_UPD);
				i.remove();
				continue;
			}
		}
	}

	public void installPatches()
	throws InterpreterException {
		openLog(false);
		putLog("%% Patches for product " + pkgName + " installed for instance " + product.getInstanceName());
		// The package is stopped once, through the first patch, before any patch is installed. It
		// is started again only after the last one.
		patches.get(0).stopPackage();
		for (Iterator<BatchInstaller> i = patches.iterator(); i.hasNext();) {
			final BatchInstaller installer = i.next();
			final String jarFileName = installer.zipFile.getName();
			// reset installer before each one
			installer.pkg.getProduct().resetEnv();
			installer.pkg.getProduct().reloadAnswers();
			installer.resetGlobalPerms();
			if (this.isISeries()) {
				installer.setTmpLibName(installer.zipFile, false);
				if (fDebug) {
					showDetailAndLog("%% tmpLibName = " + this.tmpLibName);
				}
			}
			showTitle("%% Starting install of patch " + jarFileName);
			installer.setInstallType(InstallTypes.BATCH_PATCH);
			// An InterpreterException from any patch ends the loop. In that case the remaining
			// patches are not installed and startPackage is not reached.
			installer.runInstall();
			putLog("%%   " + jarFileName + " installed.");
			// The component installer scripts run once for the whole batch, through the last patch
			// in sorted order, as a RESTART_PATCH install.
			if (!i.hasNext()) {
				// last one
				showTitle("%% Running component installer scripts.");
				installer.openLog();
				installer.setInstallType(InstallTypes.RESTART_PATCH);
				installer.runInstall();
				installer.startPackage();
				putLog("%% Scripts run from " + jarFileName);
			}
			installer.cleanup();
		}
	}

	/**
	 * Re-opens the batch patch log and finishes it and closes it.
	 * 
	 * @param instanceName
	 *            name of the updated instance
	 */
	private void completeInstall(final String instanceName) {
		// The batch log is reopened by name because startLog closed it and each patch install
		// wrote to its own log.
		openLog(logFileName);
		showDetailAndLog("************************************************************");
		showDetailAndLog("%%%% Batch Summary:");
		flushTmpLog(true);
		tmpLog = null;
		showDetailAndLog("%");
		showDetailAndLog("% Completed batch install of patches for package " + pkgName + " for " + instName);
		showDetailAndLog("% End time: " + timeStamp());
		showDetailAndLog("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		closeLog();
		System.out.println("Completed batch install of patches for " + instName);
	}


	/**
	 * @param dir
	 *            the patchDir to set
	 */
	private void setPatchDir(final String dir) {
		this.patchDir = dir;
	}

	/**
	 * Tries to find the pkgname, checks to see if deliverables exist, and
	 * saves. If pkgName is null, tries to determine the package, from patches.
	 * Checks the patches for valid package list and removes the bad ones,
	 * recording the reason.
	 * 
	 * @param pkgName
	 *            name of package to install (may be null)
	 */
	private void setPkgName(String pkgName) {
		// With no package name given, it is taken from the patches themselves, with a prompt if
		// several are found and the run is interactive.
		if (pkgName == null) {
			pkgName = getPkgName();
		}
		if (pkgName == null) {
			this.showErrorAndExit("There are no valid Acme patches here.");
		}
		for (Iterator<BatchInstaller> i = patches.iterator(); i.hasNext();) {
			final BatchInstaller installer = i.next();
			if (!installer.isPatchPackage()) {
				badPatches.put(installer.zipFile.getName(), NO_PATCH);
				i.remove();
				continue;
			}
			if (!installer.setPackage(pkgName)) {
				badPatches.put(installer.zipFile.getName(), NO_PKG);
				i.remove();
			} else if (!installer.pkg.hasDeliverables(false)) {
				badPatches.put(installer.zipFile.getName(), NO_DELIV);
				i.remove();
			} else if (!installer.checkTargetPlatform()) {
				badPatches.put(installer.zipFile.getName(), WRONG_HARD +
							   OsUtil.getOsFromLetter(installer.pkg.getTargetPlatform()));
				i.remove();
			} else {
				// product and pkg are taken from the first patch that passes every check. Later
				// patches do not replace them.
				if (product == null) {
					product = installer.product;
				}
				if (pkg == null) {
					pkg = installer.pkg;
				}
				if (pkg.releaseType == null) {
					pkg.releaseType = "BatchPatch";
				}
			}
		}
		this.pkgName = pkgName;
	}

	/**
	 * Requests the directory where the patches are installed and sets
	 * patchDir when done
	 */
	private void askForPatchDir() {
		String answer;
		final BufferedReader kbd = new BufferedReader(new InputStreamReader(System.in));
		// The prompt repeats until a path that is an existing directory is entered. End of input
		// or a read error exits with status 1.
		while (patchDir == null) {
			System.out.println("Please, enter a directory containing the patches to be installed.");
			try {
				answer = kbd.readLine();
				if (answer == null) {
					showError("Error reading kbd");
					System.exit(1);
				} else {
					if (new File(answer).isDirectory()) {
						setPatchDir(answer);
					}
				}
			} catch (IOException e) {
				showError(e.getMessage());
				System.exit(1);
			}
		}
	}

	/**
	 * Returns all the jar files in dir as a String[]
	 * 
	 * @param dir
	 *            name of directory to read
	 * @return a String array with all the names
	 */
	private String[] listJars(final String dir) {
		final String[] jList = new File(dir).list(new FilenameFilter() {
			// matches() needs the whole file name to fit the pattern, so this accepts every name
			// ending in "jar".
			final Pattern pat = Pattern.compile(".*jar$");

			@Override
			public boolean accept(final File dir, final String file) {
				final Matcher m = pat.matcher(file);
				return m.matches();
			}
		});
		return jList;
	}

	/**
	 * Checks all jars in the list to see if they contain a Perms file. If not,
	 * they are added to the badPatches list. Otherwise an installer is created
	 * for the jar and added to the patches list. If pkgName is not null and the
	 * jar does not contain that package, it is also recorded in badPatches.
	 * 
	 * @param jList
	 *            list of jar file names
	 * @param pkgName
	 *            optional name of package to check
	 * @param cfgPassword
	 *            config file password (if any).
	 * @param passGetter
	 *            to ask for passord and secure it in installer config
	 */
	private void initializePatches(final String[] jList, final String pkgName,
								   final String cfgPassword, final PasswordGetter passGetter)
	throws InterpreterException {
		for (final String jarName : jList) {
			final File jarFile = new File(patchDir + File.separatorChar + jarName);
			// make sure the jar is really there.
			if (!jarFile.exists()) {
				this.showError("Somethings wrong: " + jarFile.getPath() + " does not exist after extracting it.");
			} else if (!checkPerms(jarFile)) {
				// Jars without a Perms entry are keyed by full path, not by bare file name.
				badPatches.put(jarFile.getPath(), NO_LAW);
			} else {
				// OK we have a file that contains Perms
				final BatchInstaller installer = new BatchInstaller(null, this.fDebug, true, this.fInteractive,
						cfgPassword, passGetter);
				installer.initialize(jarFile.getPath(), null);
				privCheck();
				if (pkgName != null) {
					boolean isValidPatch = false;
					for (final Package p : installer.packages) {
						if (p.getName().equalsIgnoreCase(pkgName) ||
							p.getSku().equalsIgnoreCase(pkgName)
						   ) {
							isValidPatch = true;
						}
					}
					if (!isValidPatch) {
						badPatches.put(jarFile.getPath(), NO_PKG);
					}
				}
				patches.add(installer);
				if (this.fDebug) {
					showDetailAndLog("   Adding " + jarFile.getName() + " to list of patches.");
				}
			}
		}
	}

	/**
	 * lists zip files in the patch directory
	 * 
	 * @return a list of zip fiiles
	 */
	private String[] listZips() {
		String[] zList = new File(patchDir).list(new FilenameFilter() {
			final Pattern pat = Pattern.compile(".*zip$");

			@Override
			public boolean accept(final File dir, final String file) {
				final Matcher m = pat.matcher(file);
				return m.matches();
			}
		});
		// The names are printed only when there is more than one zip.
		if (zList != null && zList.length > 1) {
			System.out.println("List of zip files:");
			for (String zipName : zList) {
				System.out.println("  " + zipName);
			}
		}
		return zList;
	}

	/**
	 * Gets the current instance list, prompts for one
	 * 
	 * @return name of selected instance
	 */
	private String promptForInstanceName() {
		String instanceName;
		final List<String> instanceList = new ArrayList<String>();
		for (final BatchInstaller installer : patches) {
			for (final Product p : installer.getProduct().getProductList()) {
				instanceName = p.getFixedInstanceName();
				if (instanceName == null) {
					final Set<String> instances = installer.product.getInstanceMap().keySet();
					for (final String name : instances) {
						if (!instanceList.contains(name) && installer.product.isValidInstance(name, true)) {
							instanceList.add(name);
						}
					}
				} else {
					instanceList.add(instanceName);
				}
			}
		}
		if (instanceList.size() == 0) {
			// An empty result is treated by setAllInstanceNames as no instance and ends the run.
			// With a single instance it is returned without a prompt.
			return "";
		} else if (instanceList.size() == 1) {
			return instanceList.iterator().next();
		}
		final BufferedReader kbd = new BufferedReader(new InputStreamReader(System.in));
		Collections.sort(instanceList);
		final String[] choices = new String[instanceList.size()];
		int c = 0;
		for (final Iterator<String> i = instanceList.iterator(); i.hasNext();) {
			choices[c] = i.next();
			c++;
		}
		final int choice = this.makeChoice(kbd, "Choose the instance to update:", 0, choices);
		return choices[choice];
	}

	private void promptToUnZip(final String[] zList) {
		String zipName;
		final BufferedReader kbd = new BufferedReader(new InputStreamReader(System.in));
		int choice = this.makeChoice(kbd, "Do you want these zip files extracted?", 0, new String[] {
										 "Yes", "No"
									 });
		if (choice == 0) {
			// A zip that fails is reported, and the remaining zips are still tried.
			for (int i = 0; i < zList.length; i++) {
				zipName = zList[i];
				try {
					unZip(zipName);
				} catch (Exception e) {
					showError("Failure unzipping file: " + e.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * Extracts jar files found in the zip file to the patchDir directory and
	 * checks that they contain a Perms file; jars without one are deleted.
	 * 
	 * @param fileName
	 *            name of zip file to expand
	 */
	private void unZip(final String fileName)
	throws Exception {
		String text;
		ZipFile zipFile;
		try {
			zipFile = new ZipFile(patchDir + File.separatorChar + fileName);
		} catch (ZipException z) {
			System.err.println("zip format bad for " + fileName + ": " + z.getLocalizedMessage());
			throw z;
		} catch (IOException e) {
			System.err.println("ioexception opening " + fileName + ": " + e.getLocalizedMessage());
			throw e;
		}
		File jarFile;
		if (fDebug) {
			showDetailAndLog("Contents of " + fileName);
		}
		@SuppressWarnings("rawtypes")
		final
		Enumeration contents = zipFile.entries();
		while (contents.hasMoreElements()) {
			ZipEntry z = (ZipEntry) contents.nextElement();
			text = z.toString();
			if (fDebug) {
				showDetailAndLog("  " + text);
			}
			// Only entries whose names end in "jar" are extracted. They go into patchDir under the
			// entry's name, including any folders in that name.
			if (text.matches(".*jar$")) {
				if (fDebug) {
					showDetailAndLog("    Extracting jar file: " + text);
				}
				InputStream stream;
				try {
					stream = zipFile.getInputStream(z);
				} catch (Exception e) {
					this.showError("*   Unable to read " + text + " from " + fileName);
					throw e;
				}
				// pass an InputStream to zip extract method
				jarFile = new File(patchDir + File.separatorChar + text);
				// The entry name comes from the archive. An entry such as "../x.jar" would resolve
				// outside patchDir, so such entries are skipped.
				if (!isInsideDir(new File(patchDir), jarFile)) {
					this.showError("*   Not extracting " + text + " from " + fileName +
								   ": it lies outside " + patchDir);
					stream.close();
					continue;
				}
				// Existing files are never overwritten. A jar already in patchDir is kept, and the
				// copy in the zip is ignored.
				if (jarFile.exists()) {
					this.showDetail("    " + text + " already exists in " + patchDir +
									": not extracting " + text + " from " + fileName);
					stream.close();
					continue;
				}
				try {
					Util.copyFile(stream, jarFile);
					stream.close();
				} catch (IOException e) {
					this.showError("*   Failed to extract " + text + " from " + fileName +
								   ": " + e.getLocalizedMessage());
				}
				// An extracted jar without a Perms entry is deleted, so that listJars will not
				// pick it up.
				if (checkPerms(jarFile)) {
					showDetailAndLog("    " + jarFile.getName() + " successfully extracted from " + fileName);
				} else {
					if (fDebug) {
						showDetailAndLog("    Deleting " + jarFile);
					}
					if (jarFile.exists() && !jarFile.delete() && fDebug) {
						showError("*   Unable to delete " + jarFile);
					}
				}
			}
		}
		zipFile.close();
	}

	/**
	 * Tells whether file resolves to a location inside dir.
	 */
	private static boolean isInsideDir(final File dir, final File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links before they are compared.
		final String base = dir.getCanonicalPath();
		final String path = file.getCanonicalPath();
		// The trailing separator stops a sibling folder from matching. For example,
		// "/p/patches2/a.jar" does not start with "/p/patches/".
		final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	/**
	 * Checks to see if a jar file contains a Perms file, and is therefore a
	 * valid installable product
	 * 
	 * @param jarFile
	 * @return true if it contains Perms
	 */
	private boolean checkPerms(final File jarFile) {
		ZipFile zipFile;
		try {
			// A file that cannot be opened as a zip counts as having no Perms entry.
			zipFile = new ZipFile(jarFile);
		} catch (IOException e) {
			this.showError("Unable to open " + jarFile.getName());
			this.showError("  " + e.getLocalizedMessage());
			return false;
		}
		final ZipEntry perms = zipFile.getEntry("Perms");
		if (perms == null) {
			if (fDebug) {
				showDetailAndLog("    " + jarFile.getName() + " does not contain Perms file.");
				showDetailAndLog("    This is not an Acme installable package.");
			}
			try {
				zipFile.close();
			} catch (IOException e) {
				this.showError("   Failed to close zip entry: " + jarFile.getName());
			}
			return false;
		}
		if (fDebug) {
			showDetailAndLog("    " + jarFile.getName() + " contains Perms file.");
		}
		try {
			zipFile.close();
		} catch (IOException e) {
			this.showError("   Failed to close zip entry: " + jarFile.getName());
		}
		return true;
	}

	protected void printList(final List<Installer> list) {
		for (final Installer installer : list) {
			System.out.println("  " + installer.zipFile.getName());
		}
	}

	protected void printList(final Map<String, String> list) {
		for (final Map.Entry<String, String> e : list.entrySet()) {
			System.out.println("  " + e.getKey() + " : " + e.getValue().toString());
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// The mutable patch list and badPatches are part of the hash, so the hash changes as the
		// batch filters patches.
		int result = super.hashCode();
		result = prime * result + ((badPatches == null) ? 0 : badPatches.hashCode());
		result = prime * result + ((instName == null) ? 0 : instName.hashCode());
		result = prime * result + ((logFileName == null) ? 0 : logFileName.hashCode());
		result = prime * result + ((patchDir == null) ? 0 : patchDir.hashCode());
		result = prime * result + ((patches == null) ? 0 : patches.hashCode());
		result = prime * result + ((pkgName == null) ? 0 : pkgName.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final BatchPatch other = (BatchPatch)obj;
		if (badPatches == null) {
			if (other.badPatches != null) {
				return false;
			}
		} else if (!badPatches.equals(other.badPatches)) {
			return false;
		}
		if (instName == null) {
			if (other.instName != null) {
				return false;
			}
		} else if (!instName.equals(other.instName)) {
			return false;
		}
		if (logFileName == null) {
			if (other.logFileName != null) {
				return false;
			}
		} else if (!logFileName.equals(other.logFileName)) {
			return false;
		}
		if (patchDir == null) {
			if (other.patchDir != null) {
				return false;
			}
		} else if (!patchDir.equals(other.patchDir)) {
			return false;
		}
		if (patches == null) {
			if (other.patches != null) {
				return false;
			}
		} else if (!patches.equals(other.patches)) {
			return false;
		}
		if (pkgName == null) {
			if (other.pkgName != null) {
				return false;
			}
		} else if (!pkgName.equals(other.pkgName)) {
			return false;
		}
		return true;
	}

}
