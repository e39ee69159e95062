package com.lorrovia.install;
import com.lorrovia.delivery.util.CancelException;
import com.lorrovia.delivery.util.FileUtil;
import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.Util;
import com.lorrovia.install.scripting.InstallLogger;
import com.lorrovia.install.scripting.Interpreter;
import com.lorrovia.install.scripting.InterpreterException;
import com.lorrovia.install.scripting.InterpreterType;
import com.lorrovia.install.scripting.NewInterpreter;
import com.lorrovia.install.scripting.ScriptUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Installer implements InstallLogger, Comparable<Object> {
    protected boolean fDebug = false;
    protected GlobalPerms globalPerms = null;

    protected PrintStream log = null;
    protected List<String> tmpLog = null;
    private FileLock logLock = null;

    protected List<Package> packages = new ArrayList<Package>();
    protected Package pkg;

    protected Product product;

    private Option selectedOption = null;
    protected File tmpAnswerFile = null;
    protected File tmpInstallDir = null;
    protected ZipFile zipFile = null;
    protected static URLClassLoader jarClassLoader = null;
    protected String tmpLibName = null;
    protected Interpreter interpreter = null;
    protected String requiredPrivilege = "MEDIUM";

    /** Interface that supports files contained in a Zip || Jar file or directory. */
    protected static class FileAccess {
        private String path = null;
        private ZipFile zip = null;

        /** @param dir Path of the toplevel directory of the interface. */
        public FileAccess(String dir) {
            this.path = dir;
        }
        /** @param zip Interface source. */
        public FileAccess(ZipFile zip) {
            this.zip = zip;
        }
        /**
         * Obtain a stream for a file contained in the interface
         * (via its relative path).
         * @param relativePath File path relative to the interface toplevel
         * directory.
         */
        InputStream openFile(String relativePath) throws IOException {
            if (path != null) {
                return new FileInputStream(Util.fixPath(path + "/" + relativePath));
            } else if (zip != null) {
                ZipEntry entry = zip.getEntry(relativePath);
                if (entry == null) {
                    throw new FileNotFoundException(relativePath);
                }
                return zip.getInputStream(entry);
            }
            return null;
        }
    }

    /** @return True if this package installer has options. */
    public boolean hasInstallOptions() {
        return pkg.getOptions() != null && pkg.getOptions().size() > 0;
    }

    /** @return True if a requested component has files to deliver. */
    public boolean hasComponentsToDeliver() {
        for (Component c : getComponents()) {
            if (c.isAddRequested() && !c.getFiles().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Load a log with prerequisite issues to be resolved before install. */
    public boolean hasPrerequisiteIssues(boolean required, List<String> log) {
        if (failsPkgCheckCommand(log)) {
            return true;
        }
        if (isPatchPackage() && hasPatchPrereqIssues(log)) {
            return true;
        }
        // Process prerequisites for components contained within package.
        for (Component c : getComponents()) {
            if (!c.isAddRequested() || (c.isRequired() != required)) {
                continue;
            }
            if (isPatchPackage() && !c.isConfigured()) {
                log.add("Component " + c.getName() + " must be fully installed before patching.");
            } else if (failsComponentCheckCommand(c, log)) {
                return true;
            }
        }
        return log.size() != 0;
    }

    protected boolean hasPatchPrereqIssues(List<String> log) {
        // Check if product being patched exists
        if (!product.instanceExists()) {
            log.add("Instance " + product.instanceName + " of " + pkg.getName() + " does not exist.");
            return true;
        }
        if (globalPerms == null || globalPerms.getPackageInfo(pkg.getName()) == null) {
            log.add("Package " + pkg.getName() + " must be installed to patch");
            return true;
        }
        if (!patchVersionSameAsBasePkg(pkg.getVersion(),
                        globalPerms.getPackageInfo(pkg.getName()).getVersion())) {
            log.add("A required base release or service pack has not been installed");
            return true;
        }
        if (!wasInstalled() && packageIsSuperseded()) {
            log.add("This patch for " + pkg.getName() +
                    " has been superseded. Please search the log for 'Superseded'.");
            return true;
        }
        return false;
    }

    protected boolean failsPkgCheckCommand(List<String> log) {
        setInstanceEnv("CHECK");
        ActionCommand chk = pkg.getCheckCommand();
        if (chk != null) {
            File cmd = loadInstallFile(chk.getCommand());
            String runas = chk.getRunas();
            if (cmd != null) {
                if (fDebug) {
                    System.out.println("Running " + cmd);
                }
                putLog("Run (" + chk.getActionType() + ") " + chk.getCommand());
                ScriptUtil.run(log, cmd.getPath(), product.getProcessEnvironment(),
                        runas, Util.convertISeries(true));
            }
        }
        return log.size() != 0;
    }

    protected boolean failsComponentCheckCommand(Component component,
            List<String> log) {
        setInstanceEnv("CHECK");
        ActionCommand chk = component.getCheckCommand();
        if (chk != null) {
            File cmd = loadInstallFile(chk.getCommand());
            if (cmd != null && cmd.exists()) {
                if (fDebug) {
                    System.out.println("Running " + cmd);
                }
                putLog("Run (" + chk.getActionType() + ") " + chk.getCommand());
                InterpreterType type = chk.getInterpreterType();
                String runas = chk.getRunas();
                List<String> args = new ArrayList<String>();
                args.add(cmd.getPath());
                return ScriptUtil.run(log, args, type, product.getProcessEnvironment(), this, runas, fDebug);
            }
        }
        return false;
    }

    /** Initialize this object using the named jar file and jar file path. */
    protected void initialize(String jarFileName, String jarFilePath) {
        File jarFile = getJarFile(jarFileName, jarFilePath);
        try {
            zipFile = new ZipFile(jarFile);
            String path = jarFile.getAbsolutePath().replace('\\', '/');
            URL url;
            if (path.startsWith("/")) {
                url = new URL("jar", "", "file:" + path + "!/");
            } else {
                url = new URL("jar", "", "file:/" + path + "!/");
            }
            jarClassLoader = new URLClassLoader(new URL[] { url });
        } catch (ZipException e) {
            showErrorAndExit("Package file cannot be opened");
        } catch (IOException e) {
            showErrorAndExit("Package file cannot be opened");
        }
        loadPerms(jarFile, zipFile);
        if (packages.size() > 0) {
            pkg = packages.get(0);
            product = pkg.getProduct();
            requiredPrivilege = pkg.getRequiredPrivilege();
            InterpreterType itype = InterpreterType.NATIVESHELL;
            try {
                interpreter = NewInterpreter.create(itype);
            } catch(InterpreterException e) {
                showErrorAndExit("Package defines unsupported system interface type: " + itype);
            } catch(CancelException e) {
                showErrorAndExit(e.getMessage());
            }
        }
    }

    /**
     * Check if the installer is running with a sufficient privilege to continue.
     * If the system property install.skip-root-check is set,
     * there is no check on the owner.
     * @throws InterpreterException If the privilege is not sufficient.
     */
    protected void privCheck() throws InterpreterException {
        if (System.getProperty("install.skip-root-check") == null
                        && interpreter != null && this.requiredPrivilege != null) {
            if (!interpreter.isPrivileged(requiredPrivilege)) {
                throw new InterpreterException("Error: Installer does not have sufficient privilege (Requires: "
                		+ requiredPrivilege + " (" + interpreter.privilegeDescription(requiredPrivilege) + "))."); 
            }
        }
    }

    /** @return True if the current config file has not been saved. */
    public boolean isConfigSaveNeeded() {
        return tmpAnswerFile != null && !getProduct().getAnswers().isSaved();
    }

    /** @return True if a custom installation is requested. */
    public boolean isCustomInstall() {
        return selectedOption == null || selectedOption.isCustom();
    }

    /**
     * @param options The options defined for installation.
     * @return True if no option was specified.
     */
    public boolean hasNoOptions(List<InstallOption> options) {
        if (options == null || options.size() == 0) {
            return true;
        } else if (options.size() == 1) {
            return ((Option) options.iterator().next()).equals("NONE");
        }
        return false;
    }

    /** @return True if this is a delete install. */
    public boolean isDeleteInstall() {
        return selectedOption != null && selectedOption.isDelete();
    }

    /** @return True if running on an iSeries system. */
    public boolean isISeries() {
        return OsUtil.isISeries();
    }

    /** @return True if running on a UNIX system. */
    public boolean isUnix() {
        return OsUtil.isUnix();
    }

    /** @return True if running on a Windows system. */
    public boolean isWin() {
        return OsUtil.isWin();
    }

    /** @return True if this is a patch package. */
    public boolean isPatchPackage() {
        return pkg != null && pkg.getReleaseType().equalsIgnoreCase("PATCH");
    }

    /** @return True if this is a base package. */
    public boolean isProductBasePackage() {
        return pkg.isProductBase();
    }

    /** @return True if this is a remove install. */
    public boolean isRemoveInstall() {
        return selectedOption != null && selectedOption.isRemove();
    }

    /** @return True if this package is a superseded patch. */
    public boolean packageIsSuperseded() {
        setBucketPaths();
        for (Component c : getComponents()) {
            if (c.wasSuperseded(globalPerms)) {
                return true;
            }
        }
        return false;
    }

    /** @return True if current package files are the up-to-date version in the system. */
    protected boolean packageIsCurrent() {
        if (globalPerms == null) {
            return false;
        }
        setBucketPaths();
        for (Component c : getComponents()) {
            if (c.files.size() == 0) {
                continue;
            }
            if (!c.hasCurrentInstalledDeliverables(globalPerms)) {
                return false;
            }
        }
        return true;
    }

    /** @return True if current package contains a newer version. */
    protected boolean packageIsNewer() {
        return !packageIsSuperseded() && !packageIsCurrent();
    }

    /**
     * @return True if the last install matches this package's jar name, version
     * and SKU, or its SKU alone when the package names no jar.
     */
    protected boolean isSameAsPreviousInstall() {
        GlobalPerms.InstallInfo lastInstall = getLastInstall(true);
        if (lastInstall == null) {
            return false;
        }
        if (pkg.getJarName() != null) {
            if (lastInstall.getJarName() != null) {
                return pkg.getJarName().equalsIgnoreCase(lastInstall.getJarName())
                                && pkg.getVersion().equals(lastInstall.getVersion())
                                && pkg.getSku().equalsIgnoreCase(lastInstall.getSku());
            }
            return false;
        }
        // If no jars specified, just check for sku matches
        return pkg.getSku().equalsIgnoreCase(lastInstall.getSku());
    }

    /** @return The last package install associated with the current to be installed package SKU. */
    protected GlobalPerms.InstallInfo getLastInstall(boolean includeRemoves) {
        List<? extends GlobalPerms.InstallInfo> installs = globalPerms.getInstalls();
        if (installs.size() > 0) {
            for (int i = installs.size() - 1; i > 0; i--) {
                GlobalPerms.InstallInfo info = installs.get(i);
                if (pkg.getSku().equals(info.getSku()) && (includeRemoves || !info.isDelete())) {
                    return info;
                }
            }
        } else {
            return null;
        }
        return installs.get(installs.size() - 1);
    }

    /** @return True if the last install was a delete. */
    protected boolean lastInstallWasDelete() {
        return getLastInstall(true).isDelete();
    }

    protected String getLastJarName() {
        GlobalPerms.InstallInfo lastInstall = getLastInstall(true);
        return lastInstall.getJarName();
    }

    /** @return True if this package jar was installed as an update after the base install. */
    private boolean wasInstalled() {
        List<?> installs = globalPerms.getInstalls();
        String baseID = globalPerms.getPackageInfo(pkg.getName()).getInstallId();
        Iterator<?> i = installs.iterator();
        while (i.hasNext()) {
            GlobalPerms.InstallInfo info = (GlobalPerms.InstallInfo) i.next();
            if (globalPerms.compareInstallId(info.getInstallId(), baseID) <= 0) {
                continue;
            }
            String jarName = info.getJarName();
            if (zipFile.getName().toUpperCase().endsWith(jarName + ".JAR")
                    && pkg.getSku().equalsIgnoreCase(info.getSku())
                    && info.getType().equalsIgnoreCase("UPDATE")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unzip the file requested from the package jar file into a temporary
     * location.
     * @param relativePath Path of the package where file is contained.
     */
    public File loadInstallFile(String relativePath) {
        if (relativePath == null) {
            return null;
        }
        int productIndex = 0;
        if (tmpInstallDir == null) {
            String tmpDir = System.getProperty("java.io.tmpdir");
            tmpInstallDir = new File(tmpDir, "install" + getInstanceName(productIndex));
            Util.rmdir(tmpInstallDir);
            tmpInstallDir.mkdir();
        }
        int index = relativePath.lastIndexOf('/');
        // relative path based on pkg
        String relativeDirectory = relativePath.substring(0, index);
        // request to unzip as-is path
        File path = new File(tmpInstallDir, relativeDirectory);
        if (!path.exists()) {
            FileAccess access = new FileAccess(zipFile);
            for (Component c : getComponents()) {
                c.loadInstall(access, tmpInstallDir.getPath(), relativeDirectory);
            }
        }
        path = new File(tmpInstallDir, relativePath);
        if (path.exists()) {
            return path;
        } else {
            // fall back to the deploy path
            path = fixDeployPath(relativePath);
            if (path.exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Load the data object contained in the Perms file.
     * @param jarFile Package end jar file.
     * @param zip Zip File.
     */
    protected void loadPerms(File jarFile, ZipFile zip) {
        try {
            String name = jarFile.getName();
            ZipEntry e = zip.getEntry("Perms");
            if (e == null) {
                e = zip.getEntry("Perms." + name.substring(0, name.length()-4));
            }
            if (e == null)
                showErrorAndExit("Product Perms not found in " + name);
            InputStream zis = zip.getInputStream(e);
            PermsReader reader = new PermsReader();
            reader.parse("Perms", zis, jarFile.toURI().toString(), false);
            zis.close();
        } catch (IOException e) {
            showErrorAndExit(e.getMessage());
        } catch (ParserConfigurationException e) {
            showErrorAndExit(e.getMessage());
        } catch (SAXException e) {
            e.printStackTrace(System.err);
            showErrorAndExit(e.getMessage());
        }
    }

    /** @return File path without drive letter in Windows. */
    public String makeFileBackupPath(String path) {
        if (!OsUtil.isWin()) {
            return path.substring(1, path.length());
        }
        return path.substring(3, path.length()).replace('\\', '/');
    }

    /**
     * Flush the memory log to the file log.
     * @param show Flag to show progress as it is being flushed.
     */
    protected boolean flushTmpLog(boolean show) {
        if (tmpLog != null && !tmpLog.isEmpty()) {
            if (log == null) {
                return false;
            }
            for (String line : tmpLog) {
                putLog(line);
                if (show) {
                    showDetail(line);
                }
            }
            return true;
        }
        return true;
    }

    /** Dump the memory log to the console. */
    protected void printTmpLog() {
        for (String line : tmpLog) {
            System.out.println(line);
        }
    }

    /**
     * Open either the install log file or a new in-memory log.
     * @param realLog Flag for true file log vs in memory log.
     */
    protected void openLog(boolean realLog) {
        if (realLog) {
            if (!openLog()) {
                showErrorAndExit("Could not open install log");
            }
        } else {
            if (tmpLog != null) {
                tmpLog = null;
            }
            tmpLog = new ArrayList<String>();
        }
    }

    /**
     * Open the log file in append mode.
     * @param logFileName Name of the log.
     */
    protected boolean openLog(String logFileName) {
        // If log currently open just return
        if (logLock != null) {
            return true;
        }
        try {
            File logFile = new File(logFileName);
            if (!logFile.exists()) {
                logFile.getParentFile().mkdirs();
                FileUtil.securePath(logFile, false, interpreter);
            }
            FileOutputStream logFos = new FileOutputStream(logFile.getPath(), true);
            logLock = logFos.getChannel().tryLock();
            if (logLock == null) {
                return false;
            }
            log = new PrintStream(logFos);
        } catch (IOException e) {
            showErrorAndExit("Could not open install log - " + e.getMessage());
        }
        putLog("");
        putLog("************************************************************");
        String jarName = null;
        if (zipFile != null) {
            jarName = zipFile.getName();
        }
        if (jarName == null && pkg != null) {
            jarName = pkg.getJarName();
        }
        if (jarName != null) {
            putLog("**** Running jar file: " + jarName);
        } else {
            putLog("**** Not running from an identifiable jar file");
        }
        return true;
    }

    /** Open the log file. */
    protected boolean openLog() {
        // If log currently open just return
        if (logLock != null) {
            return true;
        }
        try {
            File logFile = new File(product.getLogFileName());
            if (!logFile.exists()) {
                logFile.getParentFile().mkdirs();
                FileUtil.securePath(logFile, false, interpreter);
            }
            FileOutputStream logFos = new FileOutputStream(logFile.getPath(), true);
            logLock = logFos.getChannel().tryLock();
            if (logLock == null) {
                return false;
            }
            log = new PrintStream(logFos);
        } catch (IOException e) {
            showErrorAndExit("Could not open install log - " + e.getMessage());
        }
        return true;
    }

    /** Restore (revert) to the previous version of the installed patch. */
    protected void processRemovePatch() {
        if (product.getBackupType().equals("ALL") || product.getBackupType().equals("PATCHES")) {
            writeBackup(new ArrayList<String>(), globalPerms.getInstallId(), pkg.getSku());
        }
        String patchName = pkg.getName() + " patch " + pkg.getVersion();
        String baseID = globalPerms.getPackageInfo(pkg.getName()).getInstallId();
        String currentID = globalPerms.getInstallId();
        GlobalPerms.InstallInfo patch = globalPerms.findPatchInstallInfo(baseID, pkg.getJarName());
        if (patch == null) {
            showErrorAndExit(patchName + " is not installed");
        }
        Map<String, GlobalPerms.FileInfo> fileIds = new HashMap<String, GlobalPerms.FileInfo>();
        List<String> patchList = getPatchesToRemove(pkg.getSku(), patch.getInstallId(), fileIds);
        if (patchList.isEmpty()) {
            showErrorAndExit(patchName + " has already been removed");
        }
        String selectedMode = product.getAnswer("FILESECURITYLEVEL");
        if (selectedMode == null) {
            selectedMode = "3";
        }
        Collection<GlobalPerms.FileInfo> files = fileIds.values();
        int totalFiles = files.size() + 1;
        int completedChanges = 0;
        String gpPath = makeFileBackupPath(globalPerms.getPermsFile().getPath());
        updateProgress(completedChanges * 100 / totalFiles);
        for (String installId : patchList) {
            try {
                String backupFileName = getProduct().getBackupFileName(installId, pkg.getSku());
                if (isISeries()) {
                    findAndRestoreSaveFile(backupFileName);
                }
                ZipFile zf = new ZipFile(backupFileName);
                // Get the perms file to know where everything was and set perms now
                ZipEntry zfe = zf.getEntry(gpPath);
                InputStream zis = zf.getInputStream(zfe);
                GlobalPerms patchGP = new GlobalPerms(zis);
                interpreter.start();
                showTitleAndLog("Restoring files from " + backupFileName);
                for (Iterator<GlobalPerms.FileInfo> i = files.iterator(); i.hasNext();) {
                    GlobalPerms.FileInfo f = i.next();
                    // If we don't want to remove the file continue to next file
                    if (!f.getInstallId().equals(installId)) {
                        continue;
                    }
                    String path = f.getFilePath();
                    GlobalPerms.FileInfo nf = patchGP.getFile(path);
                    if (nf == null) {
                        new File(path).delete();
                        i.remove();
                        globalPerms.removeFile(path);
                        putLog("Deleting file " + path);
                        continue;
                    }
                    String owner = nf.getOwner();
                    String group = Constants.getGroupName();
                    // support if owner:group is present and extract both out
                    if (owner.contains(":")) {
                        group = owner.substring(owner.indexOf(':') + 1);
                        owner = owner.substring(0, owner.indexOf(':'));
                    }
                    // Since we cannot have '*' in owner and group handle it here.
                    owner = "*".equals(owner) ? "": owner;
                    group = "*".equals(group) ? "": group;
                    // Get the correct mode
                    String mode = nf.getMode3();
                    if (selectedMode.equals("1")) {
                        mode = nf.getMode();
                    } else if (selectedMode.equals("2")) {
                        mode = nf.getMode2();
                    }
                    if (f.getType().equalsIgnoreCase("f")) {
                        putLog("Restoring file " + path);
                        // restore the file
                        InputStream fis = zf.getInputStream(zf.getEntry(makeFileBackupPath(path)));
                        Util.copyFile(fis, new File(path));
                        fis.close();
                        if (requiredPrivilege.equalsIgnoreCase("LOW")) {
                            owner = "";
                            group = "";
                            putLog("\tSet permissions to " + mode);
                        } else {
                            putLog("\tSet permissions to " + mode + " and " + owner + ":" + group);
                        }
                        interpreter.setPerms(path, mode, owner, group);
                    } else if (f.getType().equalsIgnoreCase("q")) {
                        if (!restoreQFile(f, owner)) {
                            showErrorAndExit("Failed to restore " + f.getFilePath());
                        }
                    } else if (f.getType().equalsIgnoreCase("i")) {
                        // Nothing is restored for this type
                    } else if (f.getType().equalsIgnoreCase("m")) {
                        if (!restoreMFile(f, owner)) {
                            showErrorAndExit("Failed to restore " + f.getFilePath());
                        }
                    }
                    // Everything is hunky-dory so add/update the in-memory perms entry...
                    globalPerms.updateFile(nf);
                    // Then update the matching file info from the currently installed perms
                    f.setVersion(nf.getFileVersion());
                    f.setInstallID(nf.getInstallId());
                    // Now update the component that that bucket resides in
                    for (Component component : pkg.components) {
                        if (component.getSku().equals(f.getComponentSku())) {
                            component.setChanged(true);
                        }
                    }
                    // Update the progress
                    ++completedChanges;
                    updateProgress(completedChanges * 100 / totalFiles);
                }
                interpreter.finish();
                // Now handle the install IDs
                for (GlobalPerms.Info c : globalPerms.getComponentsForInstall(installId)) {
                    String cid = c.getName();
                    GlobalPerms.Info nc = patchGP.getComponentInfo(cid);
                    if (nc == null) {
                        // Remove the component
                        globalPerms.removeComponent(cid);
                        continue;
                    }
                    globalPerms.updateComponent(nc);
                }
                globalPerms.removeInstall(installId, currentID);
                if (isISeries() && tmpLibName != null) {
                    deleteLibrary(tmpLibName);
                }
                zf.close();
            } catch (Throwable e) {
                showErrorAndExit(patchName + " removal failed");
            }
        }
        try {
            globalPerms.save(!requiredPrivilege.equalsIgnoreCase("LOW"));
        } catch (FileNotFoundException e) {
            showErrorAndExit(patchName + " removal failed");
        }
        updateProgress(100);
    }

    /** @param line Text to write to the log file. */
    @Override
    public void putLog(String line) {
        if (log != null) {
            log.println(line);
        } else if (tmpLog != null) {
            tmpLog.add(line);
        }
    }

    /** Write the collection of entries to the log. */
    public void putLog(Collection<String> lines) {
        for (String line : lines) {
            putLog(line);
        }
    }

    /**
     * Run an iSeries command, showing its output when it fails.
     * @param command iSeries command to process.
     * @param showError Flag for show the error if the command fails.
     */
    protected void processISeriesCommand(String command, boolean showError) {
        showDetailAndLog("Running command: " + command);
        List<String> log = new ArrayList<String>();
        long rtn = Util.runiSeriesCmd(log, command);
        if (rtn != 0 && showError) {
            for (String l : log) {
                showDetailAndLog("*" + l);
            }
            showErrorAndExit("\"" + command + "\" returned a status of: " + rtn);
        }
    }
}
