/*
 * Installs and removes Delivery packages from a package JAR. It opens the JAR as a zip, reads its
 * Perms entry and fills in placeholder versions, then extracts install scripts into a temporary
 * directory when they are needed. It checks the selected package's status against the install
 * records in globalPerms, and it removes patches by restoring files and components from backup
 * zips. Log lines go to a locked, append-mode log file once one is open, and to an in-memory
 * buffer before that. initialize must run first, because zipFile, pkg and product come from it.
 */
package com.lorrovia.install;
import com.lorrovia.delivery.util.FileUtil;
import com.lorrovia.delivery.util.Util;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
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

/**
 * Installation program for Delivery packages.
 */
public class Installer
        implements Comparable {

    /**
     * When true, failsComponentCheckCommand prints each check command before running it.
     */
    protected boolean fDebug = false;

    /**
     * System install record; packageIsCurrent answers false while it is null, but most other
     * methods dereference it directly.
     */
    protected GlobalPerms globalPerms = null;
    /**
     * Real log stream, assigned only after the file lock succeeds; putLog writes here in
     * preference to tmpLog.
     */
    protected PrintStream log = null;
    /**
     * Line buffer used before the real log is open; flushTmpLog replays it into log.
     */
    protected List tmpLog = null;
    /**
     * Lock on the open log file; once non-null, both openLog variants return true without
     * reopening anything, even for a different file name.
     */
    private FileLock logLock = null;
    /**
     * initialize takes the first entry of this list as pkg.
     */
    protected List packages = new ArrayList();

    // convenience members
    protected Package pkg;
    protected Product product;
    /**
     * A null option counts as a custom install and as neither a delete nor a remove.
     */
    private Option selectedOption = null;

    /**
     * Only when this is set does isConfigSaveNeeded look at whether the product answers were
     * saved.
     */
    protected File tmpAnswerFile = null;
    /**
     * Created lazily by loadInstallFile and shared by every later extraction.
     */
    protected File tmpInstallDir = null;
    /**
     * Opened package; it is the source of install files, and wasInstalled compares its name with
     * install records.
     */
    protected ZipFile zipFile = null;

    /**
     * On iSeries, this library is deleted after each install is restored in processRemovePatch.
     */
    protected String tmpLibName = null;

    /**
     * Opens files by relative path, either under a directory or inside a zip; the directory wins
     * if both could apply, and with neither set openFile returns null.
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

        InputStream openFile(String relativePath) throws IOException {
            if (path != null) {
                // The path is joined with "/" and then normalised by Util.fixPath.
                return new FileInputStream(Util.fixPath(path + "/" + relativePath));
            }
            else if (zip != null) {
                ZipEntry entry = zip.getEntry(relativePath);

                // A missing entry is reported as FileNotFoundException, which matches what the
                // directory branch throws.
                if (entry == null) {
                    throw new FileNotFoundException(relativePath);
                }

                return zip.getInputStream(entry);
            }

            return null;
        }
    }

    /**
     * Extracts the component's check command and runs it with the CHECK instance environment; any
     * line in the list counts as failure, including lines that were already there before the call,
     * so callers should pass an empty list. With no command, the result depends only on the list's
     * prior contents.
     */
    protected boolean failsComponentCheckCommand(Component component, List log) {
        File cmd = loadInstallFile(component.getCheckCommand());
        String[] env = setInstanceEnv("CHECK");
        if (cmd != null) {
            if (fDebug) System.out.println("Running " + cmd);
            Util.run(log, Util.buildCommand(cmd.getPath(), null, 0), env, false);
        }
        return (log.size() != 0);
    }

    /**
     * Initialize the installer: open the package file, load its Perms and
     * select the first package and its product.
     *
     * @param jarFileName The name of this package.
     * @param jarFilePath The path of this package.
     */
    protected void initialize(String jarFileName, String jarFilePath) {
        // Each open failure goes through showErrorAndExit rather than being thrown.
        File jarFile = getJarFile(jarFileName, jarFilePath);

        try {
            zipFile = new ZipFile(jarFile);
        }
        catch (ZipException e) {
            showErrorAndExit("Package file cannot be opened");
        }
        catch (IOException e) {
            showErrorAndExit("Package file cannot be opened");
        }

        String defaultVersion = loadPerms(jarFile, zipFile);
        // A version is replaced when the whole string matches "@PRODNUM@" followed by anything, so
        // "@PRODNUM@" and "@PRODNUM@.2" both become defaultVersion; this is done at package,
        // component and file level.
        Iterator i = packages.iterator();
        while (i.hasNext()) {
            Package p = (Package) i.next();
            if (p.getVersion().matches("@PRODNUM@.*")) {
                p.version = defaultVersion;
            }
            Iterator j = p.getComponents().iterator();
            while (j.hasNext()) {
                Component c = (Component) j.next();
                if (c.getVersion().matches("@PRODNUM@.*")) {
                    c.version = defaultVersion;
                }
                Iterator k = c.getFiles().iterator();
                while (k.hasNext()) {
                    BucketFile f = (BucketFile) k.next();
                    if (f.version.matches("@PRODNUM@.*")) {
                        f.version = defaultVersion;
                    }
                }
            }
        }

        // With no packages, pkg and product stay null.
        if (packages.size() > 0) {
            pkg = (Package) packages.get(0);
            product = pkg.getProduct();
        }
    }

    public boolean isConfigSaveNeeded() {
        return (tmpAnswerFile != null) && !getProduct().getAnswers().isSaved();
    }

    public boolean isCustomInstall() {
        return (selectedOption == null) || selectedOption.isCustom();
    }

    /**
     * Null or empty counts as no options; a single option is passed to Option.equals with the
     * string "NONE"; two or more always means options exist.
     */
    public boolean hasNoOptions(List options) {
        if (options == null || options.size() == 0) {
            return true;
        }
        else if (options.size() == 1) {
            Iterator i = options.iterator();
            return ((Option) i.next()).equals("NONE");
        }

        return false;
    }

    public boolean isDeleteInstall() {
        return (selectedOption != null) && selectedOption.isDelete();
    }

    public boolean isISeries() {
        return Util.isISeries();
    }

    public boolean isUnix() {
        return Util.isUnix();
    }

    public boolean isWin() {
        return Util.isWin();
    }

    public boolean isPatchPackage() {
        // Null-safe on pkg; the release type is compared ignoring case.
        return (pkg != null) && pkg.getReleaseType().equalsIgnoreCase("PATCH");
    }

    public boolean isProductBasePackage() {
        // Requires pkg to be set, unlike isPatchPackage.
        return pkg.isProductBase();
    }

    public boolean isRemoveInstall() {
        return (selectedOption != null) && selectedOption.isRemove();
    }

    /**
     * Test a package for superseded status. The package is superseded if any
     * of its components was superseded on the system.
     */
    public boolean packageIsSuperseded() {
        // Bucket paths are set before the components are checked against the install record.
        setBucketPaths();

        Iterator i = getComponents().iterator();
        while (i.hasNext()) {
            Component c = (Component) i.next();

            // The first superseded component ends the scan.
            if (c.wasSuperseded(globalPerms)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Test a package for current status. The package is current if every
     * component with files has its current deliverables installed.
     */
    protected boolean packageIsCurrent() {
        // Without an install record, a package is never current.
        if (globalPerms == null) {
            return false;
        }

        setBucketPaths();

        Iterator i = getComponents().iterator();
        while (i.hasNext()) {
            Component c = (Component) i.next();

            // Components with zero files are skipped, so a package made only of such components
            // counts as current.
            if ((c.files.size() != 0) && !c.hasCurrentInstalledDeliverables(globalPerms)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Test a package for newer status. The package is newer if it is neither
     * superseded nor current.
     */
    protected boolean packageIsNewer() {
        // Both checks run setBucketPaths, and the superseded check runs first; a package that is
        // superseded or current is not newer.
        return !packageIsSuperseded() && !packageIsCurrent();
    }

    /**
     * Test the package against the install record. If the JAR name, version
     * and SKU are the same, we are looking at a match. Packages without a JAR
     * name are compared by SKU only.
     *
     * @return TRUE if we believe we have encountered the same package
     */
    protected boolean isSameAsPreviousInstall() {
        GlobalPerms.InstallInfo lastInstall = getLastInstall(true);
        if (lastInstall == null) {
            return false;
        }

        // With a jar name, all three fields must match: the jar name and SKU ignoring case, the
        // version exactly. For example "PKG" against "pkg" with equal version and SKU matches.
        if (pkg.getJarName() != null) {
            return ((lastInstall.getJarName() != null) &&
                    pkg.getJarName().equalsIgnoreCase(lastInstall.getJarName()) &&
                    pkg.getVersion().equals(lastInstall.getVersion()) &&
                    pkg.getSku().equalsIgnoreCase(lastInstall.getSku()));
        }
        else {
            return pkg.getSku().equalsIgnoreCase(lastInstall.getSku());
        }
    }

    /**
     * Scans from the newest record backwards for an exact SKU match, skipping delete records
     * unless includeRemoves is set. If none matches, the newest record is returned whatever its
     * SKU; with no records the result is null.
     */
    protected GlobalPerms.InstallInfo getLastInstall(boolean includeRemoves) {
        List installs = globalPerms.getInstalls();

        if (installs.size() > 0) {
            for (int i = (installs.size() - 1); i >= 0; i--) {
                GlobalPerms.InstallInfo info = (GlobalPerms.InstallInfo) installs.get(i);
                if (pkg.getSku().equals(info.getSku()) && (includeRemoves ||
                        !info.isDelete())) {
                    return info;
                }
            }

            return (GlobalPerms.InstallInfo) installs.get(installs.size() - 1);
        }

        return null;
    }

    protected boolean lastInstallWasDelete() {
        // Expects at least one install record, since getLastInstall returns null for an empty
        // list.
        return getLastInstall(true).isDelete();
    }

    protected String getLastJarName() {
        GlobalPerms.InstallInfo lastInstall = getLastInstall(true);
        return lastInstall.getJarName();
    }

    /**
     * Only records whose install id compares greater than the package's base install id are
     * considered. A match needs the upper-cased zip name to end with the record's jar name plus
     * ".JAR", the same SKU ignoring case, and type UPDATE.
     */
    private boolean wasInstalled() {
        List installs = globalPerms.getInstalls();
        String baseID = globalPerms.getPackageInfo(pkg.getName()).getInstallId();

        Iterator i = installs.iterator();

        while (i.hasNext()) {
            GlobalPerms.InstallInfo info = (GlobalPerms.InstallInfo) i.next();
            if (globalPerms.compareInstallId(info.getInstallId(), baseID) <= 0) {
                continue;
            }

            String jarName = info.getJarName();

            if (zipFile.getName().toUpperCase().endsWith(jarName + ".JAR") &&
                    pkg.getSku().equalsIgnoreCase(info.getSku()) &&
                    info.getType().equalsIgnoreCase("UPDATE")) {

                return true;
            }
        }

        return false;
    }

    /**
     * Returns the extracted copy of an install file. If it is absent, the path is tried through
     * fixDeployPath; null is returned if neither exists or the path is null.
     */
    public File loadInstallFile(String relativePath) {
        if (relativePath == null) {
            return null;
        }
        // The instance name is always taken for index 0.
        int productIndex = 0;


        if (tmpInstallDir == null) {
            // The directory is removed first if it exists, so files left from a previous run are
            // never reused.
            String tmpDir = System.getProperty("java.io.tmpdir");
            tmpInstallDir = new File(tmpDir + File.separator + "install" +
                    getInstanceName(productIndex));

            if (tmpInstallDir.exists()) {
                Util.rmdir(tmpInstallDir);
            }

            tmpInstallDir.mkdir();
        }

        // For example "scripts/check.sh" gives index 7, directory "scripts" and the probe path
        // tmp/scripts; "check.sh" gives directory "" and the probe path tmp/check.sh.
        int index = relativePath.lastIndexOf('/');
        String relativeDirectory = (index < 0) ? "" : relativePath.substring(0, index);
        File path = new File(tmpInstallDir, (index < 0) ? relativePath : relativeDirectory);

        // Extraction happens once per directory: every component is asked to copy its install
        // files for that directory out of the zip.
        if (!path.exists()) {
            FileAccess access = new FileAccess(zipFile);
            Iterator i = getComponents().iterator();

            while (i.hasNext()) {
                Component c = (Component) i.next();
                c.loadInstall(access, tmpInstallDir.getPath(), relativeDirectory);
            }
        }

        path = new File(tmpInstallDir, relativePath);

        if (path.exists()) {
            return path;
        }

        path = fixDeployPath(relativePath);

        if (path.exists()) {
            return path;
        }

        return null;
    }

    /**
     * Tries the entry "Perms" first, then "Perms." plus the jar name without its last four
     * characters, so "pkg.jar" gives "Perms.pkg". It parses the entry with PermsReader and returns
     * the default version that the reader reports; each failure exits through showErrorAndExit.
     */
    protected String loadPerms(File jarFile, ZipFile zip) {
        String defaultVersion = "";
        try {
            String name = jarFile.getName();

            ZipEntry e = zip.getEntry("Perms");
            if (e == null) {
                e = zip.getEntry("Perms." + name.substring(0, name.length() - 4));
            }
            if (e == null) {
                showErrorAndExit("Product Perms not found in " + name);
            }

            InputStream zis = zip.getInputStream(e);

            PermsReader reader = new PermsReader();
            defaultVersion = reader.parse("Perms", zis, jarFile.toURI().toString(), false);

            zis.close();
        }
        catch (IOException e) {
            showErrorAndExit(e.getMessage());
        }
        catch (ParserConfigurationException e) {
            showErrorAndExit(e.getMessage());
        }
        catch (SAXException e) {
            e.printStackTrace(System.err);
            showErrorAndExit(e.getMessage());
        }

        return defaultVersion;
    }

    /**
     * Turns an absolute path into the entry-name form used in backup zips. On Unix the leading
     * slash is dropped, so "/opt/x" becomes "opt/x"; otherwise the three-character drive prefix is
     * dropped and backslashes become slashes, so "C:\dir\f" becomes "dir/f".
     */
    public String makeFileBackupPath(String path) {
        if (File.separatorChar == '/') {
            /*Unix*/
            return path.substring(1, path.length());
        }
        else {
            /*Dos*/
            return path.substring(3, path.length()).replace('\\', '/');
        }
    }

    /**
     * Write all of the temporary log lines into the actual log.
     */
    protected boolean flushTmpLog(boolean show) {
        // Nothing buffered counts as success. Buffered lines with no real log give false and leave
        // the lines in place.
        if ((tmpLog == null) || tmpLog.isEmpty()) {
            return true;
        }
        else if (log == null) {
            return false;
        }

        Iterator i = tmpLog.iterator();

        while (i.hasNext()) {
            String line = (String) i.next();

            putLog(line);

            if (show) {
                showDetail(line);
            }
        }

        return true;
    }

    /**
     * Assumes a buffer exists.
     */
    protected void printTmpLog() {
        Iterator i = tmpLog.iterator();
        while (i.hasNext()) {
            System.out.println((String) i.next());
        }
    }

    /**
     * Open the real log file, or start a fresh temporary log.
     */
    protected void openLog(boolean realLog) {
        // A real log must open and lock, or the installer exits; otherwise a fresh empty buffer
        // replaces any earlier one and its lines are discarded.
        if (realLog) {
            if (!openLog()) {
                showErrorAndExit("Could not open install log");
            }
        }
        else {
            if (tmpLog != null) {
                tmpLog = null;
            }
            tmpLog = new ArrayList();
        }
    }

    /**
     * Same as openLog() but for an explicit file name.
     */
    protected boolean openLog(String logFileName) {
        if (logLock != null) {
            return true;
        }

        try {
            File logFile = new File(logFileName);

            // A new file gets its parent directories created and FileUtil.securePath applied
            // before it is first opened.
            if (logFile.exists() == false) {
                logFile.getParentFile().mkdirs();
                FileUtil.securePath(logFile, false);
            }

            FileOutputStream logFos = new FileOutputStream(logFile.getPath(), true);
            // tryLock gives null when another process holds the lock; the method then returns
            // false and log stays unset.
            logLock = logFos.getChannel().tryLock();
            if (logLock == null) {
                return false;
            }

            log = new PrintStream(logFos);
        }
        catch (IOException e) {
            showErrorAndExit("Could not open install log" + " - " + e.getMessage());
        }

        return true;
    }

    /**
     * Opens the product's log file in append mode under an exclusive lock.
     */
    protected boolean openLog() {
        if (logLock != null) {
            return true;
        }

        try {
            File logFile = new File(product.getLogFileName());

            if (logFile.exists() == false) {
                logFile.getParentFile().mkdirs();
                FileUtil.securePath(logFile, false);
            }

            FileOutputStream logFos = new FileOutputStream(logFile.getPath(), true);
            logLock = logFos.getChannel().tryLock();
            if (logLock == null) {
                return false;
            }

            log = new PrintStream(logFos);
        }
        catch (IOException e) {
            showErrorAndExit("Could not open install log" + " - " + e.getMessage());
        }

        return true;
    }

    /**
     * Remove this patch by restoring the files and components saved in the
     * backups of the patches to remove, then save the global permissions.
     */
    protected void processRemovePatch() {
        // Takes a backup of the current state before anything is restored.
        writeBackup(new ArrayList(), globalPerms.getInstallId(), pkg.getSku());

        String patchName = pkg.getName() + " patch " + pkg.getVersion();

        String baseID = globalPerms.getPackageInfo(pkg.getName()).getInstallId();
        String currentID = globalPerms.getInstallId();

        // See if this patch has been installed
        GlobalPerms.InstallInfo patch = globalPerms.findPatchInstallInfo(baseID, pkg.getJarName());

        if (patch == null) {
            showErrorAndExit(patchName + " is not installed");
        }

        Map fileIds = new HashMap(); // filled by getPatchesToRemove
        // Returns the install ids to undo and fills fileIds with the file records those installs
        // changed.
        List patchList = getPatchesToRemove(pkg.getSku(), patch.getInstallId(), fileIds);

        if (patchList.isEmpty()) {
            showErrorAndExit(patchName + " has already been removed");
        }

        // The FILESECURITYLEVEL answer picks the permission column: "1" uses getMode, "2" uses
        // getMode2, and any other value, including the default "3", uses getMode3.
        String selectedMode = product.getAnswer("FILESECURITYLEVEL");

        if (selectedMode == null) {
            selectedMode = "3";
        }

        Collection files = fileIds.values();

        // The extra one keeps progress below 100 until the final update; with 3 files the steps
        // are 0, 25, 50, 75 and then 100.
        int totalFiles = files.size() + 1;
        int completedChanges = 0;
        // The global perms file is looked up in each backup under its stripped entry name.
        String gpPath = makeFileBackupPath(globalPerms.getPermsFile().getPath()); // ZipFile won't like it otherwise
        updateProgress(completedChanges * 100 / totalFiles);

        Iterator pi = patchList.iterator();

        while (pi.hasNext()) {
            String installId = (String) pi.next();
            try {
                String backupFileName = getProduct().getBackupFileName(installId, pkg.getSku());

                // On iSeries the save file is restored before the backup zip is opened.
                if (isISeries()) {
                    findAndRestoreSaveFile(backupFileName);
                }

                ZipFile zf = new ZipFile(backupFileName);
                // Read the perms. As the object gp gets updated, the file gp will not be.
                // Keep it as a reference to the permissions at the time of installation and the installID.
                ZipEntry zfe = zf.getEntry(gpPath);
                InputStream zis = zf.getInputStream(zfe);
                // Perms as they were before this install; each file and component is restored from
                // here.
                GlobalPerms patchGP = new GlobalPerms(zis);

                FileUtil fUtil = new FileUtil();

                fUtil.start();

                showTitleAndLog("Restoring files from " + backupFileName);

                Iterator i = files.iterator();

                while (i.hasNext()) {
                    GlobalPerms.FileInfo f = (GlobalPerms.FileInfo) i.next();

                    // Only files whose current record belongs to this install id are restored in
                    // this pass.
                    if (!f.getInstallId().equals(installId)) { // if file not changed by this patch, skip it.
                        continue;
                    }

                    String path = f.getFilePath();
                    GlobalPerms.FileInfo nf = patchGP.getFile(path);

                    // Removing through the values view also drops the entry from fileIds, so
                    // installs later in the list no longer see the file.
                    if (nf == null) { // this file did not exist before this patch.
                        new File(path).delete();
                        i.remove();
                        globalPerms.removeFile(path);
                        continue;
                    }

                    // On Windows the owner comes from Constants; elsewhere the backup's owner is
                    // kept. The group always comes from Constants.
                    String owner = (File.separatorChar != '\\') ? nf.getOwner() : Constants.getOwnerName();
                    String group = Constants.getGroupName();
                    String mode = nf.getMode3();

                    if (selectedMode.equals("1")) {
                        mode = nf.getMode();
                    }
                    else if (selectedMode.equals("2")) {
                        mode = nf.getMode2();
                    }

                    // f - flat file
                    // q - as400 source file
                    // m - as400 binary file
                    // i - nothing to restore

                    if (f.getType().equalsIgnoreCase("f")) {
                        putLog("Restoring file " + path);
                        InputStream fis = zf.getInputStream(
                                zf.getEntry(makeFileBackupPath(path)));
                        Util.copyFile(fis, new File(path));
                        fis.close();
                        putLog("Set permissions to " + mode + " using " + owner + ", " + group);
                        fUtil.setPerms(path, mode, owner, group);
                    }
                    else if (f.getType().equalsIgnoreCase("q")) {
                        if (!restoreQFile(f, owner)) {
                            showErrorAndExit("Failed to restore " + f.getFilePath());
                        }
                    }
                    else if (f.getType().equalsIgnoreCase("m")) {
                        if (!restoreMFile(f, owner)) {
                            showErrorAndExit("Failed to restore " + f.getFilePath());
                        }
                    }

                    // The map's record takes the backup version and install id, so a later install
                    // id in the list matches it only if it equals that restored id.
                    globalPerms.updateFile(nf);

                    f.setVersion(nf.getFileVersion());
                    f.setInstallID(nf.getInstallId());

                    // Every component in pkg whose SKU matches the file's component SKU is marked
                    // changed.
                    Iterator c = pkg.components.iterator();

                    while (c.hasNext()) {
                        Component component = (Component) c.next();
                        if (component.getSku().equals(f.getComponentSku())) {
                            component.setChanged(true);
                        }
                    }

                    completedChanges++;
                    updateProgress(completedChanges * 100 / totalFiles);
                }

                fUtil.finish();
                // Restore the components of this install from the backup perms.
                Iterator i1 = globalPerms.getComponentsForInstall(installId).iterator();

                while (i1.hasNext()) {
                    GlobalPerms.Info c = (GlobalPerms.Info) i1.next();
                    String cid = c.getName();
                    GlobalPerms.Info nc = patchGP.getComponentInfo(cid);

                    if (nc == null) {
                        globalPerms.removeComponent(cid);
                        continue;
                    }

                    globalPerms.updateComponent(nc);
                }

                globalPerms.removeInstall(installId, currentID);

                if (isISeries()) {
                    if (tmpLibName != null) {
                        deleteLibrary(tmpLibName);
                    }
                }

                zf.close();
            }
            catch (Exception e) {
                showErrorAndExit(patchName + " removal failed");
            }
        }

        try {
            // The global perms are saved once, after all installs have been undone.
            globalPerms.save();
        }
        catch (FileNotFoundException e) {
            showErrorAndExit(patchName + " removal failed");
        }

        updateProgress(100);
    }

    /**
     * Write a line into the log.
     */
    protected void putLog(String line) {
        // Lines go to the real log if open, otherwise to the buffer, and are dropped when neither
        // exists.
        if (log != null) {
            log.println(line);
        }
        else if (tmpLog != null) {
            tmpLog.add(line);
        }
    }

    protected void processISeriesCommand(String command, boolean showError) {
        showDetailAndLog("Running command: " + command);
        List log = new ArrayList();
        String[] envvars = Util.makeEnv(Util.getEnv());
        // The command runs with the current process environment, and its output lines are
        // collected in the local list.
        int rtn = Util.runiSeriesCmd(log, command, envvars);

        // A non-zero return code is ignored unless showError is set; then each output line is
        // shown as an error before the installer exits.
        if ((rtn != 0) && showError) {
            Iterator i = log.iterator();

            while (i.hasNext()) {
                String l = i.next().toString();
                showError(l);
            }

            showErrorAndExit("");
        }
    }
}
