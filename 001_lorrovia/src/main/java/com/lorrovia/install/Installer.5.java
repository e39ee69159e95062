package com.lorrovia.install;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.interview.InterviewVersionProfile;
import com.lorrovia.delivery.util.CancelException;
import com.lorrovia.delivery.util.Util;
import com.lorrovia.install.scripting.InstallLogger;
import com.lorrovia.install.scripting.Interpreter;
import com.lorrovia.install.scripting.InterpreterException;
import com.lorrovia.install.scripting.UnimplementedInterpreterFeatureException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Installer implements InstallLogger, Comparable<Object> {
	public enum InstallTypes {
		INSTALL_FULL, UPDATE_FULL, DELETE_FULL, RELOAD_FULL, RESTART_FULL, REVERT_FULL, CUSTOM, UPDATE_PATCH, RELOAD_PATCH, REMOVE_PATCH, RESTART_PATCH, BATCH_PATCH
	}

	static protected class Bucket {
		private long bytes;
		private int count;
		private String path;
		private String value;
		private String variable;

		Bucket(String name, String value) {
			variable = name;
			this.value = value;
			path = null;
		}

		void addData(long bytes) {
			this.bytes += bytes;
			count++;
		}

		void addData(long bytes, int count) {
			this.bytes += bytes;
			this.count += count;
		}

		String makePath(String pathFragment) {
			return Util.fixPath(path + "/" + pathFragment);
		}

		protected long getBytes() {
			return bytes;
		}

		protected int getCount() {
			return count;
		}

		public String getPath() {
			return path;
		}

		public void clear() {
			bytes = 0L;
			count = 0;
		}

		public void setPath(String path) {
			bytes = 0L;
			count = 0;
			this.path = path;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return "[" + variable + "=" + value + "=>" + path + "]";
		}
	}

	static protected class FileAccess {
		private String path = null;
		private ZipFile zip = null;

		public FileAccess(String path) {
			this.path = path;
		}

		public FileAccess(ZipFile zip) {
			this.zip = zip;
		}

		InputStream openFile(String relativePath) throws IOException {
			if (path != null) {
				return new FileInputStream(Util.fixPath(path + "/" + relativePath));
			}
			if (zip != null) {
				ZipEntry entry = zip.getEntry(relativePath);
				if (entry == null) {
					throw new FileNotFoundException(relativePath);
				}
				return zip.getInputStream(entry);
			}
			return null;
		}
	}

	static String timeStamp() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss");
		return f.format(new Date());
	}

	private char osLetter;

	protected Map<String, Bucket> buckets = new TreeMap<String, Bucket>();
	protected GlobalPerms globalPerms = null;
	protected PrintStream log = null;
	protected Package pkg;
	protected Product product;
	protected File tmpAnswerFile = null;
	protected File tmpInstallDir = null;
	protected ZipFile zipFile = null;
	protected String pt = "";
	protected String tmpLibName = null;
	protected InstallTypes installType = null;
	protected List<InterviewVersionProfile> interviewLists = new ArrayList<InterviewVersionProfile>();
	protected Map<String, String> theList = new HashMap<String, String>();
	protected boolean isListingMode = false;
	protected Interpreter interpreter = null;
	protected String tmpCfgBackupDir = "";
	protected boolean hasBackupConfigFiles = false;

	/***
	 * Writes the install header to the log and records the install in GlobalPerms.
	 */
	protected void beginLoggingInstall() {
		if (pkg.getJarName() != null && (!zipFile.getName().toUpperCase().endsWith(pkg.getJarName() + ".JAR"))) {
			putLog("****      packaged as jarName: " + pkg.getJarName());
		}
		putLog("**** InstallID=\"" + globalPerms.getInstallId() + "\"");

		putLog("**** Installer " + InstallerVersion.getFullVersion());
		if (Util.getEnv().containsKey("INSTALLER_COMMAND_LINE"))
			putLog("**** Installer command line: " + Util.getEnv("INSTALLER_COMMAND_LINE"));
		if (Util.getEnv().containsKey("INSTALLER_SECURE_MODE"))
			putLog("**** Installer secure mode:  " + Util.getEnv("INSTALLER_SECURE_MODE"));
		switch (installType) {
		case BATCH_PATCH:
			putLog("**** Installing files to " + product.getNameAndInstance() + ": " + getPackageNameAndVersion());
			break;
		case UPDATE_PATCH:
		case UPDATE_FULL:
			putLog("**** Updating  " + product.getNameAndInstance() + ": " + getPackageNameAndVersion());
			break;
		case RELOAD_PATCH:
		case RELOAD_FULL:
			putLog("**** Reloading files from " + zipFile.getName() + " for " + product.getNameAndInstance() + ": " + getPackageNameAndVersion());
			break;
		case RESTART_PATCH:
		case RESTART_FULL:
			putLog("**** Restarting install of " + zipFile.getName() + " for " + product.getNameAndInstance() + ": " + getPackageNameAndVersion());
			break;
		case INSTALL_FULL:
			putLog("**** " + timeStamp() + " Start new install of " + product.getNameAndInstance() + ": " + getPackageNameAndVersion());
			break;
		case REVERT_FULL:
			putLog("**** Reverting to older version of product. Installing " + zipFile.getName() + " for " + product.getNameAndInstance() + ": " + getPackageNameAndVersion());
			break;
		case DELETE_FULL:
			putLog("**** " + timeStamp() + " Deleting " + product.getNameAndInstance());
			break;
		case CUSTOM:
			putLog("**** Custom install of " + product.getNameAndInstance() + ": " + getPackageNameAndVersion());
			break;
		case REMOVE_PATCH:
			putLog("**** " + timeStamp() + " Removing patch " + zipFile.getName() + ": " + getPackageNameAndVersion());
			break;
		default:
			showErrorAndExit("Unkown installType: failed to run install");
			break;
		}
		if (isPatchPackage() && !pkg.getPT().equals("")) {
			putLog("**** PTs included in this patch: " + pkg.getPT());
		}
		if (installType != InstallTypes.RESTART_FULL || installType == InstallTypes.RESTART_PATCH) {
			globalPerms.putInstall(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date()), getInstallType(), pkg.getSku(), pkg.getVersion(), pkg.getJarName(), pt);
		}
		putLog(getInstallSummary(false));
		updateProgress(100);
	}

	protected void endLoggingInstall() {
		putLog("**** " + timeStamp() + " Completed " + getInstallType() + " of " + getPackageNameAndVersion());
		putLog("**** InstallID=\"" + globalPerms.getInstallId() + "\"");
		closeLog();
	}

	public boolean checkTargetPlatform() {
		if (pkg.getTargetPlatform().equalsIgnoreCase("ALL")) {
			return true;
		}
		return pkg.getTargetPlatform().indexOf(osLetter) >= 0;
	}

	public boolean checkTargetPlatform(String target) {
		if (target.equalsIgnoreCase("ALL") || isListingMode) {
			return true;
		}
		return target.indexOf(osLetter) >= 0;
	}

	protected boolean checkInterviewVersion(Component c) {
		String interviewFileVersionString = product.answers.getAnswer("COMPONENT." + c.getSku().toUpperCase() + ".INTERVIEWVERSION", "0");

		int oldVersion = Integer.parseInt(interviewFileVersionString);
		if (!theList.containsKey(c.sku)) {
			theList.put(c.sku, "");
			interviewLists.add(new InterviewVersionProfile(c.sku, c.getInterviewFile().toString(), c.isConfigured(), c.getInterviewFileVersion(), oldVersion));
		}
		return true;
	}

	protected void cleanup() {
		// On errors, record the product environment in the log
		if (hasErrors() && product != null) {
			if (log == null) {
				System.err.println("Error: Unable to open log file to log the Env");
			}
			else {
				product.printEnv(log);
			}
		}
		showDetailAndLog("Cleaning up");
		if (tmpAnswerFile != null) {
			tmpAnswerFile.delete();
		}
		Util.rmdir(tmpInstallDir);
		if (isISeries() && tmpLibName != null) {
			deleteLibrary(tmpLibName);
		}
		tmpAnswerFile = null;
		tmpInstallDir = null;
		tmpLibName = null;

		// The config backup is removed only when there were no errors
        if (!hasErrors() && hasBackupConfigFiles && !tmpCfgBackupDir.equals("")) {
			putLog("removing " + tmpCfgBackupDir);
			Util.rmdir(new File(tmpCfgBackupDir));
		}

		showDetailAndLog("**** Closing " + (installType == null ? "Setup" : installType) + " on " + Util.getJarFileName());
	}

	public void copyFiles(FileAccess fa) throws CancelException {
		setBucketPaths();
		String packageDescription = null;

		showTitleAndLog("Load component files");
		if (isISeries() && tmpLibName != null) {
			deleteLibrary(tmpLibName);
			createLibrary(tmpLibName);
			restoreSAVEfile(zipFile, tmpLibName + "SV.FILE");
		}
		int index = 0;
		for (Component c : getComponents()) {
			if (!c.isAddRequested()) {
				if (!c.isWanted(false)) {
					c.setWanted(false);
				}
				else {
					globalPerms.setComponentIndex(c.getName(), index++);
				}
				continue;
			}
			try {
				interpreter.start();
			}
			catch (IOException e) {
				showErrorAndExit("Failed setting permissions: " + e.getMessage());
			}
			catch (InterpreterException e) {
				showErrorAndExit("Failed setting permissions: " + e.getMessage());
			}

			try {
				showStatus("Load files for " + c.getDescription());
				c.setWanted(true);
				c.deleteOldFiles(globalPerms);
				c.copyFiles(fa, interpreter, globalPerms, index++);
				interpreter.finish();
				if (interpreter.hasErrors()) {
					throw new CancelException("Fatal: Not all permissions were set");
				}
			}
			catch (CancelException e) {
				try {
					interpreter.finish();
				}
				catch (UnimplementedInterpreterFeatureException unimplemented) {
				}
				if (interpreter.hasErrors()) {
					for (String s : interpreter.getErrors()) {
						showError(s);
					}
				}
				saveGlobalPerms(globalPerms);
				showErrorAndExit(e.getMessage());
			}
			catch (InterpreterException e) {
				try {
					interpreter.finish();
				}
				catch (UnimplementedInterpreterFeatureException unimplemented) {
				}
				if (interpreter.hasErrors()) {
					for (String s : interpreter.getErrors()) {
						showError(s);
					}
				}
				saveGlobalPerms(globalPerms);
				showErrorAndExit(e.getMessage());
			}
			saveGlobalPerms(globalPerms);
		}
		if (!isPatchPackage()) {
			globalPerms.putPackage(pkg.getName(), pkg.getSku(), pkg.getVersion(), packageDescription);
		}
		saveGlobalPerms(globalPerms);

		try {
			product.getAnswers().save();
		}
		catch (IOException e) {
			showErrorAndExit("Save of answers failed: " + e.getMessage());
		}

		putLog("");
		putLog(timeStamp() + " File loading completed");
		for (String bucketName : buckets.keySet()) {
			Bucket bucket = buckets.get(bucketName);
			if (bucket.bytes <= 0) {
				continue;
			}
			putLog(bucket.path + ": Loaded " + bucket.bytes + " bytes in " + bucket.count + " files");
		}
	}

	public String createIFile(String iFileName, String libName, String owner) {
		if (!(new File(getLawiasp() + "/QSYS.LIB/" + libName + ".LIB")).exists()) {
			// A patch install requires the library to exist already
			if (isPatchPackage()) {
				showErrorAndExit("The library " + libName + " does not exist");
			}
			createLibrary(libName);
		}
		if (!(new File(getLawiasp() + "/QSYS.LIB/" + libName + ".LIB/" + iFileName + ".FILE")).exists()) {
			processISeriesCommand("CRTSRCPF FILE(" + libName + "/" + iFileName + ") RCDLEN(112)", true);
			processISeriesCommand("CHGOBJOWN OBJ(" + libName + "/" + iFileName + ") OBJTYPE(*FILE) NEWOWN(" + owner + ")", true);
		}

		return iFileName;
	}

	protected void createLibrary(String libName) {
		if (!(new File(getLawiasp() + "/QSYS.LIB/" + libName + ".LIB")).exists()) {
			if (getLawiasp().equals("")) {
				showDetailAndLog("Creating library " + libName);
				processISeriesCommand("CRTLIB LIB(" + libName + ") TEXT(lawson)", true);
			}
			else {
				// Create library on indicated LAWIASP
				processISeriesCommand("CRTLIB LIB(" + libName + ") TEXT(lawson) ASPDEV(" + getLawiasp().substring(1, getLawiasp().length()) + ")", true);
			}
			processISeriesCommand("CHGOBJOWN OBJ(QSYS/" + libName + ") OBJTYPE(*LIB) NEWOWN(LAWSON)", true);
		}
	}

	private void deleteComponentFiles(GlobalPerms globalPerms, String name) throws CancelException {
		showTitleAndLog("Deleting component " + name);

		ArrayList<String> allLoadedFiles = new ArrayList<String>(globalPerms.getFilesForComponent(name));
		// Longest paths first, so the contents of a directory are deleted before the directory itself
		Collections.sort(allLoadedFiles, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o2.length() - o1.length();
			}
		});
		int totalFiles = allLoadedFiles.size();
		int processedFiles = 0;
		for (String filePath : allLoadedFiles) {
			File f = new File(filePath);
			updateProgress((processedFiles++ * 100 / totalFiles));
			GlobalPerms.FileInfo gpFile = globalPerms.getFile(filePath);
			String linkPath = gpFile.getLinkPath();
			if (linkPath != null) {
				// This is a linked file, delete the link and continue
				deleteLink(linkPath);
			}
			putLog("Deleting " + filePath);
			if (f.isDirectory() && f.list().length > 0) {
				// If there are still files in the directory, report those that the
				// installer does not know
				Set<String> deleteResidue = new HashSet<String>();
				lookForKnownFile(f, deleteResidue, globalPerms);
				for (String skippedName : deleteResidue) {
					putLog("Note: " + skippedName + " is not known to the installer and has not been deleted with " + name + ". Continuing.");
				}
			}

			// Remove file info from globalPerms, whether or not the file itself can be deleted.
			globalPerms.removeFile(filePath);
			if (f.exists() && !f.delete()) {
				putLog("Note: " + filePath + " not deleted because it is not owned by " + name + ". Continuing.");
			}
		}
		updateProgress(100);
		globalPerms.removeComponent(name);
		saveGlobalPerms(globalPerms);
	}

	/**
	 * Recursively traverse through directory f and return the first known FileInfo it
	 * finds. Entries that are not known are added to the collection residue.
	 */
	private GlobalPerms.FileInfo lookForKnownFile(File f, Set<String> residue, GlobalPerms gp) {
		GlobalPerms.FileInfo result = null;
		GlobalPerms.FileInfo newresult = null;
		File[] content = f.listFiles();
		if (content == null) {
			return null;
		}
		for (File item : content) {
			if (item.isDirectory()) {
				newresult = lookForKnownFile(item, residue, gp);
			}
			if (result == null && newresult == null) {
				newresult = gp.getFile(item.getPath());
			}
			if (newresult == null) {
				residue.add(item.getPath());
			}

			if (result == null) {
				result = newresult;
			}
		}
		return result;
	}

	private void runRemoveScripts(List<? extends Component> components) throws InterpreterException {
		String pkgName = pkg.getName();
		// remove in reverse order of installation
		Set<GlobalPerms.Info> deletes = new TreeSet<GlobalPerms.Info>(new Comparator<GlobalPerms.Info>() {
			@Override
			public int compare(GlobalPerms.Info left, GlobalPerms.Info right) {
				return right.getIndex() - left.getIndex();
			}
		});
		deletes.addAll(globalPerms.getComponentsForPackage(pkgName));
		// delete components that are no longer present in the package
		for (Component c : components) {
			// Components still in the package are kept unless their removal was requested
			if (!c.isRemoveRequested()) {
				GlobalPerms.Info ci = globalPerms.getComponentInfo(c.getName());
				if (ci != null) {
					deletes.remove(ci);
				}
			}
		}
		if (deletes.size() > 0) {
			startPackage();
			for (GlobalPerms.Info info : deletes) {
				Component c = new Component(info.getName(), info.getSku(), "", "", "NO", "", new ArrayList<>(), "", "");
				runInstallerScript("Remove " + info.getName(), c.getRemoveScript());
			}
			stopPackage();
		}
	}

	private void deleteComponents(String pkgName, List<? extends Component> components) {
		// remove in reverse order of installation
		Set<GlobalPerms.Info> deletes = new TreeSet<GlobalPerms.Info>(new Comparator<GlobalPerms.Info>() {
			@Override
			public int compare(GlobalPerms.Info left, GlobalPerms.Info right) {
				return right.getIndex() - left.getIndex();
			}
		});
		deletes.addAll(globalPerms.getComponentsForPackage(pkgName));
		// delete components that are no longer present in the package
		for (Component c : components) {
			// Components still in the package are kept unless their removal was requested
			if (!c.isRemoveRequested()) {
				GlobalPerms.Info ci = globalPerms.getComponentInfo(c.getName());
				if (ci != null) {
					deletes.remove(ci);
				}
			}
		}
		if (deletes.size() > 0) {
			int totalComponents = deletes.size() + 1;
			try {
				int processedComponents = 0;
				setInstanceEnv("DELETE");

				updateProgress(0);
				processedComponents++;
				updateProgress(processedComponents * 100 / totalComponents);

				for (GlobalPerms.Info info : deletes) {
					Component c = new Component(info.getName(), info.getSku(), "", "", "NO", "", new ArrayList<>(), "", "");
					deleteComponentFiles(globalPerms, info.getName());
					try {
						Answers answers = product.getAnswers();
						answers.load();
						c.removeConfig(answers);
						answers.save();
					}
					catch (IOException e) {
					}
					processedComponents++;
					updateProgress(processedComponents * 100 / totalComponents);
				}
			}
			catch (CancelException e) {
			}
		}
		globalPerms.removePackage(pkgName);
		saveGlobalPerms(globalPerms);
	}

	private File fixDeployPath(String path) {
		// Expand variables in the path
		path = product.evalPath(path);
		if (path == null) {
			return null;
		}
		return new File(path);
	}

	public Map<String, Bucket> getBuckets() {
		setBucketPaths();
		return buckets;
	}

	public List<Component> getComponents() {
		return pkg.getComponents();
	}

	protected ActionCommand getFinishScript() {
		ActionCommand finish = pkg.getFinishCommand();
		if (finish != null) {
			finish = new ActionCommand(fixDeployPath(finish.getCommand()).getAbsolutePath(), finish.getRunas(), finish.getInterpreterType(), finish.getMinVer(), ActionCommand.ActionType.FINISH);
		}

		return finish;
	}

	protected GlobalPerms getGlobalPerms(boolean isNew) {
		GlobalPerms globalPerms = new GlobalPerms(product.getGlobalPermsFile(), isNew);
		return globalPerms;
	}

	/***
	 * Refresh GlobalPerms info.
	 */
	protected void resetGlobalPerms() {
		globalPerms = new GlobalPerms(product.getGlobalPermsFile(), false);
	}

	/***
	 * Lists the install options that are valid for this package.
	 */
	public List<InstallOption> getInstallOptions() {
		List<InstallOption> l = new ArrayList<InstallOption>();
		if (null == globalPerms) {
			return l;
		}
		GlobalPerms.Info info = globalPerms.getPackageInfo(pkg.getName());
		boolean legacy = true;
		for (Option option : pkg.getOptions()) {
			if (option.isReload()) {
				legacy = false;
			}
		}

		if (isPatchPackage()) {
			getPatchInstallOptions(l, info, legacy);
		}
		else {
			getFullInstallOptions(l, info, legacy);
		}

		// No options short-circuit
		if (l.isEmpty()) {
			l.add(new Option("None", "There are no valid install options for this package.", "NONE"));
		}
		return l;
	}

	public void getPatchInstallOptions(List<InstallOption> l, GlobalPerms.Info info, boolean legacy) {
		// Patches require the previous install to complete
		if (previousInstallComplete() == false && isSameAsPreviousInstall() == false) {
			l.add(new Option("Failed", "The previous install failed, please complete the install of " + getLastJarName(), "NONE"));
		}
		else if (info == null) {
			l.add(new Option("Error", "Cannot find information in GlobalPerms about this product. Please, make sure the base product is installed.", "NONE"));
		}
		else {
			for (Option option : pkg.getOptions()) {
				if (option.isInstall() || option.isRevert() || option.isCustom() || option.isDelete()) {
					// These options are not supported for patches
				}
				else if (option.isUpdate()) {
					// Legacy packages offer the update unless they are superseded
					if (legacy) {
						if (packageIsSuperseded()) {
							l.add(new Option("Error", "This package is superseded. There is no need to install it.", "NONE"));
						}
						else {
							l.add(option);
						}
					}
					// Otherwise the package has to be newer and the previous install complete
					else {
						if (packageIsNewer() && previousInstallComplete()) {
							l.add(option);
						}
					}
				}
				else if (option.isReload() && (packageIsCurrent() || (isSameAsPreviousInstall() && !lastInstallWasDelete() && packageIsNewer()))) {
					// Reload is offered for the current package, or when the last install was of this same package
					l.add(option);
				}
				else if (option.isRestart() && !previousInstallComplete() && (packageIsCurrent() || (packageIsNewer() && lastInstallWasDelete()))) {
					l.add(option);
				}
				else if (option.isRemove() && wasInstalled()) {
					l.add(option);
				}
			}
		}
		// if no matching options for the package install but they attempt to install superseded package we want to return msg indicating why it was disabled
		if (l.isEmpty() && packageIsSuperseded()) {
			l.add(new Option("Error", "This package (" + pkg.getJarName() + ") is superseded. There is no need to install it.", "NONE"));
		}
	}

}
