package com.lorrovia.install;
import com.lorrovia.delivery.util.CancelException;
import com.lorrovia.delivery.util.FileUtil;
import com.lorrovia.delivery.util.Util;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Installer implements Comparable {
	/**
	 * the debug flag
	 */
	protected boolean fDebug = false;
	/**
	 * the global permissions object for this machine
	 */
	protected GlobalPerms globalPerms = null;
	/**
	 * the log file
	 */
	protected PrintStream log = null;
	private FileLock logLock = null;
	/**
	 * the detected operating system
	 */
	private char osLetter;	
	/**
	 * the list of packages contained in the installer jar
	 */
	protected List packages = new ArrayList();
	/**
	 * the current Package object
	 */
	protected Package pkg;
	/**
	 * the product object
	 */
	protected Product product;
	private Option selectedOption = null;
	/**
	 * the temp directory used to extract the needed files to
	 */
	protected File tmpInstallDir = null;
	/**
	 * the installer zip file
	 */
	protected ZipFile zipFile = null;

	/**
	 * Needed for iSeries
	 */
	protected String tmpLibName = null;

	/**
	 * User friendly type of install that will show up as a status and be
	 * written to the log file
	 */
	protected String installType = null;

	/**
	 * Sets the {@link InstallOption} object for this installer.
	 * 
	 * @param option
	 */
	public void setInstallOption(InstallOption option) {
		// Choosing the same option again returns early, so components are not reset a second time.
		if (option == selectedOption) {
			return;
		}

		// This local shadows the field. An option matching none of the checks leaves the type as
		// an empty string.
		String installType = "";

		selectedOption = (Option) option;
		if (selectedOption.isCustom()) {
			installType = "CUSTOM";
		} else if (selectedOption.isDelete()) {
			installType = "DELETE_FULL";
		} else if (selectedOption.isInstall()) {
			installType = "INSTALL_FULL";
		} else if (selectedOption.isReload()) {
			if (isPatchPackage()) {
				installType = "RELOAD_PATCH";
			} else {
				installType = "RELOAD_FULL";
			}
		} else if (selectedOption.isRemove()) {
			installType = "REMOVE_PATCH";
		} else if (selectedOption.isRestart()) {
			if (isPatchPackage()) {
				installType = "RESTART_PATCH";
			} else {
				installType = "RESTART_FULL";
			}
			// Only a restart resets the install ID in the global permissions.
			globalPerms.resetInstallID();
		} else if (selectedOption.isRevert()) {
			installType = "REVERT_FULL";
		} else if (selectedOption.isUpdate()) {
			if (isPatchPackage()) {
				installType = "UPDATE_PATCH";
			} else {
				installType = "UPDATE_FULL";
			}
		}
		setInstallType(installType);

		// Reset the components per the selected option.
		Iterator i = getComponents().iterator();
		while (i.hasNext()) {
			Component c = (Component) i.next();
			c.reset();
		}
		// Set this in an answer
		product.getAnswers().putValue("OPTIONS.CUSTOM",
				(selectedOption.isCustom() ? "TRUE" : "FALSE"));
	}

	/**
	 * Checks the current answers to see if a complete previous install
	 * exists for this package.
	 * 
	 * @return True if the previous install is complete.
	 */
	public boolean previousInstallComplete() {
		// Missing answers count as not "TRUE". With no components the install is reported
		// complete.
		boolean previousInstallComplete = true;
		Iterator i = getComponents().iterator();

		while (i.hasNext()) {
			// A component that is selected and marked as changed means the
			// previous install did not complete.
			Component c = (Component) i.next();
			String cSku = product.getAnswer(
					"COMPONENT." + c.getSku());
			String cChanged = product.getAnswer(
					"COMPONENT." + c.getSku() + ".CHANGED");
			if (cSku != null && cSku.equals("TRUE") && cChanged != null
					&& cChanged.equals("TRUE")) {
				previousInstallComplete = false;
			}
		}
		return previousInstallComplete;
	}

	private String[] setInstanceEnv(String componentStatus) {
		// Works on a copy, so the product's own environment map is left unchanged.
		Map env = new HashMap(product.getEnv());
		if (componentStatus != null) {
			env.put("COMPONENT", componentStatus);
		} else {
			// With a null status, any COMPONENT value inherited from the product environment is
			// dropped.
			env.remove("COMPONENT");
		}
		return (Util.makeEnv(env));
	}

	/**
	 * Sets the package object for this installer. The package is looked up
	 * by sku or name among the packages of this installer. Also sets the
	 * {@link Product product} object for that package.
	 * 
	 * @param pkgName
	 * @return true if the package was found.
	 */
	protected boolean setPackage(String pkgName) {
		// The first package whose sku or name matches, ignoring case, wins.
		Iterator i = packages.iterator();

		while (i.hasNext()) {
			Package p = (Package) i.next();
			if (p.getSku().equalsIgnoreCase(pkgName) ||
					p.getName().equalsIgnoreCase(pkgName)) {
				pkg = p;
				product = p.getProduct();
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the temporary libname (for iSeries only) from the save file entry in the given jar.
	 * @param jarFileName
	 * @param restoringBackups
	 * @return the matching save file entry, or an empty string if none is found
	 */
	protected String setTmpLibName(String jarFileName, boolean restoringBackups) {
		// The dot matches any character and find() matches anywhere in the entry name. Example:
		// "ABCSV.FILE" matches, and dropping its last 7 characters leaves "ABC".
		Pattern p = Pattern.compile("SV.FILE", Pattern.CASE_INSENSITIVE);
		if (fDebug) {
			putLog("jar file contains:");
		}
		try {
			ZipFile tmpZipFile = new ZipFile(jarFileName);
			Enumeration contents = tmpZipFile.entries();
			while (contents.hasMoreElements()) {
				String text = contents.nextElement().toString();
				if (fDebug) {
					putLog("   " + text);
				}
				Matcher m = p.matcher(text);
				if (m.find()) {
					if (restoringBackups) {
						// When restoring backups, the library name is taken from after the last
						// '/' in the entry.
						tmpLibName = text.substring(text.lastIndexOf('/') + 1, text.length() - 7);
						return text;
					} else {
						// Skip over the SVF file under UDFS - this is used for
						// backups
						if (text.indexOf('/') > 0) {
							continue;
						}
						tmpLibName = text.substring(0, text.length() - 7);
						return text;
					}
				}
			}
		} catch (Exception e) {
			// On any failure the error is logged and an empty string is returned.
			showErrorAndExit("Unable to open " + jarFileName + " to restore files.");
			return "";
		}
		return "";
	}

	/**
	 * Displays this text in a detailed information area in the GUI/console without
	 * writing it to a log file.
	 * 
	 * @param line that can be written to the GUI/console detail information area
	 */
	protected void showDetail(String line) {
	}

	/**
	 * Notifies the installer that this text should be written to a log file and potentially
	 * displayed in a detailed information area in the GUI/console.
	 * 
	 * @param line that can be written to either the GUI/console detail information area and a log file
     */
	protected void showDetailAndLog(String line) {
		putLog(line);
		showDetail(line);
	}

	/**
	 * Will always show this error to the user and put to the log, but not exit
	 * 
	 * @param line
	 */
	protected void showError(String line) {
		putLog("Error: " + line);
		if (log != null) {
			log.flush();
		}
	}

	/**
	 * Will always show this error to the user and put it and a failure line to the log
	 * 
	 * @param line
	 */
	protected void showErrorAndExit(String line) {
		// This only logs the error and a failure line; it never stops processing. The caller must
		// return by itself.
		showError(line);
		putLog("**** " + timeStamp() + " " + getInstallType() + " Failed.");
		if (log != null) {
			log.flush();
		}
	}

	/**
	 * Called by the child classes to pause processing
	 * @param pauseMessage The message to show
	 * @param option The option to show to the user, such as 'Yes', or 'Back', etc.
	 */
	public void showPause(String pauseMessage,String option) {
		// A pause in this class is logged as a failure through showErrorAndExit.
		showErrorAndExit("[" + option + "] " + pauseMessage);
	}

	/** 
	 * Updates the status of the installation to the GUI/console.
	 * 
	 * @param line The message to display and/or log
	 */
	protected void showStatus(String line) {
	}

	/**
	 * Updates the status of the installation to the GUI/console.
	 * 
	 * @param line The message to display as a title and log
	 */
	protected void showTitle(String line) {
	}

	private void showTitleAndLog(String line) {
		showTitle(line);
		putLog("");
		putLog(timeStamp() + " " + line);
	}

	/**
	 * Stops all components for the package/product/instance
	 */
	public void stopPackage() {
		runPerlScript("Stopping " + getProduct().getNameAndInstance(), getStopScript(),
				getStopScriptRunAs(), setInstanceEnv(null));
	}

	/**
	 * Starts all components for the package/product/instance
	 */
	public void startPackage() {
		runPerlScript("Starting " + getProduct().getNameAndInstance(), getFinishScript(),
				getFinishScriptRunAs(), setInstanceEnv(null));
	}

	/**
	 * When running through the GUI, this updates the progress bar
	 * 
	 * @param percentage
	 * @throws CancelException
	 */
	protected void updateProgress(int percentage) throws CancelException {
	}

	/**
	 * Empty or "ALL" (any case) is valid everywhere. Otherwise the string is a set of OS letters;
	 * for example "XY" is valid when osLetter is 'X'.
	 */
	private boolean valid(String hard) {
		if (hard.equals("")) {
			return true;
		}
		if (hard.equalsIgnoreCase("ALL")) {
			return true;
		}
		if (hard.indexOf(osLetter) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * The global perms file and the answer file are appended to the caller's list. Nothing is
	 * written when the list stays empty.
	 */
	private void writeBackup(List backupFiles, String installId, String sku) {
		File globalPermsFile = product.getGlobalPermsFile();

		if (globalPermsFile.exists()) {
			backupFiles.add(globalPermsFile.getPath());
		}
		String answerFileName = product.getAnswerFileName();
		if (new File(answerFileName).exists()) {
			backupFiles.add(answerFileName);
		}

		int totalFiles = backupFiles.size();
		if (totalFiles == 0) {
			return;
		}
		showTitleAndLog("Backing up files");

		String jarPath = product.getBackupFileName(installId, sku);
		File dir = new File(jarPath).getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
			// The path is secured only when the directory is newly created.
			FileUtil.securePath(dir, true);
		}

		int processedFiles = 0;
		try {
			putLog("Writing backups to " + jarPath);
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(
					jarPath));

			Iterator i = backupFiles.iterator();
			while (i.hasNext()) {
				String path = (String) i.next();
				String destPath = makeFileBackupPath(path);
				// Progress is reported before each file. With 4 files it shows 0, 25, 50, 75, then
				// 100.
				updateProgress(processedFiles * 100 / totalFiles);
				try {
					showDetailAndLog("Backup file " + path);
					Util.addFile(zos, new File(path), destPath);
				} catch (IOException e) {
					// A file that cannot be added is logged and skipped, and the remaining files
					// are still written.
					showError("Could not backup file: " + e.getMessage());
					e.printStackTrace();
				}
				processedFiles++;
			}
			zos.finish();
			zos.close();
			updateProgress(100);
		} catch (IOException e) {
			showErrorAndExit("Could not create backup file: " + e.getMessage());
		}
	}

	private void writeBackupLib(List backupFiles, List backupQFiles,
			List backupIFiles, List backupMFiles, String installID) {

		// Returns without doing anything when there are no native files or tmpLibName is unset.
		if (backupQFiles.isEmpty() && backupIFiles.isEmpty()
				&& backupMFiles.isEmpty()) {
			return;
		}
		if (tmpLibName != null) {
			showTitleAndLog("Backing up System i native files.");
		} else {
			return;
		}

		if (fDebug) {
			putLog("tmpLibName for backing up programs is " + tmpLibName);
		}
		if (tmpLibName == null) {
			showErrorAndExit("tmpLibName not set for backing up files");
		}
		String bkupLibName;
		// Build bkup lib name
		if (tmpLibName.length() > 5) {
			// The prefix keeps at most 5 characters. Example: "ABCDEFG" gives "BK_ABCDE" and the
			// save file "BK_ABCDESV".
			bkupLibName = "BK_" + tmpLibName.substring(0, 5);
		} else {
			bkupLibName = "BK_" + tmpLibName;
		}

		if (fDebug) {
			putLog("bkupLibName for backing up programs is " + bkupLibName);
		}

		String saveFile = bkupLibName + "SV";

		// Existing libraries are deleted and recreated so no objects from an earlier backup
		// remain.
		if ((new File("/QSYS.LIB/" + bkupLibName + ".LIB")).exists()) {
			deleteLibrary(bkupLibName);
		}

		createLibrary(bkupLibName);

		// Now delete and re-create temp lib
		if ((new File("/QSYS.LIB/" + tmpLibName + ".LIB")).exists()) {
			deleteLibrary(tmpLibName);
		}
		createLibrary(tmpLibName);
		processISeriesCommand("CRTSAVF" + " FILE(" + tmpLibName + "/"
				+ saveFile + ") TEXT(appowner)", true);
		processISeriesCommand("CHGOBJOWN" + " OBJ(" + tmpLibName + "/"
				+ saveFile + ") OBJTYPE(*FILE)" + " NEWOWN(APPOWNER)", true);

		Iterator i = backupQFiles.iterator();
		while (i.hasNext()) {
			File file = new File((String) i.next());
			String fromPath = file.getPath();
			String qFileName = getQFileName(fromPath);
			String extension = getQFileExtension(fromPath);
			String toPath = "/QSYS.LIB/" + bkupLibName + ".LIB/" + qFileName
					+ "." + extension;

			if (file.exists()) {
				showDetailAndLog("Backing up " + file);
				// Q files are moved, not copied, into the backup library.
				Util.moveFile(fromPath, toPath, false);
			} else {
				showDetailAndLog("Unable to backup " + file);
			}
		}

		Iterator iFileIterator = backupIFiles.iterator();
		while (iFileIterator.hasNext()) {
			File file = new File((String) iFileIterator.next());
			String fromPath = file.getPath();
			String iFileName = getIFileName(fromPath);
			createIFile(iFileName, bkupLibName, "APPOWNER");
		}

		Iterator mFileIterator = backupMFiles.iterator();
		while (mFileIterator.hasNext()) {
			File file = new File((String) mFileIterator.next());
			String fromPath = file.getPath();
			String myLibName = getLibName(fromPath);
			String iFileName = getIFileName(fromPath);
			String mFileName = getMFileName(fromPath);
			// The containing file must exist in the backup library before the member is copied
			// into it.
			createIFile(iFileName, bkupLibName, "APPOWNER");

			if (file.exists()) {
				showDetailAndLog("Backing up " + file);
				processISeriesCommand("CPYSRCF" + " FROMFILE(" + myLibName + "/"
						+ iFileName + ")" + " TOFILE(" + bkupLibName + "/"
						+ iFileName + ")" + " FROMMBR(" + mFileName + ")", true);
			}
		}

		// Temp directory for egress
		if (tmpInstallDir == null) {
			String tmpDir = System.getProperty("java.io.tmpdir");
			tmpInstallDir = new File(tmpDir + File.separator + "install"
					+ getInstanceName(0));
		}
		if (!tmpInstallDir.exists()) {
			tmpInstallDir.mkdirs();
		}

		showDetailAndLog("Saving backup library");
		processISeriesCommand("CPROBJ" + " OBJ(" + bkupLibName + "/*ALL)"
				+ " OBJTYPE(*ALL)", false);
		// The backup library is saved into a save file in the temp library, which is then copied
		// out to a stream file.
		processISeriesCommand("SAVLIB" + " LIB(" + bkupLibName + ")"
				+ " DEV(*SAVF)" + " SAVF(" + tmpLibName + "/" + saveFile + ")"
				+ " TGTRLS(*CURRENT)" + " ACCPTH(*YES)" + " OUTPUT(*PRINT)",
				true);
		processISeriesCommand("CPYTOSTMF" + " FROMMBR('/QSYS.LIB/"
				+ tmpLibName + ".LIB/" + saveFile + ".FILE')" + " TOSTMF('"
				+ tmpInstallDir + "/" + saveFile + ".FILE')"
				+ " STMFOPT(*REPLACE)", true);

		// Appending the stream file lets a later writeBackup on the same list pack it into the
		// backup jar.
		backupFiles.add(tmpInstallDir + "/" + saveFile + ".FILE");

		// Now delete bkupLibName
		deleteLibrary(bkupLibName);

	}

	/**
	 * Deletes a library on the iSeries, nothing is done on other OSes
	 * 
	 * @param libName
	 */
	protected void deleteLibrary(String libName) {
		showDetailAndLog("Deleting library " + libName);

		// Runs DLTLIB only when the library path exists, so nothing happens where /QSYS.LIB is
		// absent.
		if ((new File("/QSYS.LIB/" + libName + ".LIB")).exists()) {
			String rmLibCellar = "DLTLIB" + " LIB(" + libName + ")";
			processISeriesCommand(rmLibCellar, true);
		}
	}

	/**
	 * Deletes a link from the filesystem on all OSes
	 * 
	 * @param linkPath
	 */
	protected void deleteLink(String linkPath) {
		if (!new File(linkPath).exists()) {
			return;
		}
		putLog("Deleting symbolic link " + linkPath);
		String[] cmd;
		if (isISeries()) {
			cmd = new String[] { "rm", linkPath };
		} else if (File.separatorChar == '/') {
			cmd = new String[] { "rm", linkPath };
		} else {
			// Where the separator is not '/', echo runs instead, so the link is not removed.
			cmd = new String[] { "echo", linkPath };
		}
		try {
			List errLog = new ArrayList();
			// A positive exit code logs the command's error output. All failures are reported on
			// stdout and processing continues.
			if (Util.runCommand(cmd, null, errLog, true) > 0) {
				Iterator i = errLog.iterator();
				while (i.hasNext()) {
					String l = i.next().toString();
					showDetailAndLog("    " + l);
				}
				throw new Exception();
			}
		} catch (Exception e) {
			System.out.println("Unable to remove symbolic link: " + linkPath);
			System.out.println("    Continuing");
		}
	}

	private void deletePackage() {
		List empty = new ArrayList();

		// When removing a product base, remove the other installed packages as well.
		if (isProductBasePackage()) {
			Iterator i = globalPerms.getPackages().iterator();
			while (i.hasNext()) {
				GlobalPerms.Info p = (GlobalPerms.Info) i.next();
				if (!pkg.getName().equals(p.getName())) {
					deleteComponents(p.getName(), empty);
				}
			}
		}
		deleteComponents(pkg.getName(), empty);
	}

	private String findMaxInstallId(List filePaths,
			GlobalPerms perms) {
		// Files without a permissions record are skipped. The result stays an empty string when
		// none of the files has one.
		String maxInstallId = "";
		Iterator i = filePaths.iterator();
		while (i.hasNext()) {
			String filePath = (String) i.next();
			GlobalPerms.FileInfo info = perms.getFile(filePath);
			if (info != null
					&& perms.compareInstallId(info.getInstallId(),
							maxInstallId) > 0) {
				maxInstallId = info.getInstallId();
			}
		}
		return maxInstallId;
	}

	/**
	 * Closes the file that holds the logging information
	 * 
	 */
	protected void closeLog() {
		// The log is closed only while the lock is held. A failed release is ignored so the stream
		// still gets closed.
		if (logLock != null) {
			try {
				logLock.release();
			} catch (IOException e) {
			}
			logLock = null;
			log.close();
			log = null;
		}
	}

	/**
	 * Orders installers by version first, passing the other installer's version as the first
	 * argument. When versions tie and compareDeliverables gives 0, the result is 0. Otherwise the
	 * Perms entry time and then the jar name decide.
	 */
	public int compareTo(Object anotherInstaller) {
		int result = compareVersions(
				((Installer) anotherInstaller).pkg.getVersion(), pkg.getVersion());
		if (result != 0) {
			return result;
		}

		result = compareDeliverables(anotherInstaller);
		if (result != 0) {
			result = compareTimeStamp(anotherInstaller);
		}
		return result;
	}

	/**
	 * Equality is defined through compareTo, so the argument must be an Installer.
	 */
	public boolean equals(Object anotherInstaller) {
		return (compareTo(anotherInstaller) == 0);
	}

	/**
	 * Compares the deliverables of matching components between this and another installer.
	 * Returns negative if the installers share some files and differ in others
	 * Returns positive if the installers differ in files but share none
	 * Returns zero otherwise
	 */
	protected int compareDeliverables(Object anotherInstaller) {

		boolean hasDifferentFiles = false;
		boolean hasSharedFiles = false;

		Iterator i = pkg.components.iterator();
		while (i.hasNext()) {
			Component c = (Component) i.next();
			String cName = c.getName();

			// Get matching components from the other installer
			Iterator j = ((Installer) anotherInstaller).pkg.components.iterator();
			while (j.hasNext()) {
				Component otherC = (Component) j.next();
				if (cName.equalsIgnoreCase(otherC.getName())) {

					// Get list of files from the component in the other
					// installer
					List otherFiles = new ArrayList();
					Iterator k = otherC.files.iterator();
					while (k.hasNext()) {
						otherFiles.add(((BucketFile) k.next()).getToPath());
					}

					// See if files from this installer are
					// different from the other installer
					Iterator l = c.files.iterator();
					while (l.hasNext()) {
						String f = ((BucketFile) l.next()).getToPath();
						if (!otherFiles.contains(f)) {
							hasDifferentFiles = true;
						} else {
							// Removing the match consumes one occurrence, so whatever is left
							// afterwards exists only in the other installer.
							otherFiles.remove(f);
							hasSharedFiles = true;
						}
					}

					// Files left over in the other installer that this
					// installer doesn't have also make them different
					if (otherFiles.size() > 0) {
						hasDifferentFiles = true;
					}
				}
			}
		}

		if (hasSharedFiles && hasDifferentFiles) {
			return -1;
		} else if (hasDifferentFiles && !hasSharedFiles) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Both installer zips are expected to contain a Perms entry. That entry's modification time is
	 * compared, and jar names break ties.
	 */
	protected int compareTimeStamp(Object anotherInstaller) {
		ZipEntry perms1 = zipFile.getEntry("Perms");
		ZipEntry perms2 = ((Installer) anotherInstaller).zipFile
				.getEntry("Perms");
		Long time1 = new Long(perms1.getTime());
		Long time2 = new Long(perms2.getTime());

		int tdiff = time1.compareTo(time2);
		if (tdiff == 0) {
			tdiff = pkg.getJarName().compareTo(
					((Installer) anotherInstaller).pkg.getJarName());
		}
		return tdiff;
	}

	/**
	 * Returns false when compareVersions(other, this) is positive or the installers share no files
	 * but differ. Otherwise returns true.
	 */
	protected boolean willBeSuperseded(Installer anotherInstaller) {
		int result = compareVersions(anotherInstaller.pkg.getVersion(),
				pkg.getVersion());
		if (result > 0) {
			return false;
		}

		if (compareDeliverables(anotherInstaller) > 0) {
			return false;
		}

		return true;
	}

	public void setInstallType(String installType) {
		this.installType = installType;
	}
}
