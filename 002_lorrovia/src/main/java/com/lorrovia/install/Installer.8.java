package com.lorrovia.install;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.interview.InterviewContext;
import com.lorrovia.delivery.util.CancelException;
import com.lorrovia.delivery.util.Util;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Ordering for Comparable is defined by compareTo in another part of this class.
 */
public class Installer implements Comparable {

	/**
	 * Opens package files either from a directory or from a zip file.
	 */
	protected static class FileAccess {

		public static final String REVISION_ID = "$Id: Installer.java,v 1.76.2.16.2.29 2009/02/12 20:59:41 devuser Exp $";
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		private String path = null;
		private ZipFile zip = null;
		public FileAccess(String path) {
			this.path = path;
		}
		public FileAccess(ZipFile zip) {
			this.zip = zip;
		}
		/**
		 * The directory path wins when both are set. Returns null only when neither a path nor a
		 * zip was given. A missing zip entry throws FileNotFoundException rather than returning
		 * null.
		 */
		InputStream openFile(String relativePath)
		throws IOException {
			if (path != null) {
				return new FileInputStream(Util.fixPath(path + "/" +
				                                        relativePath));
			}
			else if (zip != null) {
				ZipEntry entry = zip.getEntry(relativePath);
				if (entry == null) {
					throw new FileNotFoundException(relativePath);
				}
				else {
					return zip.getInputStream(entry);
				}
			}
			return null;
		}
	}

	protected Map buckets = new HashMap();
	protected boolean fDebug = false;
	protected GlobalPerms globalPerms = null;
	protected PrintStream log = null;
	protected Package pkg;
	protected Product product;
	protected File tmpInstallDir = null;
	protected ZipFile zipFile = null;
	protected String tmpLibName = null;
	protected String libName = null;
	protected String installType = null;

	/**
	 * Replace a Q file object in its target library from the
	 * temporary library restored from the backup archive.
	 */
	protected boolean restoreQFile(GlobalPerms.FileInfo file, String owner) {
		// A temporary library name only exists on iSeries, after runInstall or
		// findAndRestoreSaveFile has set it.
		if (tmpLibName == null) {
			return false;
		}
		String toPath = file.getFilePath();
		// check for overwrite of existing file
		File toFile = new File(toPath);
		String qFileName = getQFileName(toPath);
		String extension = getQFileExtension(toPath);
		showDetail("Restoring "+toPath);
		putLog("Restoring "+toPath+" "+file.getFileVersion());
		// The object must already have been restored into the temporary library by
		// restoreSAVEfile.
		File tmpFile = new File("/qsys.lib/"+tmpLibName+".lib/"+qFileName+"."+extension);
		if (tmpFile.exists()) {
			// The target is deleted first, and a failed delete aborts before anything is moved.
			if (toFile.exists()) {			// file already exists, delete it
				if (!toFile.delete()) {
					showError("Unable to delete "+toFile);
					return false;
				}
				else {
					showDetailAndLog(toFile+" deleted.");
				}
			}
			// Util.moveFile reports failure by returning true.
			if (Util.moveFile(tmpFile.toString(), toPath, false)) {		//move from tmp lib to target
				showErrorAndExit("Failed to move "+tmpFile.toString()+" to "+toPath);
			}
			processISeriesCommand("CHGOBJOWN OBJ("+libName+"/"+qFileName+") OBJTYPE(*"+extension+") NEWOWN("+owner+")", true);	//change the owner
			// The comparison is case sensitive, so only the exact lowercase owner name switches
			// the program to run under owner authority.
			if (owner.equals("qsecofr")) {			//change the program to run under "owner" authority
				processISeriesCommand("CHGPGM PGM("+libName+"/"+qFileName+") USRPRF(*OWNER)", true);
			}
		}
		else {
			showError(qFileName+"."+extension+" does not exist in "+tmpLibName+" library.");
			return false;
		}
		return true;
	}

	/**
	 * Replace an M file member in its target library from the
	 * temporary library restored from the backup archive.
	 */
	protected boolean restoreMFile(GlobalPerms.FileInfo file, String owner) {
		if (tmpLibName == null) {
			return false;
		}
		String toPath = file.getFilePath();
		File toFile = new File(toPath);
		String myLibName = getLibName(toPath);
		String iFileName = getIFileName(toPath);
		String mFileName = getMFileName(toPath);
		File fromFile = new File("/QSYS.LIB/"+tmpLibName+".LIB/"+iFileName+".FILE/"+mFileName+".MBR");
		showDetail("Restoring "+toPath);
		putLog("Restoring "+toPath+" "+file.getFileVersion());
		if (fromFile.exists()) {
			// The target file has to exist before a member can be copied into it.
			createIFile(iFileName, myLibName, owner);
			if (toFile.exists()) {
				// remove member instead of the entire file
				processISeriesCommand("RMVM FILE("+myLibName+"/"+iFileName+") MBR("+mFileName+")", true);
				showDetailAndLog(toFile+" deleted.");
			}
			// copy source member from the temporary library to the target library
			processISeriesCommand("CPYSRCF FROMFILE("+tmpLibName+"/"+iFileName+") TOFILE("+myLibName+"/"+iFileName+") FROMMBR("+mFileName+")", true);
		}
		else {
			return false;
		}
		return true;
	}

	/**
	 * Opens the given backup zip file, creates the temporary library
	 * and restores the save file it contains into that library.
	 *
	 * @param jarName	the name of the zip file containing saveFile to be restored.
	 * @see restoreSAVEfile
	 */
	protected void findAndRestoreSaveFile(String jarName) {
		ZipFile zippy = null;
		try {
			zippy = new ZipFile(jarName);
		}
		catch (ZipException e) {
			showErrorAndExit("Unable to open backup zip file "+jarName);
		}
		catch (IOException e) {
			showErrorAndExit("Backup zip file cannot be opened "+jarName);
		}
		// With true, this call also returns the name of the save file entry inside the zip.
		String saveFileName = setTmpLibName(jarName, true);
		createLibrary(tmpLibName);
		restoreSAVEfile(zippy, saveFileName);
	}

	/**
	 * restore the saveFile into the temporary library.
	 * @param zipFile the zipFile containing the saveFile
	 * @param saveFileName the name inside the zipFile
	 * @see findAndRestoreSaveFile
	 */
	protected void restoreSAVEfile(ZipFile zipFile, String saveFileName) {
		if (saveFileName == null || saveFileName.equals("")) {
			return;
		}
		showTitleAndLog("Restoring SAVE file to native library: "+tmpLibName);
		// saveFileName must contain ".FILE" after its last '/', or substring throws. For example,
		// "X/BKP.FILE" gives "BKP".
		String saveFile = saveFileName.substring(saveFileName.lastIndexOf('/')+1,
		                                         saveFileName.indexOf(".FILE"));
		try {
			ZipEntry entry = zipFile.getEntry(saveFileName);
			// A package without the save file entry is not an error; nothing is restored.
			if (entry == null) {
				return;
			}
			InputStream zis = zipFile.getInputStream(entry);
			if (zis == null) {
				showErrorAndExit("Warning: File missing from package: "+saveFile);
			}
			// The temporary directory is created once and reused by later calls.
			if (tmpInstallDir == null) {
				String tmpDir = System.getProperty("java.io.tmpdir");
				tmpInstallDir = new File(tmpDir + File.separator + "install" +
				                         getInstanceName(0));
			}
			if (!tmpInstallDir.exists()) {
				tmpInstallDir.mkdirs();
			}
			File toFile = new File(tmpInstallDir+"/"+saveFile+".FILE");
			File nativeFile = new File("/QSYS.LIB/"+tmpLibName+".LIB/"+saveFile+".FILE");
			// An old save file in the temporary library is deleted first, so the move has a free
			// target.
			if (nativeFile.exists()) {
				processISeriesCommand("DLTF FILE("+tmpLibName+"/"+saveFile+")",
				                      false);
			}
			showDetailAndLog("Loading "+saveFile+".FILE to "+tmpLibName+" library.");
			try {
				Util.copyFile(zis, toFile);
			}
			catch (IOException e) {
				toFile.delete();
				try {
					zis.close();
				}
				catch (IOException e2) {
				}
				showErrorAndExit("Failed to extract "+saveFile+".FILE from "+
						 zipFile.getName()+": "+e.getMessage());
			}
			zis.close();
			// Util.moveFile returns true on failure.
			if (Util.moveFile(toFile.toString(), nativeFile.toString(), false)) {		//move from tmp  to lib
				showErrorAndExit("Failed to move "+saveFile+".FILE from "+
						 toFile.getAbsolutePath()+" to "+nativeFile.getName());
			}
			// restore the objects of the save file into tmpLibName
			processISeriesCommand("RSTLIB SAVLIB("+tmpLibName+") "+
					"DEV(*SAVF) SAVF("+tmpLibName+"/"+saveFile+") "+
					"MBROPT(*ALL) ALWOBJDIF(*ALL) "+
					"RSTLIB("+tmpLibName+") OUTPUT(*PRINT)", true);
			// clean up
			if (toFile.exists()) {
				processISeriesCommand("DLTF FILE("+tmpLibName+"/"+saveFile+")",
				                      false);
			}
		}
		catch (IOException e) {
			showErrorAndExit(e.getMessage());
		}
	}

	public void runInstall() {
		product.resetEnv();
		// openLog fails while another install holds the log, so this must run before any change is
		// made.
		if (!openLog()) {
			showErrorAndExit("Another instance of install is running");
		}
		if (isISeries()) {		//set tmp library name and store in a global variable
			// tmpLibName has to be set before any restore or script needs it.
			setTmpLibName(zipFile.getName(), false);
			if (fDebug) {
				putLog("tmpLibName = "+tmpLibName);
			}
		}
		try {
			String installCfg = product.getAnswerFileName();
			if (fDebug) {
				showDetailAndLog("Write answers to "+installCfg);
			}
			product.getAnswers().setFileName(installCfg);
			product.getAnswers().saveAs(installCfg);
		}
		catch (IOException e) {
			showErrorAndExit("Save of answers failed: "+e.getMessage());
		}
		beginLoggingInstall();
		// installType must not be null. An unknown value skips every step but still reports
		// success.
		if (installType.equals("INSTALL_FULL")) {
			copyFiles(new FileAccess(zipFile));	
			runInstallScripts();
			startPackage();
		}
		else if (installType.equals("UPDATE_FULL") || installType.equals("RELOAD_FULL") || 
						   installType.equals("REVERT_FULL") || installType.equals("CUSTOM") ||
						   installType.equals("UPDATE_PATCH") || installType.equals("RELOAD_PATCH")) {
			// Old components are deleted only after the package is stopped. New files are copied
			// only after the old ones are gone.
			stopPackage();
			deleteComponents(pkg.getName(), getComponents());
			stopPackage();
			copyFiles(new FileAccess(zipFile));
			runInstallScripts();
			startPackage();
		}
		else if (installType.equals("DELETE_FULL")) {
			deletePackage();
		}
		else if (installType.equals("RESTART_FULL") || installType.equals("RESTART_PATCH")) {
			stopPackage();
			runInstallScripts();
			startPackage();
		}
		else if (installType.equals("REMOVE_PATCH")) {
			stopPackage();
			processRemovePatch();
			runInstallScripts();
			startPackage();
		}
		else if (installType.equals("BATCH_PATCH")) {
			copyFiles(new FileAccess(zipFile));	
		}
		endLoggingInstall();
		showTitle(getInstallType()+" Completed Successfully");
	}


	/**
	 * Runs the install scripts of the package.
	 * <P>
	 * These commands run in order.
	 * <ol>
	 * <li>the product setup script
	 * <li>the install scripts of all wanted components
	 * </ol>
	 */
	private void runInstallScripts()
	throws CancelException {
		if (globalPerms.isEmptyPackage(pkg.getName())) {
			return;
		}
		// The two extra steps are the setup script and the end of the run. Progress therefore
		// stays below 100 here. With 3 components, the total is 5 and progress goes 0, 0, 20, 40,
		// 60.
		int totalComponents = (getComponents().size() + 2);
		int processedComponents = 0;
		// remember whether the instance was already configured; if not,
		// fix the environment so the scripts can run and recheck after
		// each component
		boolean configuredEnv = product.instanceExists();
		if (!configuredEnv) {
			product.fixEnv();
		}
		updateProgress(0);
		String[] env = setInstanceEnv(null);
		runPerlScript("Prepare "+getProduct().getNameAndInstance(), 
				getSetupScript(), getSetupScriptRunAs(), env);
		updateProgress((processedComponents++ * 100) / totalComponents);
		Iterator i = getComponents().iterator();
		while (i.hasNext()) {
			Component c = (Component)i.next();
			if (c.isWanted(false)) {
				String componentStatus = "UNCHANGED";
				if (!c.isConfigured()) {
					componentStatus = "NEW";
				}
				else if (c.hasChanged()) {
					componentStatus = "UPDATED";
				}
				// Each component script gets its status (NEW, UPDATED or UNCHANGED) through the
				// environment.
				env = setInstanceEnv(componentStatus);
				runPerlScript("Activating "+c.getDescription(),
						      c.getInstallScript(), c.getInstallCommandRunAs(),
						      env, getRestartString());
				if (!c.isConfigured() || c.hasChanged()) {
					try {
						Answers answers = product.getAnswers();
						// The answers are reloaded before the flags are set, so the save starts
						// from the file's current content, including anything the script wrote. On
						// IOException the component stays unmarked and runs as NEW or UPDATED next
						// time.
						answers.load();
						c.setConfigured(true);
						c.setChanged(false);
						answers.save();
					}
					catch (IOException e) {
					}
				}
				if (!configuredEnv) {	// the instance may have been configured by now
					product.resetInstanceMap();
					if (product.instanceExists()) {
						configuredEnv = true;
					}
					else {
						product.fixEnv();
					}
				}
			}
			updateProgress((processedComponents++ * 100) / totalComponents);
		}
		// The restart string is cleared only after every component has run.
		clearRestartString();
	}


	private boolean runPerlScript(String title, File script, String runas, String[] env) {
		return runPerlScript(title, script, runas, env, null);
	}


	/**
	 * This always returns false. A failing script ends the install through showErrorAndExit, and a
	 * null or missing script is skipped.
	 */
	private boolean runPerlScript(String title, File script, String runas, String[] env, String restartString) {
		showTitleAndLog(title);
		if (script == null) {
			putLog("Continuing ...");
			return false;
		}
		if (script.exists()) {
			putLog("Run "+script.getPath());
			if (runas != null) {
				putLog("   as user "+runas);
			}
			List cmdItems = Util.startCommand(script.getPath(), runas);
			// add in restart string
			if (restartString != null && restartString.length() > 0) {
				cmdItems.add(restartString);
			}
			String[] scriptCmd = Util.finishCommand(cmdItems);
			if (runScript(scriptCmd, env)) {
				showErrorAndExit(title+" failed.");
			}
		}
		else {
			putLog("Continuing ....");
		}
		return false;
	}


	/*
	 *   Check if libName exists and is not yet in the liblist
	 */
	private boolean setAddLib() {
		boolean addLib=false;
		if (libName != null &&
		    (new File("/qsys.lib/"+libName+".lib")).exists()) {
			addLib=true;
			List log = new ArrayList();
			// The spaces around libName make the pattern match only the whole library name in the
			// DSPLIBL output. libName is used as a regular expression without quoting.
			Pattern pat = Pattern.compile(" "+libName+" ");
			Util.runiSeriesCmd(log,"DSPLIBL",null);
			Iterator i = log.iterator();
			while (i.hasNext() && addLib) {
				String line = (String)i.next();
				Matcher m = pat.matcher(line);
				if (m.find()) { // lib already available in liblist
					addLib=false;
				}
			}
		}
		return addLib;
	}


	private String[] addLib(String[] cmd) {
		String[] scriptCmd = cmd;
		putLog("Adding "+libName+" to liblist.");
		// All parts are joined into one qsh command string without quoting. For example,
		// {"a.pl","-x"} becomes "liblist -a LIB ;a.pl -x ".
		StringBuffer newcmd = new StringBuffer("liblist -a ");
		newcmd.append(libName);
		newcmd.append(" ;");
		for (int i=0; i<scriptCmd.length; i++) {
			newcmd.append(scriptCmd[i]+" ");
		}
		scriptCmd = new String[] { "qsh", "-c", newcmd.toString() };
		return scriptCmd;
	}


	/**
	 * Runs a script command, rerunning it with the pause option
	 * after each pause the script requests.
	 * <P>
	 * The output is logged.
	 *
	 * @param cmd       the command to run. The first element specifies which
	 * script we should run.
	 * @param env       the environment to set.
	 * @return boolean  true if it fails
	 * @see             OutputLogger
	 * @see             StderrLogger
	 */
	private boolean runScript(String[] cmd, String[] env) {
		Process p = null;
		String[] scriptCmd = cmd;		// this is the script to run
		OutputLogger p1 = null;
		StderrLogger p2 = null;
		boolean addLib=false;		//if the liblist need the library added 
		if (isISeries()) {
			addLib = setAddLib();
			if (addLib) {
				scriptCmd = addLib(cmd);
			}
		}
		String[] baseCmd = scriptCmd;		// the command without any pause option
		try {
			while (true) {
				p = Runtime.getRuntime().exec(scriptCmd, env);
				// stdin is closed so a script that reads input gets end of file instead of
				// waiting.
				p.getOutputStream().close();
				p1 = new OutputLogger(this, p.getInputStream(), !fDebug);
				p2 = new StderrLogger(this, p.getErrorStream());
				p1.start();
				p2.start();
				p.waitFor();
				// A non-zero exit returns at once, without waiting for the logger threads.
				if (p.exitValue() != 0) {
					return true;
				}
				// now collect pause text and option
				p1.join();
				String pauseText = p1.getPauseText();
				if (pauseText == null) {
					break;
				}
				String option = p1.getPauseOption();
				// The option is stored as the restart string only while the pause is shown.
				setRestartString(option);
				showPause(pauseText, option);
				clearRestartString();
				if (option == null || option.length() == 0) {
					scriptCmd = baseCmd;
				}
				else {
					// rerun with the option appended; for iSeries the
					// option is tacked onto the end of the qsh command line
					if (isISeries() && addLib) {
						// In the qsh form, the whole command is the last array element, so the
						// option is appended to that string.
						scriptCmd = baseCmd.clone();
						scriptCmd[scriptCmd.length-1] = baseCmd[baseCmd.length-1]+" "+option;
					}
					else {
						// This is rebuilt from the original cmd each time, so options never
						// accumulate across pauses.
						scriptCmd = new String[cmd.length + 1];
						for (int i = 0; i < cmd.length; i++) {
							scriptCmd[i] = cmd[i];
						}
						scriptCmd[cmd.length] = option;
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace(System.err);
			return true;
		}
		finally {
			try {
				// p is null when exec failed; the Throwable catch absorbs that.
				p.destroy();
			}
			catch (Throwable t) {}
		}
		return false;
	}

	private String getRestartString() {
		return product.getAnswer("RESTARTSTRING");
	}

	private void setRestartString(String restartString) {
		Answers answers = product.getAnswers();
		answers.putAnswer("RESTARTSTRING", restartString, false);
		try {
			// Save errors are ignored; the restart string then lives only in memory.
			answers.save();
		}
		catch (IOException e) { }
	}

	private void clearRestartString() {
		Answers answers = product.getAnswers();
		answers.removeAnswers("RESTARTSTRING");
		try {
			answers.save();
		}
		catch (IOException e) { }
	}

	private void saveGlobalPerms(GlobalPerms globalPerms) {
		if (!globalPerms.hasChanged()) {
			return;
		}
		File file = product.getGlobalPermsFile();
		try {
			if (fDebug) {
				showDetail("Write global perms: "+file);
			}
			globalPerms.save(file);
		}
		catch (FileNotFoundException e) {
			showError("Could not write "+file);
		}
	}

	/*
	 * evaluate and set "paths" for all buckets.
	 */
	protected void setBucketPaths() {
		InterviewContext context = product.getContext();
		Iterator i = buckets.values().iterator();
		while (i.hasNext()) {
			Bucket bucket = (Bucket)i.next();
			String path = product.evalPath(bucket.value, context, false);
			// A bucket whose path cannot be evaluated ends the install.
			if (path == null) {
				showErrorAndExit("No value for "+bucket.variable);
			}
			else {
				bucket.setPath(path);
			}
		}
	}

	/* set the path for all buckets back to null.
	 */
	protected void resetBucketPaths() {
		Iterator i = buckets.values().iterator();
		while (i.hasNext()) {
			Bucket bucket = (Bucket)i.next();
			bucket.setPath(null);
		}
	}
}
