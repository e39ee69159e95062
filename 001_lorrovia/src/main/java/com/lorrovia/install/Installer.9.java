package com.lorrovia.install;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.util.CancelException;
import com.lorrovia.delivery.util.FileUtil;
import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.TextUtil;
import com.lorrovia.delivery.util.Util;
import com.lorrovia.install.scripting.InstallLogger;
import com.lorrovia.install.scripting.Interpreter;
import com.lorrovia.install.scripting.InterpreterException;
import com.lorrovia.install.scripting.InterpreterType;
import com.lorrovia.install.scripting.NewInterpreter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Installer implements InstallLogger, Comparable<Object>  {
	
	public enum InstallTypes { INSTALL_FULL, UPDATE_FULL, DELETE_FULL, RELOAD_FULL, RESTART_FULL, REVERT_FULL, CUSTOM, UPDATE_PATCH, RELOAD_PATCH, REMOVE_PATCH, RESTART_PATCH, BATCH_PATCH }

	protected Answers configFile = null;
	protected boolean fDebug = false;
	protected GlobalPerms globalPerms = null;
	protected PrintStream log = null;

	private FileLock logLock = null;
	private char osLetter;
	protected Package pkg;
	protected Product product;
	protected File tmpInstallDir = null;
	protected ZipFile zipFile = null;
	protected String tmpLibName = null;

	protected InstallTypes installType = null;

	private List<String> tmpbackupFiles = new ArrayList<String>();
	private List<String> tmpbackupQFiles = new ArrayList<String>();
	private List<String> tmpbackupIFiles = new ArrayList<String>();
	private List<String> tmpbackupMFiles = new ArrayList<String>();
	protected Map<String, String> theList = new HashMap<String, String>();

	protected Interpreter interpreter = null;

	protected String tmpCfgBackupDir = "";
	private boolean hasError=false;

	protected String password;
	private boolean setupMode = false;

	/**
	 * Marks the installation as failed, displays the error message and writes
	 * the failure to the log.
	 * 
	 * @param line
	 *          the error message to display.
	 * 
	 */
	protected void showErrorAndExit(String line) {
		setHasError(true,null);
		showError(line);
		System.err.println(line);
		putLog("**** " + timeStamp() + " " + getInstallType() + " Failed.");
		if (log != null) log.flush();
	}

	/**
	 * Reports the pause message, prefixed with its option, as an error.
	 * 
	 * @param pauseMessage
	 *          the message to display.
	 * @param option
	 *          the pause option.
	 * 
	 */
	@Override
	public void showPause(String pauseMessage, String option) {
		showErrorAndExit("[" + option + "] " + pauseMessage);
	}

	@Override
	public void showStatus(String line) {
	}
	@Override
	public void showTitle(String line) {
	}

	private void showTitleAndLog(String line) {
		showTitle(line);
		putLog("");
		putLog(timeStamp() + " " + line);
	}

	/**
	 * Runs the stop script of the product.
	 * 
	 * @throws InterpreterException
	 *           General exceptions with command script.
	 * @see #startPackage
	 */
	public void stopPackage() throws InterpreterException {
		product.fixEnv();
		runInstallerScript("Stopping " + getProduct().getNameAndInstance(),
				getStopScript());
	}

	/**
	 * Runs the finish script of the product.
	 * 
	 * @throws InterpreterException
	 *           General exceptions with command script.
	 * @see #stopPackage
	 */
	public void startPackage() throws InterpreterException {
		product.fixEnv();
		runInstallerScript("Starting " + getProduct().getNameAndInstance(),
				getFinishScript());
	}

	protected void updateProgress(int percentage) throws CancelException {
	}


	private boolean valid(String hard) {
		if (hard.equals(""))
			return true;
		if (hard.equalsIgnoreCase("ALL"))
			return true;
		// compare our OS's letter to hard pattern.
		if (hard.indexOf(osLetter) < 0)
			return false;
		else
			return true;
	}

	private void backupComponents() {
		if (product.getBackupType().equals("ALL")
				|| (product.getBackupType().equals("PATCHES") && isPatchPackage())) {
			// backup the files before installation.

			showDetailAndLog(" ");

			// components ordered by descending index
			Set<GlobalPerms.Info> backupComponents = new TreeSet<GlobalPerms.Info>(new Comparator<GlobalPerms.Info>() {
				@Override
				public int compare(GlobalPerms.Info left, GlobalPerms.Info right) {
					return right.getIndex() - left.getIndex();
				}
			});

			try {
				backupComponents.addAll(globalPerms.getComponentsForPackage(pkg
						.getName()));

				for (Component c : getComponents()) {
					GlobalPerms.Info ci = globalPerms.getComponentInfo(c.getName());
					if (c.isAddRequested() || c.isRemoveRequested()) {
						for (GlobalPerms.Info info : backupComponents) {
							if (!info.getName().equals(c.getName()))
								continue;

							// Take the CFiles of the installed component; for patches only
							// those that match a file in the bucket are backed up
							Map<String, GlobalPerms.FileInfo> compFiles = new HashMap<String, GlobalPerms.FileInfo>( globalPerms.getCFilesForComponent(info.getName()));
							showDetailAndLog("Checking files for component " + info.getName());

							for(Map.Entry<String, GlobalPerms.FileInfo> cfile: compFiles.entrySet()){

								if (isPatchPackage()) {
									// look for a match
									boolean found = false;
									for (BucketFile bk : c.getFiles()){
										if (bk.getToPath().equals(cfile.getKey())){
											found = true;
											break;
										}
									}
									if (!found){
										continue;
									}
								}

								switch (cfile.getValue().getType().charAt(0)) {
									case 'f':
										tmpbackupFiles.add(cfile.getKey());
										break;
									case 'i':
										tmpbackupIFiles.add(cfile.getKey());
										break;
									case 'm':
										tmpbackupMFiles.add(cfile.getKey());
										break;
									case 'q':
										tmpbackupQFiles.add(cfile.getKey());
										break;
								}
							}
						}
					}
					else if (c.isNoOpRequested()) {
						if (ci != null)
							backupComponents.remove(ci);
					}
				}

				if (tmpbackupFiles.size() > 0
						&& (product.getBackupType().equals("ALL") || (product
								.getBackupType().equals("PATCHES") && isPatchPackage()))) {
					Collections.sort(tmpbackupFiles, new Comparator<String>() {
						@Override
						public int compare(String o1, String o2) {
							return o2.length() - o1.length();
						}
					});

					// if we are an iSeries, write these QSYS files and programs to
					// backup lib
					if (isISeries()) {
						writeBackupLib(tmpbackupFiles, tmpbackupQFiles, tmpbackupIFiles,
								tmpbackupMFiles, globalPerms.getInstallId());
					}

					writeBackup(tmpbackupFiles, globalPerms.getInstallId(), pkg.sku);

					tmpbackupFiles = null;
				}

			} catch (Exception e) {
				e.printStackTrace(log);
				showErrorAndExit(e.getMessage());
			}
		}

	}

	/**
	 * Writes the given files, together with the global perms file and the
	 * answer file if they exist, into the backup archive of the product.
	 * 
	 * @param backupFiles
	 *          paths of the files to back up
	 * @param installId
	 *          the install id used for the backup file name
	 * @param sku
	 *          the sku used for the backup file name
	 */
	private void writeBackup(List<String> backupFiles, String installId, String sku) {

		File globalPermsFile = product.getGlobalPermsFile();
		if (globalPermsFile.exists()) {
			backupFiles.add(globalPermsFile.getPath());
		}

		File answerFile = product.getAnswerFile();
		if (answerFile.exists()) {
			backupFiles.add(answerFile.getPath());
		}

		int totalFiles = backupFiles.size();
		if (totalFiles == 0) {
			return;
		}

		showTitleAndLog("Backing up files");

		String jarPath = product.getBackupFileName(installId, sku);

		// create the directory if needed
		File dir = new File(jarPath).getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
			// need to set permissions on the parent path and its descendants
			FileUtil.securePath(dir, true, interpreter);
		}

		try {
			putLog("Writing backups to " + jarPath);

			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(jarPath));

			int processedFiles = 0;
			for (String path : backupFiles) {
				String destPath = makeFileBackupPath(path);

				updateProgress(processedFiles * 100 / totalFiles);
				processedFiles++;
				try {
					showDetailAndLog("Backup file " + path);
					Util.addFile(zos, new File(path), destPath);
				} catch (IOException e) {
					showError("Could not backup file: " + e.getMessage());
				}
			}

			zos.finish();
			zos.close();

			updateProgress(100);
		} catch (IOException e) {
			showErrorAndExit("Could not create backup file: " + e.getMessage());
		}
	}

	// Not all files will exist, depending upon the files updated by the RPG
	// source program this will be used for.
	private void writeBackupLib(List<String> backupFiles,
			List<String> backupQFiles, List<String> backupIFiles,
			List<String> backupMFiles, String installID) {

		String bkupLibName;
		if ((backupQFiles.isEmpty()) && (backupIFiles.isEmpty())
				&& (backupMFiles.isEmpty())) {
			return;
		}

		// Don't do anything if we don't have a temporary library working in
		if (tmpLibName == null) {
			return;
		}

		showTitleAndLog("Backing up System i native files.");

		if (fDebug)
			putLog("tmpLibName for backing up programs is " + tmpLibName);

		if (tmpLibName == null) {
			showErrorAndExit("tmpLibName not set for backing up files");
		}

		// If tmpLibName is longer than 5 characters, the backup library name
		// is built from its first 5 characters

		if (tmpLibName.length() > 5) {
			bkupLibName = "BK_" + tmpLibName.substring(0, 5);
		} else {
			bkupLibName = "BK_" + tmpLibName;
		}

		if (fDebug)
			putLog("bkupLibName for backing up programs is " + bkupLibName);

		String saveFile = bkupLibName + "SV";

		// Create the backup library to hold backup objects
		File lawpath = new File(getLawiasp() + "/QSYS.LIB/" + bkupLibName + ".LIB");
		if (lawpath.exists()) {
			// delete up the current Backup library copy
			deleteLibrary(bkupLibName);
		}
		createLibrary(bkupLibName);

		// Create the temporary library to hold the save file
		lawpath = new File(getLawiasp() + "/QSYS.LIB/" + tmpLibName + ".LIB");
		if (lawpath.exists()) {
			// blow up the current TEMP2 library if one exists
			deleteLibrary(tmpLibName);
		}
		createLibrary(tmpLibName);

		processISeriesCommand("CRTSAVF FILE(" + tmpLibName + "/" + saveFile + ") " +
				"TEXT(lawson)", true);
		processISeriesCommand("CHGOBJOWN OBJ(" + tmpLibName + "/" + saveFile + ") "
				+ "OBJTYPE(*FILE) "
				+ "NEWOWN(LAWSON)", true);

		// Backup QFiles
		for (String fileName : backupQFiles) {
			File file = new File(fileName);
			String fromPath = file.getPath();

			String qFileName = getQFileName(fromPath);
			String extension = getQFileExtension(fromPath);

			String toPath = getLawiasp() + "/QSYS.LIB/" + bkupLibName + ".LIB/" + qFileName + "." + extension;

			if (file.exists()) {
				showDetailAndLog("Backing up " + file);
				Util.moveFile(fromPath, toPath, false);
			} else {
				showDetailAndLog("Unable to backup " + file);
			}

		}

		// Backup iFiles
		for (String fileName : backupIFiles) {
			File file = new File(fileName);
			String fromPath = file.getPath();

			String iFileName = getIFileName(fromPath);
			createIFile(iFileName, bkupLibName, "LAWSON");

		}

		// Backup mFiles
		for (String fileName : backupMFiles) {
			File file = new File(fileName);
			String fromPath = file.getPath();

			String myLibName = getLibName(fromPath);
			String iFileName = getIFileName(fromPath);
			String mFileName = getMFileName(fromPath);

			createIFile(iFileName, bkupLibName, "LAWSON");
			if (file.exists()) {
				showDetailAndLog("Backing up " + file);

				processISeriesCommand("CPYSRCF " +
						"FROMFILE(" + myLibName + "/" + iFileName + ") " +
						"TOFILE(" + bkupLibName + "/" + iFileName + ") " +
						"FROMMBR(" + mFileName + ")", true);
			}

		}

		if (tmpInstallDir == null) {
			String tmpDir = System.getProperty("java.io.tmpdir");
			tmpInstallDir = new File(tmpDir + File.separator + "install" + getInstanceName(0));
		}
		if (!tmpInstallDir.exists()) {
			tmpInstallDir.mkdirs();
		}

		showDetailAndLog("Saving backup library");

		processISeriesCommand("CPROBJ OBJ(" + bkupLibName + "/*ALL) OBJTYPE(*ALL)", false);

		if (getLawiasp().equals("")) {
			processISeriesCommand("SAVLIB " +
					"LIB(" + bkupLibName + ") " +
					"DEV(*SAVF) " +
					"SAVF(" + tmpLibName + "/" + saveFile + ") " +
					"TGTRLS(*CURRENT) " +
					"ACCPTH(*YES) " +
					"OUTPUT(*PRINT)", true);
		} else {
			processISeriesCommand("SAVLIB" + " " +
					"LIB(" + bkupLibName + ")" + " " +
					"DEV(*SAVF)" + " " +
					"SAVF(" + tmpLibName + "/" + saveFile + ")" + " " +
					"TGTRLS(*CURRENT)" + " " +
					"ACCPTH(*YES)" + " " +
					"OUTPUT(*PRINT)" + " " +
					"ASPDEV(" +
					getLawiasp().substring(1, getLawiasp().length()) + ")", true);
		}
		processISeriesCommand("CPYTOSTMF FROMMBR('" + getLawiasp() + "/QSYS.LIB/" + tmpLibName + ".LIB/" + saveFile + ".FILE') " +
				"TOSTMF('" + tmpInstallDir + "/" + saveFile + ".FILE') " +
				"STMFOPT(*REPLACE)", true);

		backupFiles.add(tmpInstallDir + "/" + saveFile + ".FILE");

		deleteLibrary(bkupLibName);
	}

	protected void deleteLibrary(String libName) {
		showDetailAndLog("Deleting library " + libName);

		File lawpath = new File(getLawiasp() + "/QSYS.LIB/" + libName + ".LIB");
		if (lawpath.exists()) {
			if (getLawiasp().equals("")) {
				processISeriesCommand("DLTLIB LIB(" + libName + ")", true);
			} else {
				processISeriesCommand("DLTLIB LIB(" + libName + ") " +
						"ASPDEV(" + getLawiasp().substring(1, getLawiasp().length()) + ")", true);
			}
		}
	}

	protected void deleteLink(String linkPath) {
		// nothing to do if the link does not exist
		if (!new File(linkPath).exists()) {
			return;
		}

		putLog("Deleting symbolic link " + linkPath);

		List<String> cmd = new ArrayList<String>();

		if (isISeries()) {
			cmd.add("rm");
			cmd.add(linkPath);
		} else {

			if (OsUtil.isWin())
				return;

			cmd.add("rm");
			cmd.add(linkPath);
		}

		try {
			List<String> errLog = new ArrayList<String>();
			Interpreter interpreter = NewInterpreter.create(InterpreterType.NATIVESHELL);
			if (interpreter.runCommand(cmd, null, null, errLog, true) > 0) {			
				for(String l:errLog) {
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
		List<Component> empty = new ArrayList<Component>();
		if (isProductBasePackage()) {
			// cascade delete from the top of package
			for (GlobalPerms.Info p : globalPerms.getPackages()) {
				if (!pkg.getName().equals(p.getName())) {
					deleteComponents(p.getName(), empty);
				}
			}			
		}

		// and delete this package
		deleteComponents(pkg.getName(), empty);
	}

	/**
	 * Gets the maximum id from the list of files.
	 * 
	 * @param filePaths
	 *          List of file paths.
	 * @param perms
	 *          Global perms object
	 * @return String max install id
	 */
	private String findMaxInstallId(List<String> filePaths, GlobalPerms perms) {
		String maxInstallId = "";
		for (String filePath : filePaths) {
			GlobalPerms.FileInfo info = perms.getFile(filePath);
			if (info == null) {
				// no file to compare to
				continue;
			} else if (perms.compareInstallId(info.getInstallId(), maxInstallId) > 0) {
				maxInstallId = info.getInstallId();
			}
		}

		return maxInstallId;
	}

	protected void closeLog() {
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
	 * provides a comparison of two products based on version number,
	 * deliverables and time stamps.
	 * 
	 * @param anotherInstaller
	 *          the installer of the product we are comparing to
	 * @return as the integer value of a three-way comparison
	 */
@Override
	public int compareTo(Object anotherInstaller) {
		// anotherInstaller should refer to an object of the same type
		int result = TextUtil.compareVersions(((Installer) anotherInstaller).pkg
				.getVersion(), pkg.getVersion());
		if (result != 0)
			return result;

		result = this.compareDeliverables(anotherInstaller);
		if (result != 0)
			result = this.compareTimeStamp(anotherInstaller);
		return result;
	}

	@Override
	public boolean equals(Object anotherInstaller) {
		if (anotherInstaller == null)
			return false;
		return (this.compareTo(anotherInstaller) == 0);
	}

	@Override
	public int hashCode() {

		final int prime = 31;
		int result = 1;
		result = prime * result + this.pkg.getVersion().hashCode();
		result = prime * result + this.hashDeliverables();
		result = prime * result + this.hashTimeStamp();
		return result;
	}
	
	private int hashDeliverables() {

		final int prime = 31;
		int result = 1;
		for (Component c : this.pkg.components) {
			String cName = c.getName();
			result = prime * result + cName.toLowerCase().hashCode();
			for (BucketFile b: c.files) {
				result = prime * result + b.getToPath().hashCode();
			}
		}
		return result;
	}
	
	private int hashTimeStamp() {

		final int prime = 31;
		int result = 1;
		ZipEntry perms1 = zipFile.getEntry("Perms");
		Long t = Long.valueOf( perms1.getTime() );
		result = prime * result + t.hashCode();
		result = prime * result + this.pkg.getJarName().hashCode();
		return result;
	}

	/**
	 * provides a comparison of the deliverables of two products by the target
	 * paths of the files in components of the same name. Returns -1 if the
	 * products share some files and differ in others, 1 if they differ and
	 * share none, and 0 otherwise.
	 * 
	 * @param anotherInstaller
	 *          the installer of the product we are comparing to
	 * @return as the integer value of a three-way comparison of deliverables
	 */
	protected int compareDeliverables(Object anotherInstaller) {

		// embedded loops to compare lists of components of deliverables
		// if file difference in any component, set flag
		boolean hasDifferentFiles = false;
		boolean hasSharedFiles = false;
		for (Component c : this.pkg.components) {
			String cName = c.getName();
			for (Component otherC : ((Installer) anotherInstaller).pkg.components) {
				if (cName.equalsIgnoreCase(otherC.getName())) {
					List<String> otherFiles = new ArrayList<String>();
					for (BucketFile b : otherC.files) {
						otherFiles.add(b.getToPath());
					}

					for (BucketFile b : c.files) {
						String f = b.getToPath();
						if (!otherFiles.contains(f)) {
							hasDifferentFiles = true;
						} else {
							otherFiles.remove(f);
							hasSharedFiles = true;
						}
					}

					if (otherFiles.size() > 0)
						hasDifferentFiles = true;
				}
			}
		}

		if (hasSharedFiles && hasDifferentFiles)
			return -1;
		else if (hasDifferentFiles && !hasSharedFiles)
			return 1;
		else
			return 0;
	}

	/**
	 * provides a comparison of the time stamp of the "Perms" entries of two
	 * products, falling back to the jar names when the time stamps are equal.
	 * 
	 * @param anotherInstaller
	 *          the installer of the product we are comparing to
	 * @return as the integer value of a three-way comparison of the time stamp
	 */
	protected int compareTimeStamp(Object anotherInstaller) {
		ZipEntry perms1 = zipFile.getEntry("Perms");
		ZipEntry perms2 = ((Installer) anotherInstaller).zipFile.getEntry("Perms");

		Long time1 = Long.valueOf(perms1.getTime());
		Long time2 = Long.valueOf(perms2.getTime());

		int tdiff = time1.compareTo(time2);
		if (tdiff == 0) {
			tdiff = pkg.getJarName().compareTo(((Installer) anotherInstaller).pkg.getJarName());
		}
		return tdiff;
	}

	protected boolean willBeSuperseded(Installer anotherInstaller) {
		int result = TextUtil.compareVersions(anotherInstaller.pkg.getVersion(),
				pkg.getVersion());

		return (result <= 0 && this.compareDeliverables(anotherInstaller) <= 0);

	}

	public void setInstallType(InstallTypes installType) {
		this.installType = installType;
	}

	protected void updateInterviewVersion() {
		if (!theList.isEmpty()) {
			for (String compName : theList.keySet()) {
				for (Component c : this.getComponents()) {
					if (compName.equals(c.getSku())) {
						c.setInterviewVersion();
					}
				}
			}
		}
	}

	protected boolean hasErrors(){
		return hasError;
	}

	protected void setHasError(boolean hasError,String errorMsg){
		this.hasError=hasError;
		if(!(errorMsg==null || errorMsg.equals(""))){
			putLog(errorMsg);
		}
	}

	private boolean secureConfigFiles() {

		File hasConfigurationFiles = product.getAnswerFile();
		// No configuration files available return true
		if (!hasConfigurationFiles.exists()) {
			return true;
		}

		String[] configFiles = { "install.log", "install.cfg", "GlobalPerms"};

		// Move all files to backup folder
		String sourceFiles = Util.getAbsolutePath(product.getSysDir());
		tmpCfgBackupDir = sourceFiles + File.separator + "configbackup_"+ globalPerms.getInstallId();
		this.showTitleAndLog("Securing config files to "+ tmpCfgBackupDir);

		try {
			// Remove old backup files
			removeOldBackup("^configbackup_[\\d]*",sourceFiles,2);

			// Move config files for backup (for later deletion)
			for (String configFile : configFiles) {
				sourceFiles = product.getSysDir() + File.separator + configFile;
				File source = new File(sourceFiles);
				File dest = new File(tmpCfgBackupDir + File.separator + configFile);
				if (source.exists()) {
					File dir = new File(dest.getParent());
					if (!dir.exists()) {
						dir.mkdirs();
					}
					try {
						Util.movedir(source, dest);
					} catch (IOException io) {
						showErrorAndExit("Failed to move " + sourceFiles + " to " + dest.getAbsoluteFile());
					}
				}
			}

		} catch (Exception err) {
			this.showErrorAndExit("Failed to backup configuration files " + err.getMessage());
		}
		return true;
	}

	/**<b>function:</b> Removes old backup copies<br>
	 * 	@param regEx -  directory filter</br>
	 *  @param sourceDir - directory holding the backups</br>
	 *  @param max_dir_allowed - maximum no of directories
	 *  @throws Exception - generic exception
	 */
	protected void removeOldBackup(String regEx,String sourceDir,int max_dir_allowed) throws Exception{
		try {
			String[] ids=null;
			File[] backup_dirs = FileUtil.findFiles(new File(sourceDir), Pattern.compile(regEx));
			int[] i=new int[backup_dirs.length];

			for(int f=0;f<backup_dirs.length;f++){
				ids=backup_dirs[f].getName().split("_");
				i[f] = Integer.parseInt(ids[1]);
			}

			Arrays.sort(i);
			if(backup_dirs.length> max_dir_allowed){
				int no_of_files = backup_dirs.length;
				for(int dir=0;no_of_files>max_dir_allowed;no_of_files--,dir++){
					Util.rmdir(new File(sourceDir + File.separator + "configbackup_" + i[dir]));
				}
			}
		} catch (Exception eo) {
			this.showError("Error while removing backup "+eo.getClass());
		}
	}

	private String getLawiasp() {
		return product.getContext().getAnswer("LAWIASP", null, "");
	}

	@Override
	public void reset() {		
		this.getProduct().resetInstanceMap();
	}

	@Override
	public void restart(String text, String option) {
	}

	public String getPassword() {
		return password;
	}

	public boolean isSetupMode() {
		return setupMode;
	}

}
