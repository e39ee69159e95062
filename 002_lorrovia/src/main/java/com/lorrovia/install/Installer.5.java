/*
 * Decides which install options a package offers and logs the start and end of an install run. It
 * also loads component files with backups and deletes installed components and their files. Every
 * step reads and updates the shared globalPerms record of installs, packages, components and
 * files, and saves it after each unit of work so a failure leaves earlier work recorded. The pkg,
 * product, zipFile and installType fields must be set before logging starts. endLoggingInstall
 * closes the log, so it must be the last logging call of a run. cleanup clears the temporary
 * answer file, directory and library that copyFiles and its callers leave behind.
 */
package com.lorrovia.install;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.util.CancelException;
import com.lorrovia.delivery.util.FileUtil;
import com.lorrovia.delivery.util.Util;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Installer implements Comparable {

    /**
     * Holds the installed packages, components and files; it is saved after each component load
     * and each component delete.
     */
    protected GlobalPerms globalPerms = null;
    /**
     * Maps a bucket name to a Bucket whose path, bytes and count feed the load summary;
     * setBucketPaths runs before the map is read.
     */
    protected Map buckets = new HashMap();

    /**
     * Deleted by cleanup; null means there is nothing to remove.
     */
    protected File tmpAnswerFile = null;

    /**
     * Removed with its whole contents by cleanup.
     */
    protected File tmpInstallDir = null;

    /**
     * The jar being run; its name is logged, and on iSeries the SAVE file is restored from it.
     */
    protected ZipFile zipFile = null;

    /**
     * Stored with each install record in globalPerms; it starts empty rather than null.
     */
    protected String pt = "";
    /**
     * Name of the iSeries library that copyFiles recreates before loading and cleanup deletes;
     * null means no such library.
     */
    protected String tmpLibName = null;

    /**
     * Must match one of the strings tested in beginLoggingInstall; if it is null, that method
     * fails on its first equals call.
     */
    protected String installType = null;

    /**
     * Compared, as a one-character string, with the package's target platform.
     */
    private char osLetter;

    protected Package pkg;
    protected Product product;

    protected void beginLoggingInstall() {
        putLog("");
        putLog("************************************************************");
        putLog("**** Running jar file: " + zipFile.getName());

        // The jar name is logged only when the upper-cased zip name does not end with it. For
        // example, /tmp/abc.jar becomes /TMP/ABC.JAR, so a jarName of ABC matches and the line is
        // skipped.
        if ((pkg.getJarName() != null)
            &&
            (!(zipFile.getName().toUpperCase().endsWith(
                pkg.getJarName() + ".JAR")))) {
            putLog("****      packaged as jarName: " + pkg.getJarName());
        }

        putLog("**** InstallID=\"" + globalPerms.getInstallId() + "\"");

        // Each known install type gets its own headline; any other value ends the run through
        // showErrorAndExit.
        if (installType.equals("BATCH_PATCH")) {
            putLog("**** Installing files to " + product.getNameAndInstance() +
                ": " + getPackageNameAndVersion());
        } else if (installType.equals("DELETE_FULL")) {
            putLog("**** " + timeStamp() + " Deleting " +
                product.getNameAndInstance());

        } else if (installType.equals("REMOVE_PATCH")) {
            putLog("**** " + timeStamp() + " Removing patch " +
                zipFile.getName() + ": " + getPackageNameAndVersion());
        } else if (installType.equals("INSTALL_FULL")) {
            putLog("**** " + timeStamp() + " Start new install of " +
                product.getNameAndInstance() + ": " +
                getPackageNameAndVersion());
        } else if (installType.equals("RESTART_FULL") ||
            installType.equals("RESTART_PATCH")) {
            putLog("**** Restarting install of " + zipFile.getName() + " for " +
                product.getNameAndInstance() + ": " +
                getPackageNameAndVersion());
        } else if (installType.equals("RELOAD_FULL") ||
            installType.equals("RELOAD_PATCH")) {
            putLog("**** Reloading files from " + zipFile.getName() + " for " +
                product.getNameAndInstance() + ": " +
                getPackageNameAndVersion());

        } else if (installType.equals("REVERT_FULL")) {
            putLog("**** Reverting to older version of product. Installing " +
                zipFile.getName() + " for " + product.getNameAndInstance() +
                ": " + getPackageNameAndVersion());
        } else if (installType.equals("UPDATE_FULL") ||
            installType.equals("UPDATE_PATCH")) {
            putLog("**** Updating  " + product.getNameAndInstance() + ": " +
                getPackageNameAndVersion());
        } else if (installType.equals("CUSTOM")) {
            putLog("**** Custom install of " + product.getNameAndInstance() +
                ": " + getPackageNameAndVersion());
        } else {
            showErrorAndExit("Unkown installType: failed to run install");

        }
        // PT numbers are logged only for patch packages, and only when the PT string is non-empty.
        if (isPatchPackage()) {
            if (!pkg.getPT().equals("")) {
                putLog("**** PTs included in this patch: " + pkg.getPT());
            }
        }

        /*
         * Unless it's a "restart" then save this installation record in
         * globalperms.
         */
        if (!(installType.equals("RESTART_FULL") || installType.equals("RESTART_PATCH"))) {
            // The timestamp is formatted with zero-padded fields and a 24-hour clock, so stored
            // records sort as text in time order.
            globalPerms.putInstall(new SimpleDateFormat(
                                       "yyyy.MM.dd HH:mm:ss").format(new Date()), getInstallType(),
                                   pkg.getSku(), pkg.getVersion(), pkg.getJarName(), pt);
        }

        // Each line of the install summary goes into the log before progress is set to 100.
        List summary = getInstallSummary(false);
        Iterator summaryIterator = summary.iterator();

        while (summaryIterator.hasNext()) {
            String s = (String)summaryIterator.next();
            putLog(s);
        }
        updateProgress(100);

    }

    protected void endLoggingInstall() {
        // Writes the closing lines and then closes the log, so nothing may be logged through it
        // afterwards.
        putLog("**** " + timeStamp() + " Completed " + getInstallType() +
            " of " + getPackageNameAndVersion());
        putLog("**** InstallID=\"" + globalPerms.getInstallId() + "\"");
        closeLog();
    }

    /**
     * Opens install files by relative path, either from a directory on disk or from entries in a
     * zip. Each constructor sets just one source.
     */
    protected static class FileAccess {
        public static final String REVISION_ID = "$Id: Installer.java,v 1.76.2.16.2.29 2009/02/12 20:59:41 builder Exp $";
        public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

        private String path = null;
        private ZipFile zip = null;

        public FileAccess(String path) {
            this.path = path;
        }

        public FileAccess(ZipFile zip) {
            this.zip = zip;
        }

        InputStream openFile(String relativePath)
            throws IOException {
            if (path != null) {
                // The directory and the relative path are joined with "/" before fixPath is
                // applied.
                return new FileInputStream(Util.fixPath(path + "/" +
                                                        relativePath));
            } else if (zip != null) {
                ZipEntry entry = zip.getEntry(relativePath);
                // A missing zip entry is reported as FileNotFoundException, the same exception
                // type the directory branch gives for a missing file.
                if (entry == null) {
                    throw new FileNotFoundException(relativePath);
                }
                return zip.getInputStream(entry);
            }
            // Reached only when the constructor was given null.
            return null;
        }
    }

    public boolean checkTargetPlatform() {
        // True for a target of "ALL", or for one that equals the OS letter ignoring case; for
        // example, target "w" with osLetter 'W' matches.
        return pkg.getTargetPlatform().equalsIgnoreCase("ALL") ||
            pkg.getTargetPlatform().equalsIgnoreCase((osLetter + ""));

    }

    protected void cleanup() {
        showDetailAndLog("Cleaning up");
        /*
         * Remove the temporary answer file if there is one.
         */
        if (tmpAnswerFile != null) {
            tmpAnswerFile.delete();
        }
        /*
         * Remove the temporary install directory if there is one.
         */
        if (tmpInstallDir != null) {
            Util.rmdir(tmpInstallDir);
        }
        /*
         * Remove the temporary library that was used to load files into the
         * file system if there is one.
         */
        if (isISeries() && tmpLibName != null) {
            deleteLibrary(tmpLibName);
        }

        // Clearing the fields makes a second call to cleanup do nothing beyond logging.
        tmpAnswerFile = null;
        tmpInstallDir = null;
        tmpLibName = null;
    }

    public void copyFiles(FileAccess fa)
        throws CancelException {
        // Bucket paths must be set before components copy files into them.
        setBucketPaths();
        List backupFiles = new ArrayList();
        List backupQFiles = new ArrayList();
        List backupIFiles = new ArrayList();
        List backupMFiles = new ArrayList();
        String packageDescription = null;

        // First pass: only components requested for adding select their files and add the files
        // they will overwrite to the four backup lists. This way the backup is written before any
        // file is loaded.
        Iterator componentIterator = getComponents().iterator();
        while (componentIterator.hasNext()) {
            Component c = (Component)componentIterator.next();
            if (!c.isAddRequested()) {
                continue;
            }

            c.selectFiles(globalPerms);
            c.backupFiles(backupFiles, backupQFiles, backupIFiles, backupMFiles);
        }
        if (isISeries()) {
            writeBackupLib(backupFiles, backupQFiles, backupIFiles,
                           backupMFiles, globalPerms.getInstallId());
        }
        // The backup is written on every platform, keyed by install id and package sku.
        writeBackup(backupFiles, globalPerms.getInstallId(), this.pkg.sku);

        showTitleAndLog("Load component files");

        /*
         * Create the temporary library if needed.
         */
        if (isISeries() && tmpLibName != null) {
            // Deleting and then creating the library guarantees it is empty before the SAVE file
            // named tmpLibName + "SV.FILE" is restored into it.
            deleteLibrary(tmpLibName);
            createLibrary(tmpLibName);
            restoreSAVEfile(zipFile, tmpLibName + "SV." + "FILE");
        }

        // The index counts in load order across all kept components. For example, A (wanted, not
        // requested), B (requested) and C (not wanted) give A 0 and B 1, and C is marked unwanted
        // without an index.
        int index = 0;
        Iterator loadIterator = getComponents().iterator();
        while (loadIterator.hasNext()) {
            Component c = (Component)loadIterator.next();
            if (!c.isAddRequested()) {
                if (c.isWanted(false)) {
                    globalPerms.setComponentIndex(c.getName(), index++);
                } else {
                    c.setWanted(false);
                }
                continue;
            }

            // Each component gets a new permissions script, started before its files are copied.
            FileUtil script = new FileUtil();
            try {
                script.start();
            } catch (IOException ioe) {
                showErrorAndExit("Failed setting permissions: " +
                                 ioe.getMessage()
                    );
            }
            try {
                showStatus("Load files for " + c.getDescription());
                c.setWanted(true);
                c.copyFiles(fa, script, globalPerms, index++);
                c.deleteOldFiles(globalPerms);
                // The script must finish before hasErrors is checked, because permission errors
                // are reported only after that.
                script.finish();
                if (script.hasErrors()) {
                    // Turning permission errors into a CancelException sends them down the same
                    // reporting and exit path as copy failures.
                    throw new CancelException(
                        "Fatal: Not all permissions were set"
                        );
                }
            } catch (CancelException e) {
                // The script is finished here too, so its errors are collected when copyFiles or
                // deleteOldFiles threw first.
                script.finish();
                if (script.hasErrors()) {
                    for (Iterator i = script.getErrors().iterator();
                         i.hasNext(); )
                    {
                        String s = (String)i.next();
                        showError(s);
                    }
                }
                // Saving before the exit keeps the records of components loaded so far.
                saveGlobalPerms(globalPerms);
                showErrorAndExit(e.getMessage());
            }
            // Saving after each component means a later failure leaves earlier components recorded
            // as installed.
            saveGlobalPerms(globalPerms);
        }

        // Only full packages are recorded as packages; patches add only files and components.
        if (!isPatchPackage()) {
            globalPerms.putPackage(pkg.getName(), pkg.getSku(), pkg.getVersion(),
                                   packageDescription);
        }
        saveGlobalPerms(globalPerms);

        try {
            product.getAnswers().save();
        } catch (IOException e) {
            showErrorAndExit(
                "Save of answers failed: " + e.getMessage()
                );
        }

        putLog("");
        putLog(timeStamp() + " File loading completed");
        // Buckets that received no bytes are left out of the summary.
        for (Iterator i = buckets.keySet().iterator(); i.hasNext(); ) {
            String bucketName = (String)i.next();
            Bucket bucket = (Bucket)buckets.get(bucketName);
            if (bucket.bytes <= 0) {
                continue;
            }
            putLog(bucket.path + ": Loaded " + bucket.bytes +
                   " bytes in " + bucket.count + " files");
        }
    }

    /**
     * Create an iSeries physical file in the specified library.
     * If the file already exists, just return. The existing file name is
     * returned.
     *
     * @param iFileName - the file to create
     * @param lib       - library to hold the file
     *
     * @param owner     - OS400 user name
     * @return String   - the file name
     */
    public String createIFile(String iFileName, String lib, String owner) {
        // A patch requires the library to exist already; a full install creates it.
        if ((!(new File("/QSYS.LIB/" + lib + ".LIB").exists())) && isPatchPackage()) {
            showErrorAndExit("The library " + lib + " does not exist");
        }
        // Does nothing when the library already exists.
        createLibrary(lib);

        // The source physical file is created with record length 112 only when it is absent, then
        // given to the owner. Either way the name passed in is returned unchanged.
        if (!(new File("/QSYS.LIB/" + lib + ".LIB/" + iFileName +".FILE").exists())) {
            processISeriesCommand("CRTSRCPF FILE(" + lib + "/" + iFileName +
                                  ") RCDLEN(112)", true);
            processISeriesCommand("CHGOBJOWN OBJ(" + lib + "/" + iFileName +
                                  ") OBJTYPE(*FILE) NEWOWN(" + owner + ")", true);
        }

        return iFileName;
    }

    protected void createLibrary(String lib) {
        // Existence is checked through the library's integrated file system path; a new library is
        // created and then given a new owner.
        if (!(new File("/QSYS.LIB/" + lib + ".LIB").exists())) {
            showDetailAndLog("Creating library " + lib);
            processISeriesCommand("CRTLIB LIB(" + lib + ") TEXT(lawson)", true);
            processISeriesCommand("CHGOBJOWN OBJ(QSYS/" + lib +
                                  ") OBJTYPE(*LIB) NEWOWN(LAWSON)", true);
        }
    }

    /*
     * Execution of this method results in deleting all files that were
     * installed for a component. All those files should be recorded in
     * globalPerms.
     */
    private void deleteComponentFiles(GlobalPerms globalPerms,
                                      String componentName)
        throws CancelException {
        showTitleAndLog("Deleting component " + componentName);
        int processedFiles = 0;
        // Sorting this copy leaves the order of the collection held by globalPerms untouched.
        ArrayList files=new ArrayList(globalPerms.getFilesForComponent(componentName));

        /*
         * Sort the files by longest path first. If one file's path is an
         * initial substring of another, we must delete the one that has the
         * longer path before the one that has the shorter path.
         */
        Collections.sort(files, new Comparator() {
                // Descending length: /a/b/c (6 characters) sorts before /a/b (4), so children are
                // handled before their parent directory.
                public int compare(Object o1, Object o2) {
                    return ((String)o2).length()-((String)o1).length();
                }
            });
        int totalFiles = files.size();
        Iterator fileIterator = files.iterator();

        while (fileIterator.hasNext()) {
            int warnings = 0;
            String filePath = (String)fileIterator.next();
            File f = new File(filePath);
            // Progress is reported before each file; with 4 files it reads 0, 25, 50 and 75, then
            // 100 after the loop. With no files the loop never runs, so a zero divisor is never
            // used.
            updateProgress((processedFiles++ * 100)/totalFiles);
            /*
             * Remove the link recorded for this file, if any.
             */
            GlobalPerms.FileInfo gpFile = globalPerms.getFile(filePath);
            String linkPath = gpFile.getLinkPath();
            // A link recorded for the file is removed before the file itself.
            if(linkPath != null) {
                deleteLink(linkPath);
            }

            putLog("Deleting " + filePath);
            // Files in a non-empty directory that globalPerms does not know are only logged. They
            // stay on disk, so deleting the directory then fails and is noted below.
            if (f.isDirectory() && f.list().length > 0) {
                /*
                 * Tell the log about the files in the directory that are not
                 * known to the installer.
                 */
                Set deleteResidue = new HashSet();
                lookForKnownFile(f, deleteResidue, globalPerms);
                for (Iterator residueIterator = deleteResidue.iterator();
                     residueIterator.hasNext(); ) {
                    putLog("Note: " + (String)residueIterator.next() + " is not known to the installer and has not been deleted with " + componentName + ". Continuing.");
                }
            }
            // The record is removed before the delete is attempted, so a file that cannot be
            // deleted is still dropped from globalPerms.
            globalPerms.removeFile(filePath);

            if ((f.exists()) && (!f.delete())) {
                warnings += 1;
                putLog("Note: " + filePath + " not deleted because it is not owned by "+componentName+". Continuing.");
            }
        }

        updateProgress(100);
        // The component record is removed and saved once, after all its files.
        globalPerms.removeComponent(componentName);
        saveGlobalPerms(globalPerms);
    }

    /*
     * lookForKnownFile
     *  -- Look under f for the first file that is known to GlobalPerms and add
     *  to residue the paths of files under f that are not known to GlobalPerms.
     *  Returns the FileInfo of the first known file found, or null.
     */
    private GlobalPerms.FileInfo lookForKnownFile(File f, Set residue,
                                                  GlobalPerms gp) {
        GlobalPerms.FileInfo result = null, newresult = null;
        int index;
        File[] content;
        File item;
        // listFiles gives null when f is not a directory or cannot be read, which is treated as
        // nothing found.
        content = f.listFiles();
        if (content == null) {
            return null;
        }

        for (index = 0; index < content.length; index++) {
            item = content[index];
            if (item.isDirectory()) {
                // Subdirectories are searched first, so residue from deeper levels is added before
                // the directory entry itself is checked.
                newresult = lookForKnownFile(item, residue, gp);
            }
            if ((result == null) && (newresult == null)) {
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


    private void deleteComponents(String pkgName, List components) {
        // Components are ordered by descending index, so indices 0, 1 and 2 are removed as 2, 1,
        // 0, the reverse of load order. Two components with the same index compare as equal, and
        // the set keeps only the first one added.
        Set deletes = new TreeSet(new Comparator() { //Descending component index
                public int compare(Object left, Object right) {
                    return
                        ((GlobalPerms.Info)right).getIndex()
                        -
                        ((GlobalPerms.Info)left).getIndex();
                }

                public boolean equals(Object arg0) { return true; }
            });

        deletes.addAll(globalPerms.getComponentsForPackage(pkgName));

        // Components not requested for removal are taken out of the set; the comparator finds them
        // by their stored index.
        Iterator componentIterator = components.iterator();
        while (componentIterator.hasNext()) {
            Component c = (Component)componentIterator.next();
            if (!c.isRemoveRequested()) {
                GlobalPerms.Info ci = globalPerms.getComponentInfo(c.getName());
                if(ci!=null) {

                    deletes.remove(ci);
                }
            }

        }

        if(deletes.size()>0) {
            // The extra step counts the prepare script. With 3 components progress goes 25, 50, 75
            // and 100.
            int totalComponents = deletes.size() + 1;
            try {
                int processedComponents = 0;
                // One DELETE environment is shared by the prepare script and every remove script.
                String[] env = setInstanceEnv("DELETE");
                updateProgress(0);
                runPerlScript("Prepare " + pkgName,
                              getFinishScript(),
                              getFinishScriptRunAs(),
                              env);
                processedComponents++;
                updateProgress((processedComponents * 100)/totalComponents);

                for(Iterator deleteIterator=deletes.iterator();deleteIterator.hasNext();) {
                    GlobalPerms.Info info=(GlobalPerms.Info)deleteIterator.next();
                    // The component is rebuilt from its stored info only to reach its remove
                    // script and its configuration cleanup.
                    Component c=new Component(info.getName(), info.getSku(),
                                              "", "", "NO",
                                              "", new ArrayList());
                    runPerlScript("Remove " + info.getName(), c.getRemoveScript(),
                                  c.getRemoveCommandRunAs(), env);

                    deleteComponentFiles(globalPerms, info.getName());

                    // A failure to load or save answers does not stop later components from being
                    // deleted.
                    try {
                        Answers answers = product.getAnswers();
                        answers.load();
                        c.removeConfig(answers);
                        answers.save();
                    } catch (IOException ioe) {
                    }
                    processedComponents++;
                    updateProgress((processedComponents * 100)/totalComponents);
                }
            } catch (CancelException ce) {
                // Records of components already deleted are saved before the run ends.
                saveGlobalPerms(globalPerms);
                showErrorAndExit(ce.getMessage());
                return;
            }
        }

        // The package record is removed even when no components were left to delete.
        globalPerms.removePackage(pkgName);
        saveGlobalPerms(globalPerms);
    }

    private File fixDeployPath(String s) {
        // A path that product cannot evaluate yields null instead of a File.
        s = product.evalPath(s);
        if (s == null) {
            return null;
        }
        return new File(s);
    }

    public Map getBuckets() {
        // Paths are refreshed on every call, so callers see current bucket locations.
        setBucketPaths();
        return buckets;
    }

    public List getComponents() {
        return pkg.getComponents();
    }


    protected File getFinishScript() {
        return fixDeployPath(pkg.getFinishCommand());
    }

    private String getFinishScriptRunAs() {
        return pkg.getFinishCommandRunAs();
    }

    protected GlobalPerms getGlobalPerms(boolean isNew) {
        // Returns a new instance without touching the globalPerms field; resetGlobalPerms instead
        // replaces the field and always passes false for isNew.
        GlobalPerms globalPerms;
        globalPerms = new GlobalPerms(product.getGlobalPermsFile(), isNew);
        return globalPerms;
    }

    protected void resetGlobalPerms() {
        globalPerms = new GlobalPerms(product.getGlobalPermsFile(), false);
    }

    public List getInstallOptions() {
        // The result is never empty: when no option applies, a single "None" option is returned.
        List options=new ArrayList();
        GlobalPerms.Info info=globalPerms.getPackageInfo(pkg.getName());

        //A package without a reload option is a legacy package
        boolean legacy=true;
        // A package is treated as legacy unless at least one of its options is a reload.
        for(Iterator optionIterator=pkg.getOptions().iterator();optionIterator.hasNext();) {
            Option option=(Option)optionIterator.next();
            if(option.isReload()) {
                legacy=false;
            }

        }
        if (isPatchPackage()) {
            getPatchInstallOptions(options, info, legacy);
        } else {
            getFullInstallOptions(options, info, legacy);
        }
        if (options.isEmpty()) {
            options.add(
                new Option("None",
                           "There are no valid install options for this package.",
                           "NONE")
                );
        }
        return options;
    }

    public void getPatchInstallOptions(List options, GlobalPerms.Info info,
                                       boolean legacy) {
        // An unfinished previous install blocks every option unless this package matches it. The
        // only option offered then names the jar to finish.
        if (!(previousInstallComplete()|| isSameAsPreviousInstall())) {
            options.add(new Option(
                            "Failed",
                            "The previous install failed, please complete the install of " +
                                getLastJarName(),
                            "NONE"));
            return;

        }
        // A patch needs the package record of its base product in globalPerms.
        if (info == null) {
            options.add(
                new Option(
                    "Error",
                    "Cannot find information in GlobalPerms about this product. Please, make sure the base product is installed.",
                    "NONE"));
            return;
        }

        for (Iterator optionIterator = pkg.getOptions().iterator();
             optionIterator.hasNext(); ) {
            Option option = (Option)optionIterator.next();
            // Install, revert, custom and delete options never apply to a patch.
            if (option.isInstall() || option.isRevert() || option.isCustom() ||
                option.isDelete()) {
                continue;

            }
            if (option.isUpdate()) {
                // A legacy update is offered unless the package is superseded. A non-legacy update
                // needs a newer package and a completed previous install.
                if (legacy) {
                    if (packageIsSuperseded()) {
                        options.add(
                            new Option(
                                "Error",
                                "This package is superseded. There is no need to install it.",
                                "NONE"));
                    } else {
                        options.add(option);

                    }
                } else { //non-legacy update only for a newer package after a completed install
                    if (packageIsNewer() && previousInstallComplete()) {
                        options.add(option);
                    }

                }
                continue;
            }
            // Reload applies to the current package, or to a newer package matching the last
            // install when that install was not a delete. Restart needs an unfinished previous
            // install and either the current package or a newer one after a delete. Remove needs
            // the package to have been installed.
            if (option.isReload() &&
                ((packageIsCurrent()) ||
                 (isSameAsPreviousInstall() && !lastInstallWasDelete() &&
                  packageIsNewer()))) {
                options.add(option);
            } else if (option.isRestart() && !previousInstallComplete() &&
                       ((packageIsCurrent()) ||
                        packageIsNewer() && lastInstallWasDelete())) {
                options.add(option);
            } else if (option.isRemove() && wasInstalled()) {
                options.add(option);

            }
        }
        // When nothing else applied and the package is superseded, the error explains why.
        if (options.isEmpty() && packageIsSuperseded()) {
            options.add(new Option("Error", "This package is superseded. There is no need to install it.", "NONE"));
        }
    }

}
