/*
 * Batch-installs a directory of patch jars into one package instance. The flow is find, filter,
 * summarize, install, close log. The jar list comes from the directory, after an optional
 * extraction of zip files. Each jar gets its own BatchInstaller in patches. Filters in package,
 * instance, option, prerequisite and supersession order move rejected jars into badPatches with a
 * reason. A summary is printed and, in interactive mode, confirmed. The package is then stopped
 * once, each patch is installed in sorted order, and the last one runs the restart scripts and
 * starts the package. A shared log collects the batch header and final summary.
 */
package com.lorrovia.install;

import com.lorrovia.delivery.util.Util;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Drives a whole batch from its constructor. It also acts as the aggregate installer: product,
 * pkg, tmpLog and the log methods inherited from BatchInstaller describe the batch, while each
 * element of patches is a separate BatchInstaller for one jar.
 */
public class BatchPatch extends BatchInstaller {
    public static final String REVISION_ID = "$Id: BatchPatch.java,v 1.1.2.12 2007/04/25 16:36:20 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
    /**
     * Directory scanned for zip and jar files; every extracted or listed jar path is built by
     * appending the file separator and the bare name to it.
     */
    private String patchDir;
    /**
     * One BatchInstaller per accepted jar; the filtering steps remove entries through their
     * iterators, so only patches that passed every check up to that point remain.
     */
    private List patches = new ArrayList();
    /**
     * Rejected jar to reason text; keys are sometimes full paths and sometimes bare file names,
     * which getBatchSummary normalizes when printing.
     */
    private Map badPatches = new HashMap();
    private String pkgName;
    /**
     * Instance chosen for the whole batch; every patch is given the same one in
     * setAllInstanceNames.
     */
    private String instName;
    /**
     * Log name taken from the first remaining patch's product in checkBatchPrereqs, so it is only
     * known after filtering.
     */
    private String logFileName;
    /**
     * Reason texts stored as values in badPatches; the two ending in ": " get the other jar name
     * or the platform name appended.
     */
    private final String NO_LAW             = "Does not contain a valid Lawson product.";
    private final String NO_PATCH           = "Is not a patch package.";
    private final String NO_PKG             = "Does not contain the selected package.";
    private final String IS_EQUAL_TO        = "Is the same as another: ";
    private final String IS_INSTALLED       = "Is already installed.";
    private final String IS_SUPERC          = "Is already superseded.";
    private final String WILLBE_SUPERC      = "Will be superseded by another one being installed: ";
    private final String NO_DELIV           = "Has no deliverables for the selected package.";
    private final String NO_UPD             = "Has no update option for the selected package.";
    private final String WRONG_VER          = "Is not applicable for current service pack level";
    private final String WRONG_HARD         = "Is for a different hardware platform: ";

    /**
     * All work runs from the constructor, so building the object performs the whole batch install;
     * the third superclass argument is always true here.
     */
    public BatchPatch(String cfgFile, boolean fDebug, boolean fInteractive, String patchDir, String instanceName, String pkgName) {
        super(cfgFile, fDebug, true, fInteractive);
        runInstalls(patchDir, instanceName, pkgName);
    }

    /**
     * The order matters: the directory must be known before listing, patches must exist before the
     * package and instance can be chosen, and logFileName is only set during prepareInstall, which
     * startLog needs.
     */
    public void runInstalls(String patchDir, String instanceName, String pkgName) {
        openLog(false);

        // An empty or null argument falls back to an interactive prompt that loops until a real
        // directory is given.
        if ((patchDir != null) && !patchDir.equals("")) {
            setPatchDir(patchDir);
        } else {
            askForPatchDir();
        }

        if (fDebug) showDetailAndLog("patchDir = " + this.patchDir);

        // Gets list of all files in patchDir
        getPatchList(pkgName);
        // Narrows patches to those that apply to the chosen package and instance, and exits the
        // process if none are left.
        prepareInstall(instanceName, pkgName);
        startLog();
        installPatches();
        completeInstall(instanceName);
    }

    /**
     * Offers to extract any zip files first, so jars inside them appear in the following jar
     * listing of the same directory.
     */
    private void getPatchList(String pkgName) {
        String[] zList = listZips();
        if (zList.length > 0) {
            promptToUnZip(zList);
        }

        initializePatches(listJars(patchDir), pkgName);

        // An empty list here means no jar passed the Perms-entry check, since failing jars are
        // never added.
        if (patches.size() <= 0) {
            showErrorAndExit("None of these jar files contains a valid patch for instance " + pkgName);
        }
    }

    /**
     * Runs the filters in sequence, with the first patch used as the representative for the
     * previous-install and prerequisite checks. The package is resolved first because the
     * install-option check compares against pkg, which setPkgName fills in. Sorting runs last so
     * that the equality and supersession checks only see patches that survived every other filter.
     */
    public void prepareInstall(String instanceName, String pkgName) {

        setPkgName(pkgName);

        // setPkgName may have removed every patch, which would make the get(0) below fail.
        if (patches.size() == 0) {
            showBatchSummary(getBatchSummary());
            showErrorAndExit("None of the patches have deliverables for the selected package.");
        }

        setAllInstanceNames(instanceName);

        // Only the first patch is asked, because all patches now target the same instance.
        if (!((BatchInstaller) patches.get(0)).previousInstallComplete()) {
            showErrorAndExit("The previous install for " + instName + " is not complete." +
                    " Please, complete that install of " + ((BatchInstaller) patches.get(0)).getLastJarName() +
                    "before running Batch Patch.");
        }

        checkInstallOptions();

        if (patches.size() == 0) {
            showBatchSummary(getBatchSummary());
            showErrorAndExit("None of the patches have deliverables for the selected package and instance.");
        }

        checkBatchPrereqs(pkgName);

        sortPatches();

        showBatchSummary(getBatchSummary());

        // Answering No (index 1) ends the run with status 0 before anything is installed.
        if (fInteractive) {
            BufferedReader kbd = new BufferedReader(
                     new InputStreamReader(System.in));
            int choice = makeChoice(kbd, "Do you wish to continue?",
                                    0, new String[] {"Yes", "No"});
            if (choice == 1) {
                exit(0);
                cleanup();
            }
        }
    }

    /**
     * Sorts patches by their natural order and drops any patch that equals, or will be superseded
     * by, one later in the list. Example: for sorted [A, B, C], if A.equals(C) then A is removed
     * with reason IS_EQUAL_TO plus C's name. Once a match is found the inner search stops, so only
     * the first match sets a reason, and at most one l.remove() runs per outer step. A second
     * remove would throw IllegalStateException.
     */
    private void sortPatches() {
        if (fDebug) showDetail("Sorting patch list, checking for duplicate and superseded patches.");

        // sort patch list
        Collections.sort(patches);
        Installer i;
        for (ListIterator l = patches.listIterator(); l.hasNext(); ) {
            i = (Installer) l.next();
            String supJarName = null;

            // look at any remaining patches
            String eqJarName = null;
            inner:
            for (ListIterator r = patches.listIterator(l.nextIndex()); r.hasNext(); ) {
                Installer p = (Installer) r.next();
                // two patches are the same or one will be superseded;
                // remove the suspect patch from list of jars being applied & put into error list
                if (fDebug) showDetail(" comparing two patches: " + i.zipFile.getName() + " :: " + p.zipFile.getName());

                if (i.equals( p )) {
                    if (fDebug) showDetail("   - they are equal.");
                    eqJarName = p.zipFile.getName();
                    break inner;
                } else if (i.willBeSuperseded( p )) {
                    if (fDebug) showDetail("   - " + i.zipFile.getName() + " will be superseded.");
                    supJarName = p.zipFile.getName();
                    break inner;
                }
            }
            if (eqJarName != null) {
                // Strips everything up to the last separator so the badPatches key is the bare jar
                // name.
                String jarFileName = i.zipFile.getName().substring(i.zipFile.getName().lastIndexOf(File.separatorChar) + 1);
                badPatches.put(jarFileName, IS_EQUAL_TO + eqJarName);
                l.remove();
            }
            if (supJarName != null) {
                String jarFileName = i.zipFile.getName().substring(i.zipFile.getName().lastIndexOf(File.separatorChar) + 1);
                badPatches.put(jarFileName, WILLBE_SUPERC + supJarName);
                l.remove();
            }
        }
        return;
    }

    /**
     * Resolves the instance from the argument or a prompt. It then pushes the instance to every
     * patch and reopens each patch's log, because the log location depends on the instance.
     */
    private void setAllInstanceNames(String instanceName) {
        if ((instanceName == null) || instanceName.equals("")) {
            instanceName = promptForInstanceName();
        }
        // promptForInstanceName returns an empty string when no patch names a valid instance,
        // which ends up here.
        if ((instanceName == null) || instanceName.equals("")) {
            showErrorAndExit("Cannot determine the instanceName to install to.");
        }
        instName = instanceName;
        showDetailAndLog("Updating instance " + instanceName);

        for (Iterator i = patches.iterator(); i.hasNext();) {
            BatchInstaller p = (BatchInstaller) i.next();
            p.setInstanceNames(instanceName);
            p.closeLog();
            p.openLog(false);
        }

        return;
    }

    private void setLog(String logFileName) {
        this.logFileName = logFileName;
    }

    /**
     * The full log name is only known after filtering, so lines written earlier sit in tmpLog.
     * This writes the batch header and summary, flushes tmpLog into the real log, and sets tmpLog
     * to null so later lines go straight to the file.
     */
    private void startLog() {
        // We don't know the full name of the log until we know all the packages
        // and instances to be patched. So, keep them in tmpLog until know them.
        openLog(logFileName);
        openLog(false);
        putLog("");
        putLog("%%%%");
        putLog("%% Starting batch install of patches for package " + pkgName + " for " + instName);
        putLog("%% Start time: " + timeStamp());
        putLog("");

        Iterator i = getBatchSummary().iterator();
        while (i.hasNext()) {
            // Each summary line is prefixed with "%" so it reads as part of the header block in
            // the log.
            putLog("%" + (String) i.next());
        }
        flushTmpLog(false);

        putLog("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
        putLog("");
        tmpLog = null;
        closeLog();
    }

    /**
     * Picks a package when none was given. Non-patch jars are removed on the way. The remaining
     * packages are collected as a map from "description (sku)" to package name, and only packages
     * with deliverables are included. containsValue keeps a package shared by several jars from
     * being listed twice. The first package found is the default. With more than one choice in
     * interactive mode, the user picks from the descriptions sorted alphabetically, and the chosen
     * description is mapped back to its name.
     */
    private String getPkgName() {
        String pkgName = null;
        Map pkgNames = new HashMap();
        Iterator i = patches.iterator();
        while (i.hasNext()) {
            BatchInstaller patch = (BatchInstaller) i.next();
            if (patch.isPatchPackage()) {
                Iterator j = patch.packages.iterator();
                while (j.hasNext()) {
                    Installer.Package p = (Installer.Package) j.next();
                    // key is the displayed description, value is the package name
                    if (!pkgNames.containsValue(p.getName()) && p.hasDeliverables(false)) {
                        pkgNames.put(p.getDescription() + " (" + p.getSku() + ")", p.getName());
                        if (pkgName == null) pkgName = p.getName(); // always select the first one as default
                    }
                }
            } else {
                String jarFileName = patch.zipFile.getName().substring(patch.zipFile.getName().lastIndexOf(File.separatorChar) + 1);
                badPatches.put(jarFileName, NO_PATCH);
                i.remove();
            }
        }

        if (fInteractive && pkgNames.size() > 1) {
            BufferedReader kbd = new BufferedReader(
                    new InputStreamReader(System.in));
            // sort the description part of pkgNames, then put up through makeChoice
            List pkgList = new ArrayList();
            int j=0;
            for (Iterator i1 = pkgNames.keySet().iterator(); (i1.hasNext() && (j < pkgNames.size())); ) {
                String desc = (String) i1.next();
                pkgList.add(desc);
            }
            Collections.sort(pkgList);
            String[] pkgArray = new String[pkgNames.size()];
            int n=0;
            for (Iterator m = pkgList.iterator(); m.hasNext();) {
                pkgArray[n] = (String) m.next();
                n++;
            }
            // k indexes pkgArray, which holds the sorted descriptions, so pkgNames.get turns the
            // chosen label back into the package name.
            int k = makeChoice(kbd, "Select a package to install", 0, pkgArray);
            pkgName = (String) pkgNames.get(pkgArray[k]);
        }

        return pkgName;
    }

    /**
     * Only the first patch runs the package-level and patch-prerequisite checks. Its product also
     * supplies the batch log name. Per-component checks are skipped once one of those fails. The
     * collected messages are printed only when failure is true.
     */
    private void checkBatchPrereqs(String pkgName) {
        List log = new ArrayList();
        boolean failure = false;

        if (patches.iterator().hasNext()) {
            BatchInstaller patch = (BatchInstaller) patches.iterator().next();

            setLog(patch.getProduct().getLogFileName());
            // Short-circuit evaluation means the patch-prerequisite check only runs if the package
            // check passes, so log gets messages from the first failing check only.
            failure = patch.failsPkgCheckCommand(log) || patch.hasPatchPrereqIssues(log);

            if (!failure) { // haven't failed yet
                for (Iterator i = getComponents().iterator(); i.hasNext();) {
                    Installer.Component c = (Installer.Component) i.next();

                    // If the component was partially installed, it won't be patched.
                    // Report it if component is not configured/active.
                    if ( ! c.isConfigured() ) {
                        log.add("Component " + c.getName() + " must be fully installed before patching.");
                    } else {
                        // failure is ORed last so every configured component is still checked and
                        // logs its own messages after an earlier one fails.
                        failure = patch.failsComponentCheckCommand(c, log) || failure;
                    }
                }
            }
        } else {
            showErrorAndExit("There are no valid patches in the directory.");
        }

        if (failure) {
            showError("The following prerequisites have not been met:");
            for (Iterator i = log.iterator(); i.hasNext();) {
                String s = (String) i.next();
                showError(s);
            }
            showErrorAndExit("Exiting batch patching process.");
        }

        return;
    }

    /**
     * Prints to standard output only; startLog writes the same lines to the log separately.
     */
    private void showBatchSummary(List summary) {

        System.out.println();
        System.out.println("Summary:");
        // print summary info to stdout
        for (Iterator i = summary.iterator(); i.hasNext();) {
            String s = (String) i.next();
            System.out.println(s);
        }
        System.out.println();
    }

    /*
     * 1) bad patches
     *
     * 2) set of patches to be installed
     *
     * 3) else, set of actions for each component:
     *     no change, replace, update, remove
     *
     * 4) list of files for each anchor being affected
     */

    public List getBatchSummary() {
        // Always false here, so the helper methods get plain-text formatting.
        boolean asHtml = false;
        List summary = new ArrayList();
        Map components = new HashMap();
        Map buckets = new HashMap();
        String s;

        s = "The following will not be installed for the listed reasons:";
        addSummaryHeader(summary, s, asHtml);

        // The key is stripped to its last separator because initializePatches and setPkgName store
        // full paths while other filters store bare names. Both therefore print as the jar name.
        // The order follows HashMap iteration, not insertion.
        Iterator i = badPatches.keySet().iterator();
        while (i.hasNext()) {
            String jarFileName = (String) i.next();
            String jarName = jarFileName.substring(jarFileName.lastIndexOf(File.separatorChar) + 1);
            String reason = (String) badPatches.get(jarFileName);
            s = jarName + " : " + reason;
            addSummaryItem(summary, s, asHtml);
        }

        // Returns early with just the rejected list and a "no patches" header.
        if (patches.size() == 0) {
            addSummaryHeader(summary, "No patches will be installed to " + instName, asHtml);
            return (summary);
        }

        s = "The following patches will be installed for " + pkgName + " instance " + instName;
        addSummaryHeader(summary, s, asHtml);

        for (Iterator i1 = patches.iterator(); i1.hasNext(); ) {
            BatchInstaller patch = (BatchInstaller) i1.next();
            String jarFileName = patch.zipFile.getName().substring(patch.zipFile.getName().lastIndexOf(File.separatorChar) + 1);
            addSummaryItem(summary, jarFileName, asHtml);

            // now get list of files for each anchor
            patch.setBucketPaths();

            for (Iterator j = patch.getComponents().iterator(); j.hasNext(); ) {
                Installer.Component c = (Installer.Component) j.next();

                // If the component was partially installed, it won't be patched.
                if (c.isConfigured() && (c.isAddRequested() || c.isWanted(false))) {
                    c.selectFiles(patch.globalPerms);

                    // Compares the reference with a literal; matching actions are reported as
                    // "Start" because post-patch scripts still run for them.
                    if (c.getAction() == "No Change") {
                        s = "Start"; // Will still run post patch scripts
                    } else {
                        s = c.getAction();
                    }

                    // Across patches, the first action seen for a component is kept, except that a
                    // later "UPDATE" (any case) replaces it. For example, Start from patch 1 and
                    // then UPDATE from patch 2 gives UPDATE.
                    if (components.containsKey(c.getName())) {
                        if (s.equalsIgnoreCase("UPDATE")) {
                            // override whatever was there (presumable No Change)
                            // only if the action is "UPDATE"
                            components.put(c.getName(), s);
                        }
                    } else {
                        components.put(c.getName(), s);
                    }
                }
            }

            for (Iterator l = patch.buckets.keySet().iterator(); l.hasNext(); ) {
                String bucketName = (String) l.next();
                Installer.Bucket b = (Installer.Bucket) patch.buckets.get(bucketName);
	        // The first patch's Bucket object becomes the shared total, and each later patch's
	        // bytes and count are added to it through addData.
	        if (buckets.containsKey(bucketName)) {
                    ((Installer.Bucket) buckets.get(bucketName)).addData(b.getBytes(), b.getCount());
                } else {
                    buckets.put(bucketName, b);
                }
            }

        }

        addSummaryHeader(summary, "The following Actions will occur", asHtml);
        for (Iterator k = components.keySet().iterator(); k.hasNext(); ) {
            String c = (String) k.next();
            String action = (String) components.get(c);
            addSummaryItem(summary, action + "  " + c, asHtml);
        }

        addSummaryHeader(summary, "The following directories are affected", asHtml);
        for (Iterator i2 = buckets.keySet().iterator(); i2.hasNext(); ) {
            String bucketName = (String) i2.next();
            Installer.Bucket bucket = (Installer.Bucket) buckets.get(bucketName);
            // Directories with no counted files are left out of the summary.
            if (bucket.getCount() == 0) {
                continue;
            }
            StringBuffer sb = new StringBuffer(bucketName);
            sb.append("=");
            sb.append(bucket.getPath());
            sb.append(" (");
            sb.append(bucket.getCount());
            sb.append("  files / ");
            sb.append(bucket.getBytes());
            sb.append("  bytes)");
            addSummaryItem(summary, sb.toString(), asHtml);
            // Each printed bucket is cleared once its line has been built.
            bucket.clear();
        }

        return summary;
    }

    /**
     * Drops patches that are superseded, already installed, built for a different base package
     * version, or lacking usable options or an update option. The surviving patches get their
     * update option set. The version check uses pkg, the batch package set in setPkgName, to look
     * up the installed record in each patch's globalPerms.
     */
    private void checkInstallOptions() {
        // set the update InstallOption for each patch
        for (Iterator i = patches.iterator(); i.hasNext();) {
            BatchInstaller p = (BatchInstaller) i.next();

            // zipFile filepath stored as name.
            String jarFileName = p.zipFile.getName();

            if (p.packageIsSuperseded()) {
                badPatches.put(jarFileName, IS_SUPERC);
                i.remove();
                continue;
            } else if (p.packageIsCurrent()) {
                // Don't install patches which are already installed
                badPatches.put(jarFileName, IS_INSTALLED);
                i.remove();
                continue;
            } else {
                GlobalPerms.Info info = p.globalPerms.getPackageInfo(pkg.getName());

                // A missing installed-package record counts as a version mismatch, so the patch is
                // rejected rather than applied to an uninstalled package.
                if ((info == null) ||
                    (! p.patchVersionSameAsBasePkg(p.pkg.getVersion(), info.getVersion()))
                   ) {
                    badPatches.put(jarFileName, WRONG_VER);
                    i.remove();
                    continue;
                } else {
                    List o = p.getInstallOptions();
                    if (o.isEmpty() || p.hasNoOptions(o)) {
                        badPatches.put(jarFileName, NO_PATCH);
                        i.remove();
                        continue;
                    }

                    boolean foundUpdate = false;
                    // The loop does not stop at the first match, so when several options are
                    // updates, the last one found is the one installed.
                    for (Iterator j = o.iterator(); j.hasNext();) {
                        InstallOption inOp = (InstallOption) j.next();
                        if (inOp.isUpdate()) {
                            foundUpdate = true;
                            p.setInstallOption(inOp);
                        }
                    }
                    if (!foundUpdate) {
                        badPatches.put(jarFileName, NO_UPD);
                        i.remove();
                    }
                }
            }
        }
    }

    /**
     * The package is stopped once through the first patch. Each patch is then installed in sorted
     * order after its environment, answers and perms are reset from the current installed state.
     * The last patch also runs the component scripts as RESTART_PATCH and starts the package.
     * prepareInstall has already exited when the list is empty, so get(0) exists.
     */
    public void installPatches() {

        openLog(false);
        putLog("%% Patches for product " + pkgName + " installed for instance "
               + product.getInstanceName());

        // Stop the package once before installing all patches.
        BatchInstaller patch = (BatchInstaller) patches.get(0);
        patch.stopPackage();

        for (Iterator i = patches.iterator(); i.hasNext();) {
            patch = (BatchInstaller) i.next();

            String jarFileName = patch.zipFile.getName();

            // Reset the environment before each patch.
            patch.pkg.getProduct().resetEnv();

            // If we're not doing this, each successive patch will get prompted
            // for installation answers.
            patch.pkg.getProduct().reloadAnswers();

            // Here we reset the global perms reading the current installed record.
            patch.resetGlobalPerms();

            if (isISeries()) {
                // Set the tmpLibName
                patch.setTmpLibName(jarFileName, false);
                if (fDebug) showDetailAndLog("%% tmpLibName = " + tmpLibName);
            }

            showTitle("%% Starting install of patch " + jarFileName);

            patch.setInstallType("BATCH_PATCH");
            patch.runInstall();
            putLog("%%   " + jarFileName + " installed.");

            // Run component post-install scripts and startPackage at the end of the install.
            if (!i.hasNext()) {
                showTitle("%% Running component installer scripts.");
                patch.openLog();

                patch.setInstallType("RESTART_PATCH");
                patch.runInstall();
                patch.startPackage();
                putLog("%% Scripts run from " + jarFileName);
            }
            // cleanup runs after the restart block, so the last patch still has its resources
            // during the script run.
            patch.cleanup();
        }

        return;
    }

    /**
     * Reopens the batch log chosen during prepareInstall, writes the summary buffered in tmpLog,
     * and appends the footer. tmpLog is nulled so nothing else is buffered.
     */
    private void completeInstall(String instanceName) {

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
        return;
    }

    private void setPatchDir(String patchDir) {
        this.patchDir = patchDir;
        return;
    }

    /**
     * Fills in the package when it is null and rejects patches that are not patch packages, lack
     * the package, lack deliverables for it, or target another platform. The first surviving patch
     * supplies product and pkg for the batch, and releaseType defaults to "BatchPatch" when it is
     * unset.
     */
    private void setPkgName(String pkgName) {
        if (pkgName == null) {
            pkgName = getPkgName();
        }

        if (pkgName == null) {
            showErrorAndExit("There are no valid Lawson patches here.");
        }

        for (Iterator i = patches.iterator(); i.hasNext();) {
            BatchInstaller p = (BatchInstaller) i.next();
            if (! p.isPatchPackage()) {
                badPatches.put(p.zipFile.getName(), NO_PATCH);
                i.remove();
                continue;
            }
            // setPackage both tests and selects the package on that patch, so later calls on p.pkg
            // refer to the chosen package.
            if (! p.setPackage(pkgName)) {
                badPatches.put(p.zipFile.getName(), NO_PKG);
                i.remove();
                continue;
            }
            if (! p.pkg.hasDeliverables(false) ) {
                badPatches.put(p.zipFile.getName(), NO_DELIV);
                i.remove();
                continue;
            }
            if ( ! p.checkTargetPlatform() ) {
                // The reason includes the platform name derived from the package's target letter.
                badPatches.put(p.zipFile.getName(), WRONG_HARD + Util.getOsFromLetter(p.pkg.getTargetPlatform()));
                i.remove();
                continue;
            }
            if (product == null) {
                product = p.product;
            }
            if (pkg == null) {
                pkg = p.pkg;
            }
            if (pkg.releaseType == null) {
                pkg.releaseType = "BatchPatch";
            }
        }
        this.pkgName = pkgName;
        return;
    }

    /**
     * Repeats the prompt until the answer is an existing directory. A read error prints the
     * message and exits with status 1.
     */
    private void askForPatchDir() {
        BufferedReader kbd = new BufferedReader(new InputStreamReader(System.in));
        while (patchDir == null) {
            System.out.println("Please, enter a directory containing the patches to " +
                               "be installed.");
            try {
                               String answer = kbd.readLine();
                               if ((new File(answer)).isDirectory()) setPatchDir(answer);
                              } catch (IOException e) {
                                showError(e.getMessage());
                      System.exit(1);
            }
        }
    }

    /**
     * Uses matches(), so the whole name must end in lowercase "jar". For example, "a.jar" passes
     * while "a.JAR" fails, and "ajar" passes because no dot is required.
     */
    public class jarFilter implements FilenameFilter {
        final Pattern pat = Pattern.compile(".*jar$");
        public boolean accept (File dir, String file) {
            Matcher m = pat.matcher(file);
            return (m.matches());
        }
    }

    /**
     * The same rule as jarFilter, for names ending in lowercase "zip".
     */
    public class zipFilter implements FilenameFilter {
        final Pattern pat = Pattern.compile(".*zip$");
        public boolean accept (File dir, String file) {
            Matcher m = pat.matcher(file);
            return (m.matches());
        }
    }

    /**
     * File.list returns null when dir cannot be listed; listZips has already checked the same
     * directory.
     */
    private String[] listJars(String dir) {
        jarFilter j = new jarFilter();

        return (new File(dir)).list(j);
    }

    /**
     * Turns each listed jar into an initialized BatchInstaller. Missing files and jars without a
     * Perms entry are skipped; the latter are recorded as NO_LAW under their full path. When a
     * package was given, each jar's packages are matched against it by name or SKU ignoring case.
     * A jar with no match is recorded under NO_PKG.
     */
    private void initializePatches(String[] jList, String pkgName) {
        for (int i = 0; i < jList.length; i++) {
            File jarFile = new File(patchDir + File.separatorChar + jList[i]);

            if (!jarFile.exists()) {
                showError("Somethings wrong: " + jarFile.getPath() +
                                    " does not exist after extracting it.");
                continue;
            }

            if (!checkPerms(jarFile)) {
                badPatches.put(jarFile.getPath(), NO_LAW);
                continue;
            }

            BatchInstaller p = new BatchInstaller(null, fDebug, true, fInteractive);
            p.initialize(jarFile.getPath(), null);

            // Checking pkgName now gets us rid of some invalid patches earlier
            if (pkgName != null) {
                boolean isValidPatch = false;
                for (Iterator k = p.packages.iterator(); k.hasNext(); ) {
                    Installer.Package pkg = (Installer.Package) k.next();
                    if (pkg.getName().equalsIgnoreCase(pkgName) || pkg.getSku().equalsIgnoreCase(pkgName)) {
                        isValidPatch = true;
                    }
                }
                if (! isValidPatch) {
                    // Invalid patch; put into error list
                    badPatches.put(jarFile.getPath(), NO_PKG);
                }
            }

            patches.add(p);

            if (fDebug) showDetailAndLog("   Adding " + jarFile.getName() + " to list of patches.");
        }
    }

    /**
     * Lists the zip files and prints them. The heading appears only when there are two or more,
     * while a single zip is printed without it.
     */
    private String[] listZips() {
        zipFilter z = new zipFilter();
        String[] zList = (new File(patchDir)).list(z);
        if (zList == null) {
            showErrorAndExit("Cannot read the patch directory " + patchDir);
        }
        if (zList != null && ( zList.length > 1) ) {
            System.out.println("List of zip files:");
        }
        for (int i = 0; i < zList.length; i++) {
            System.out.println("  " + zList[i]);
        }
        return (zList);
    }

    /**
     * Collects candidate instances from every product of every patch. A fixed instance name is
     * taken as is. Otherwise each name in the product's instance map that the product reports as
     * valid is added once. One candidate is returned without prompting, none gives an empty
     * string, and several are sorted and offered as a choice.
     */
    private String promptForInstanceName() {
        // We need to know which instances we could run; then prompt for
        // which instance we want to update.
        List instanceList = new ArrayList();
        for (Iterator i = patches.iterator(); i.hasNext(); ) {
            BatchInstaller patch = (BatchInstaller) i.next();
            List products = patch.getProduct().getProductList();
            for (Iterator j = products.iterator(); j.hasNext();) {
                Installer.Product p = (Installer.Product) j.next();
                String instanceName = p.getFixedInstanceName();
                if (instanceName == null) {
                    // instanceName is based on the value of a Field.

                    Set instances = patch.product.getInstanceMap().keySet();
                    for (Iterator k = instances.iterator(); k.hasNext();) {
                        String name = (String) k.next();
                        if (!instanceList.contains(name)) {
                            if (patch.product.isValidInstance(name, true)) {
                                instanceList.add(name);
                            }
                        }
                    }
                } else {
                    // The instanceName comes from an Config option.
                    instanceList.add(instanceName);
                }
            }
        }

        if (instanceList.size() == 0) {
            // Had at least once patch, but none point to a valid instance.
            return ("");
        }
        if (instanceList.size() == 1) {
            return ((String) instanceList.iterator().next());
        }
        BufferedReader kbd = new BufferedReader(
                new InputStreamReader(System.in));
        Collections.sort(instanceList);
        String[] choices = new String[instanceList.size()];
        int c = 0;
        for (Iterator i = instanceList.iterator(); i.hasNext();) {
            choices[c] = (String) i.next();
            c++;
        }
        int choice = makeChoice(kbd, "Choose the instance to update:", 0, choices);
        return (choices[choice]);

    }

    /**
     * Each zip is extracted separately, so a failure in one is reported and the next is still
     * attempted.
     */
    private void promptToUnZip(String[] zList) {
        BufferedReader kbd = new BufferedReader( new InputStreamReader(System.in));
        int choice = makeChoice(kbd, "Do you want these zip files extracted?",
                    0, new String[] {"Yes", "No"});

        if (choice == 0) {
            for (int i = 0; i < zList.length; i++) {
                try {
                    unZip(zList[i]);
                } catch (Exception e) {
                    showError("Failure unzipping file: " + e.getLocalizedMessage());
                }
            }
        }
        return;
    }

    /**
     * Extracts only entries whose names end in "jar" into patchDir under the entry name. Entries
     * that would resolve outside patchDir are skipped, and existing files are not overwritten.
     * Each extracted jar is checked for a Perms entry and deleted if the check fails. Open or read
     * errors on the zip itself are rethrown to promptToUnZip.
     */
    private void unZip(String fileName) throws Exception {

        ZipFile zipFile;
        try {
            zipFile = new ZipFile(patchDir + File.separatorChar + fileName);
        } catch (ZipException z) {
            System.err.println("zip format bad for "  + fileName + ": " + z.getLocalizedMessage());
            throw z;
        } catch (IOException e) {
            System.err.println("ioexception opening "  + fileName + ": " + e.getLocalizedMessage());
            throw e;
        }

        if (fDebug) showDetailAndLog("Contents of " + fileName);
        for (Enumeration contents = zipFile.entries(); contents.hasMoreElements(); ) {
            ZipEntry z = (ZipEntry) contents.nextElement();

            String text = z.toString();
            if (fDebug) showDetailAndLog("  " + text);
            if (text.matches(".*jar$")) {
                // its a jar file, extract it
                if (fDebug) showDetailAndLog("    Extracting jar file: " + text);

                InputStream is;
                try {
                    is = zipFile.getInputStream(z);
                } catch (Exception e) {
                    showError("*   Unable to read " + text + " from " + fileName);
                    throw e;
                }

                File jarFile = new File(patchDir + File.separatorChar + text);
                // Entry names can hold relative segments such as "../x.jar", so the canonical path
                // is compared before anything is written.
                if (!isInsideDir(new File(patchDir), jarFile)) {
                    showError("*   " + text + " in " + fileName + " lies outside " + patchDir +
                              ": not extracting it.");
                    is.close();
                    continue;
                }
                if (jarFile.exists()) {
                    showDetail("    " + text + " already exists in " + patchDir +
                               ": not extracting " + text + " from " + fileName);
                    continue;
                }

                try {
                    Util.copyFile(is, jarFile);
                    is.close();
                } catch (IOException e) {
                    showError("*   Failed to extract " + text + " from " + fileName + ": " +
                              e.getLocalizedMessage());
                }


                // This lets us find out if the file is good or not
                if (checkPerms(jarFile)) {
                    showDetailAndLog("    " + jarFile.getName() + " successfully extracted from " + fileName);
                } else {
                    if (fDebug) showDetailAndLog("    Deleting " + jarFile);
                    if (jarFile.exists() && !jarFile.delete()) {
                        if (fDebug) showError("*   Unable to delete " + jarFile);
                    }
                }
            }
        } // end of for loop

        return;

    }

    /**
     * Adding a trailing separator to the base keeps sibling prefixes out. For example, base
     * "/p/dir" becomes "/p/dir/", so "/p/dir2/a.jar" is rejected while "/p/dir/a.jar" is accepted.
     */
    private boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * A jar counts as an installable package only when it opens as a zip and has a top-level
     * "Perms" entry. The file is closed on both outcomes, and a close failure is reported without
     * changing the result.
     */
    private boolean checkPerms(File jarFile) {

        ZipFile zipFile;
        try {
            zipFile = new ZipFile(jarFile);
        } catch (IOException e) {
            showError("Unable to open " + jarFile.getName());
            showError("  " + e.getLocalizedMessage());
            return (false);
        }

        ZipEntry perms = zipFile.getEntry("Perms");

        if (perms == null) {
            if (fDebug) {
                showDetailAndLog("    " + jarFile.getName() + " does not contain Perms file.");
                showDetailAndLog("    This is not a Lawson installable package.");
            }
            try {
                zipFile.close();
            } catch (IOException e) {
                showError("   Failed to close zip entry: " + jarFile.getName());
            }
            return (false);
        } else {
            if (fDebug) {
                showDetailAndLog("    " + jarFile.getName() + " contains Perms file.");
            }
        }
        try {
            zipFile.close();
        } catch (IOException e) {
            showError("   Failed to close zip entry: " + jarFile.getName());
        }

        return (true);
    }

    /**
     * Elements must be Installer instances; prints each patch's zip file name.
     */
    protected void printList(List list) {
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            Installer p = (Installer) i.next();
            System.out.println("  " + p.zipFile.getName());
        }
    }

    /**
     * Prints each key with its value, as stored in badPatches-style maps of jar to reason.
     */
    protected void printList(Map list) {
        Iterator i = list.keySet().iterator();
        while (i.hasNext()) {
            String jarFileName = (String) i.next();
            System.out.println("  " + jarFileName + " : " + list.get(jarFileName).toString());
        }

    }

}
