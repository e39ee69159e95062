/*
 * Drives installation of a packaged product from a jar: loadPerms parses the package's Perms entry
 * through PermsReader into Package, Component, BucketFile, Bucket and Product objects, and
 * initialize or setPackage picks the package and product to act on. setInstallOption maps the
 * chosen option to an InstallTypes value. Each Component derives its action from that value, and
 * getInstallSummary reports the planned changes and space needs while selecting the files to
 * deliver. runInstall then, as the type requires, stops the product, runs remove scripts, backs
 * files up into a zip, deletes and copies component files, runs install scripts and starts the
 * product again. The GlobalPerms registry and the product's Answers are the shared state: every
 * delivery, deletion and restore is recorded there, and the COMPONENT.* flags in Answers drive
 * later option choices.
 */
package com.lorrovia.install;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.interview.InterviewContext;
import com.lorrovia.delivery.interview.InterviewType;
import com.lorrovia.delivery.interview.InterviewVersionProfile;
import com.lorrovia.delivery.secure.PasswordGetter;
import com.lorrovia.delivery.secure.PasswordGetterConsole;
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
import com.lorrovia.install.scripting.ScriptUtil;
import com.lorrovia.install.scripting.UnimplementedInterpreterException;
import com.lorrovia.install.scripting.UnimplementedInterpreterFeatureException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.channels.FileLock;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.SAXException;

/**
 * The core installation.
 */
public class Installer implements InstallLogger, Comparable<Object> {

    /**
     * Prefix of the per-component answer keys; getRemoveScript builds COMPONENT.<sku>.DELETESCRIPT
     * from it, the key that setConfigured(true) writes.
     */
    private static final String COMPONENT_STATUS_VARIABLE = "COMPONENT";
    private static final String PRODUCT_CONFIGDIR_VARIABLE = "INSTALLER.CONFIGDIR";

    // Defines install types
    public enum InstallTypes {
        // Full types
        INSTALL_FULL, UPDATE_FULL, DELETE_FULL, RELOAD_FULL, RESTART_FULL, REVERT_FULL, CUSTOM,

        // Patch types
        UPDATE_PATCH, RELOAD_PATCH, REMOVE_PATCH, RESTART_PATCH, BATCH_PATCH
    };

    /**
     * File-like object.
     * Thin layer of isolation to allow us to read from either zip file or
     * directory
     */
    protected static class FileAccess {
        /**
         * Exactly one of path and zip is set, depending on the constructor used; openFile tries
         * the directory first and returns null only when neither is set, which copyFiles counts as
         * a missing file.
         */
        private String path = null;
        private ZipFile zip = null;

        /** Constructor */
        public FileAccess(final String path) {
            this.path = path;
        }

        /** Constructor */
        public FileAccess(final ZipFile zip) {
            this.zip = zip;
        }

        /**
         * A missing zip entry throws FileNotFoundException rather than returning null, so callers
         * handle both an exception and a null stream.
         */
        InputStream openFile(final String relativePath) throws IOException {
            if (path != null) { // working from local file system
                // The directory form joins with "/" and passes the result through Util.fixPath, so
                // the same package-relative path serves an unpacked package directory.
                return new FileInputStream(Util.fixPath(path + "/" + relativePath));
            } else if (zip != null) { // working from package
                final ZipEntry entry = zip.getEntry(relativePath);
                if (entry == null)
                    throw new FileNotFoundException(relativePath);
                return zip.getInputStream(entry);
            }
            return null;
        }
    }

    /**
     * Delivery areas keyed by bucket variable name, filled by PermsReader and shared by every
     * BucketFile. A TreeMap keeps the install summary and the load report in name order.
     */
    protected Map<String, Bucket> buckets = new TreeMap<String, Bucket>();
    /**
     * Optional answers file given on the command line. isWanted falls back to it for
     * COMPONENT.<sku>, getAnswers copies its BACKUPDIR, and getContext passes it into every
     * interview context. It is null when none was given or it failed to load.
     */
    protected Answers configFile = null;
    protected boolean fDebug = false;
    protected GlobalPerms globalPerms = null;
    /**
     * Open log stream; non-null only while logLock is held, and putLog prefers it over tmpLog.
     */
    protected PrintStream log = null;
    /**
     * In-memory log used before a log file is open; flushTmpLog copies its lines into the file
     * once one is open.
     */
    protected List<String> tmpLog = null;
    /**
     * Lock held on the open log file. Non-null means the log is open; a failed tryLock is read by
     * setInstanceName and runInstall as another installer working on the same instance.
     */
    private FileLock logLock = null;
    /**
     * Letter for the running operating system, matched against target-platform and hardware
     * strings by checkTargetPlatform and valid.
     */
    private char osLetter;
    /**
     * Every package described in the Perms entry, in parse order; initialize selects the first and
     * setPackage can choose another by name or SKU.
     */
    protected List<Package> packages = new ArrayList<Package>();
    protected Package pkg;
    protected Product product;
    /**
     * Option chosen by the user. While null, getInstallType and getInstallDescription return "",
     * isCustomInstall returns true and the summary leaves out its option header.
     */
    private Option selectedOption = null;
    /**
     * Temporary answers file for a product instance that does not exist yet; created lazily in
     * getAnswers and deleted when the instance name changes and in cleanup.
     */
    protected File tmpAnswerFile = null;
    /**
     * Per-instance scratch directory under java.io.tmpdir for files extracted from the package and
     * for iSeries save files; created by loadInstallFile, restoreSAVEfile or writeBackupLib and
     * removed in cleanup.
     */
    protected File tmpInstallDir = null;
    protected ZipFile zipFile = null;
    /**
     * Static, so the loader over the most recently initialized package jar is shared by all
     * Installer instances.
     */
    protected static URLClassLoader jarClassLoader = null;
    protected String pt = "";
    /**
     * Name of the iSeries temporary library, taken from a save-file entry name by setTmpLibName;
     * while null, q, i and m objects can be neither delivered nor restored.
     */
    protected String tmpLibName = null;
    /**
     * Trimmed instance name on iSeries, used as the product library by restoreQFile, setAddLib and
     * addLib.
     */
    protected String libName = null;
    /**
     * Null until an option is selected. Component.setup then offers only the Add actions, and
     * beginLoggingInstall needs it set.
     */
    protected InstallTypes installType = null;
    /**
     * Paths gathered by backupComponents per registry file type: plain files go into the zip,
     * while the q, i and m lists feed writeBackupLib on iSeries.
     */
    private List<String> tmpbackupFiles = new ArrayList<String>();
    private List<String> tmpbackupQFiles = new ArrayList<String>();
    private List<String> tmpbackupIFiles = new ArrayList<String>();
    private List<String> tmpbackupMFiles = new ArrayList<String>();
    /**
     * Interview profiles added by checkInterviewVersion; theList records which SKUs already have
     * one so each component is added once, and updateInterviewVersion walks its keys.
     */
    protected List<InterviewVersionProfile> interviewLists = new ArrayList<InterviewVersionProfile>();
    protected Map<String, String> theList = new HashMap<String, String>();
    /**
     * When set, checkTargetPlatform(String) accepts every platform, so PermsReader keeps
     * components and files meant for other systems.
     */
    protected boolean isListingMode = false;
    /**
     * Native-shell interpreter used to set permissions, secure paths and run scripts; initialize
     * replaces it once a package is loaded.
     */
    protected Interpreter interpreter = null;
    /**
     * Privilege the package requires. LOW changes the owner flag used when answers and registry
     * are saved and makes processRemovePatch set modes without owner or group.
     */
    protected String requiredPrivilege = "MEDIUM";
    protected List<String> diskSpaceSummary = new ArrayList<String>();
    protected long maxThreshold = 90L;
    protected static final long minDiskSpace = 104857600L;
    /**
     * Directory that secureConfigFiles moves install.log, install.cfg and GlobalPerms into;
     * cleanup deletes it only when hasBackupConfigFiles is true, no error occurred and the name is
     * non-empty.
     */
    protected String tmpCfgBackupDir = "";
    protected boolean hasBackupConfigFiles = false;
    private boolean hasError = false;
    protected String password;
    /**
     * Reads passkeys in the retry loop of getAnswers; the public constructor replaces this console
     * default with the caller's getter, which may be null.
     */
    private PasswordGetter passwordGetter = new PasswordGetterConsole();
    private boolean setupMode = false;

    /** Utility class for data delivery area */
    protected static class Bucket {
        private long bytes; // bytes moved into area.
        private int count; // number of files that have been moved in.
        /**
         * Evaluated directory of the area; null until setBucketPaths runs and again after
         * resetBucketPaths, so makePath, getToPath and the summary need bucket paths set first.
         */
        private String path;
        /**
         * Unevaluated path expression from the BUCKET declaration; addBucket uses the bucket name
         * itself when a FILE refers to an undeclared bucket.
         */
        private String value;
        private String variable;

        /** Constructor */
        Bucket(final String name, String value) {
            variable = name;
            this.value = value;
            path = null;
        }

        /**
         * Each call counts one file. getInstallSummary also calls it with a negative file length
         * for every removed file, which lowers bytes but still raises count.
         */
        void addData(final long bytes) { // accumulate amount of data delivered
            // to a bucket.
            this.bytes += bytes;
            count++;
        }

        void addData(final long bytes, final int count) { // accumulate amount
            // of data delivered
            // to a bucket.
            this.bytes += bytes;
            this.count += count;
        }

        // OS-dependent
        String makePath(final String pathFragment) {
            // Needs path set by setBucketPaths; for example path "/opt/app" and fragment "bin/run"
            // give "/opt/app/bin/run" after fixPath.
            return Util.fixPath(path + "/" + pathFragment);
        }

        // Accessors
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
            bytes = 0;
            count = 0;
        }

        /**
         * Setting a path restarts the counters, so every setBucketPaths call (from copyFiles,
         * getBuckets, getInstallSummary and the package checks) discards earlier totals.
         */
        public void setPath(String path) {
            bytes = 0;
            count = 0;
            this.path = path;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            // Debug form such as [DATA=APPDIR/data=>/opt/app/data]: variable, unevaluated value,
            // then evaluated path.
            return "[" + variable + "=" + value + "=>" + path + "]";
        }
    }

    /** Utility class to store information about a file being delivered */
    protected static class BucketFile {
        String backupPolicy;
        Bucket bucket;
        String deployPath;
        public long fileSize;
        /**
         * Hardware string collected from HARDWARE elements; endFILE keeps the file only when valid
         * accepts it for this OS.
         */
        String hard;
        /**
         * mode, mode2 and mode3 are the permissions for file security levels 1, 2 and 3; copyFiles
         * applies one chosen by the FILESECURITYLEVEL answer and registers all three.
         */
        String mode;
        String mode2;
        String mode3;
        String overwritePolicy;
        private String owner;
        private String group;

        String scName; // subcomp name
        private boolean selected = false;
        /**
         * Path of the file inside the package, built in startFILE from the stage bucket, an
         * optional relative directory and the file name.
         */
        String stagePath;
        /**
         * Single-letter kind: f plain file, d directory, and q, i and m for the iSeries object,
         * source file and member kinds that copyFiles handles with CL commands.
         */
        String type;
        String version;

        /**
         * Bucket and path of an optional symbolic link; linkPath starts relative to bucketLink and
         * copyFiles turns it absolute before registering it.
         */
        Bucket bucketLink;
        String linkPath;

        /**
         * Set by setOwner when the group is "*", telling copyFiles to change only the mode.
         */
        private boolean defaultOwnerGroup = false;

        /**
         * Unevaluated target, bucket variable plus deploy path, the same form loadInstall matches
         * against.
         */
        String showToPath() {
            return bucket.variable + "/" + deployPath;
        }

        /**
         * Evaluated target path; needs the bucket path set.
         */
        String getToPath() {
            return bucket.makePath(deployPath);
        }

        boolean isFile() {
            return type.equals("f");
        }

        boolean isDirectory() {
            return type.equals("d");
        }

        boolean isQFile() {
            return type.equals("q");
        }

        boolean isIFile() {
            return type.equals("i");
        }

        boolean isMFile() {
            return type.equals("m");
        }

        boolean isSelected() {
            return selected;
        }

        void setBytesCopied(final long bytes) { // accumulate amount of data
            // delivered to a bucket.
            bucket.addData(bytes);
        }

        /**
         * Selecting charges fileSize to the bucket at once, so bucket bytes and counts follow the
         * selected files. Deselecting refunds nothing, which is why the totals are reset through
         * setBucketPaths before selectFiles runs.
         */
        void setSelected(final boolean value) {
            selected = value;
            if (value) // keep track of how much space it will use.
                bucket.addData(fileSize);
        }

        /**
         * Splits "owner:group" at the first colon. Traces: "app:staff" on Unix gives app and
         * staff; "*" gives the current user and no group, so getGroup falls back to the default;
         * "*:*" and "app:*" set an empty group and defaultOwnerGroup. On Windows any owner or
         * group that is not symbolic is replaced by the configured defaults.
         */
        public void setOwner(final String scOwner) {
            if (scOwner.contains(":")) {
                owner = scOwner.substring(0, scOwner.indexOf(':'));
                group = scOwner.substring(scOwner.indexOf(':') + 1);
            } else
                owner = scOwner;

            if ("*".equals(scOwner) || "*:*".equals(scOwner)) {
                // Symbolic user: use the current user.
                owner = System.getProperty("user.name");
            } else if (OsUtil.isWin()) {
                owner = Constants.getOwnerName();
            }

            if ("*".equals(group) || "*:*".equals(scOwner)) {
                // Symbolic group: keep the default owner and group.
                group = "";
                defaultOwnerGroup = true;
            } else if (OsUtil.isWin()) {
                group = Constants.getGroupName();
            }
        }

        public String getOwner() {
            // A null or empty owner falls back to Constants.getOwnerName, so no empty owner is
            // reported; getGroup does the same with the group name.
            return owner == null || owner.equals("") ? Constants.getOwnerName() : owner;
        }

        public String getGroup() {
            return group == null || group.equals("") ? Constants.getGroupName() : group;
        }

        public boolean isDefaultOwnerGroup() {
            return defaultOwnerGroup;
        }
    }

    /** Utility class to store information about a subcomponent */
    protected class Component implements InstallComponent {
        /**
         * Current action: "Add", "Update", "Reload", "Revert", "Remove", "No Change" or "Omit".
         * setup derives it from installType, and setAction may change it.
         */
        private String action;
        /**
         * Choices offered for the action; null means setup has not run, and reset clears it to
         * force a fresh decision.
         */
        private String[] actions; // all actions allowed
        private ActionCommand checkCommand;
        private List<String> dependencies = new ArrayList<String>();
        private String description;
        /**
         * The same list object as PermsReader's cFiles, so it fills as each subcomponent ends
         * after the Component was built.
         */
        private List<BucketFile> files;
        private ActionCommand installCommand;
        private String interviewFile;
        private String name;
        /**
         * Registered paths of this component that the package no longer ships; filled by
         * selectFiles and consumed by deleteOldFiles, which therefore runs after selectFiles.
         */
        private Set<String> oldFiles;

        private ActionCommand removeCommand;
        private String required;
        private String sku;
        private String version;
        /**
         * Position in install order, stored in the registry; removal and backup walk components by
         * descending index.
         */
        private int index = 0;

        private String interviewVersion;

        private String targetPlatform;

        /**
         * Subcomponent name to target platform for the subcomponents kept on this OS.
         */
        private Map<String, String> subcomponentList = new HashMap<String, String>();

        private Component(final String name, final String sku,
                final String version, final String description,final String required, 
                final String interviewFile,
                final List<BucketFile> files, 
                final String interviewVersion, final String targetPlatform) {
            this.name = name;
            this.sku = sku;
            this.version = version;
            this.description = description;
            this.required = required;
            this.interviewFile = interviewFile;
            this.files = files;
            this.interviewVersion = interviewVersion;
            this.targetPlatform = targetPlatform;
        }

        public void addDependency(final String sku) {
            dependencies.add(sku);
        }

        public void setSubCompList(final Map<String, String> scLists) {
            subcomponentList = scLists;
        }

        public Map<String, String> getSubCompList() {
            return subcomponentList;
        }

        /**
         * Recursive method to create the parent directory for a file to be
         * delivered.
         * 
         * @throws InterpreterException
         */
        private void addParentDirectory(final File f, final Interpreter script, final GlobalPerms globalPerms,
                final String owner, final String group) throws IOException, InterpreterException {
            // Find parent for this file, nothing to do (so exit) if it exists.
            final File dir = f.getParentFile();
            // Creates missing ancestors top-down: the recursion runs before this directory is
            // made, and each new directory is registered under this component with the default
            // directory permissions so deletions can remove it later. Example: delivering /a/b/c/f
            // when only /a exists recurses to /a/b, whose parent exists, creates /a/b, then
            // returns and creates /a/b/c. A path without a parent throws IOException, which
            // copyFiles turns into CancelException.
            if (null == dir)
                throw new IOException("Parent directory " + f.toString() + " does not exist.");
            // An existing parent ends the recursion, so only new directories are registered and
            // given permissions.
            if (dir.exists())
                return;

            // recurse, then register and create this directory.
            putLog("Creating " + dir.getPath());
            addParentDirectory(dir, script, globalPerms, owner, group);
            globalPerms.putFile(dir.getPath(), name, // directory
                    // belongs to
                    // this
                    // component
                    sku, "d", owner + ":" + group, Constants.getDirectoryPerms1(), Constants.getDirectoryPerms2(),
                    Constants.getDirectoryPerms3(), null, null);
            // One mkdir is enough because the recursion has already created every ancestor.
            dir.mkdir();
            // Permissions are applied only off Windows and only when an interpreter was passed.
            if (!OsUtil.isWin()) {
                if (script != null) {
                    script.setPerms(dir.getPath(), Constants.getDirectoryPerms(), owner, group);
                }
            }
        }

        // Collect file paths for the current component for later use
        public void collectFilePaths(final List<String> filePaths) {
            // Collects evaluated target paths, so bucket paths must be set; getPatchesToRemove
            // uses them to find the newest install ID.
            for (final BucketFile file : files)
                filePaths.add(file.getToPath());
        }

        /**
         * Copy files using the supplied fileAccess to get the input files.
         * 
         * @throws InterpreterException
         */
        @SuppressWarnings("resource")
        public void copyFiles(final FileAccess fa, final Interpreter script, final GlobalPerms globalPerms,
                final int index) throws CancelException, InterpreterException {
            // Delivers every selected file: f and d entries through the file system, and i, m and
            // q entries as iSeries objects built from the temporary library. Per-file failures are
            // counted and the loop goes on, while directory and permission failures cancel at
            // once. Any counted failure throws after the loop, before putComponent, so a partly
            // delivered component is never registered.
            InputStream from; // source
            final int totalFiles = files.size();
            int processedFiles = 0;
            // FILESECURITYLEVEL selects the permission set: "1" uses mode, "2" uses mode2,
            // anything else, including the default "3", uses mode3.
            String selectedMode = product.getAnswer("FILESECURITYLEVEL");
            if (selectedMode == null)
                selectedMode = "3";
            String mode;
            String owner;
            String group;
            updateProgress(0); // put out initial progress indication.
            int fatalErrors = 0;
            for (final BucketFile file : files) {
                final String toPath = file.getToPath();
                // Progress is taken before the counter moves, so four files report 0, 25, 50 and
                // 75; an empty list never reaches this division.
                updateProgress(processedFiles * 100 / totalFiles);
                processedFiles++;
                // Skip files not selected by user
                if (!file.isSelected()) {
                    showDetailAndLog("Ignoring " + toPath);
                    continue;
                }
                final File toFile = new File(toPath);

                // link path is relative to its bucket
                if (file.linkPath != null) {
                    // Rewrites the stored link path into an absolute path under the link bucket
                    // before it is registered and linked.
                    file.linkPath = file.bucketLink.getPath() + File.separator + file.linkPath;
                }

                // Pick the permissions for the selected file security level
                mode = file.mode3;

                if (selectedMode.equals("1"))
                    mode = file.mode;
                else if (selectedMode.equals("2"))
                    mode = file.mode2;

                String myLibName, iFileName, mFileName, qFileName, extension;
                if (file.isFile() || file.isDirectory()) { // create files and
                    // directories
                    try {
                        addParentDirectory(toFile, script, globalPerms, file.getOwner(), file.getGroup());
                    } catch (final IOException e2) {
                        throw new CancelException(e2.getMessage());
                    }

                    if (file.isFile()) {
                        try {
                            from = fa.openFile(file.stagePath);
                            if (from == null) {
                                fatalErrors++;
                                showError("File missing from package " + file.stagePath);
                                continue; // next file
                            }
                        } catch (final IOException e) {
                            fatalErrors++;
                            showError("Failed during open of " + file.stagePath + ": " + e.getMessage());
                            continue; // next file
                        }
                        try {
                            // Marks the component CHANGED in the answers before copying, so an
                            // interrupted install leaves the flag set, previousInstallComplete
                            // returns false and runInstallScripts later reports it as UPDATED.
                            setChanged(true);
                            showDetail("Loading " + toPath);
                            putLog("Loading " + toPath + " " + file.version);
                            // Bytes actually copied are added to the bucket for the load report
                            // printed at the end of the outer copyFiles.
                            file.setBytesCopied(Util.copyFile(from, toFile));
                            from.close();
                            // create permissions with whatever we currently
                            // know about the file mode
                            globalPerms.putFile(toPath, name, sku, file.type, file.getOwner() + ":" + file.getGroup(),
                                    file.mode, file.mode2, file.mode3, file.version, file.linkPath);
                        } catch (final IOException e) {
                            fatalErrors++;
                            showError("Failed to load " + file.stagePath + " to " + toPath + " - " + e.getMessage());
                            // A failed copy removes the partial target.
                            toFile.delete();
                            if (from != null) {
                                try {
                                    from.close();
                                } catch (final IOException e1) {
                                }
                            }
                            continue; // next file
                        }
                    } else {
                        putLog("Creating " + toPath);
                        globalPerms.putFile(toPath, name, sku, file.type, file.getOwner() + ":" + file.getGroup(),
                                file.mode, file.mode2, file.mode3, file.version, file.linkPath);
                        toFile.mkdir(); // worry about permissions later.
                    }
                    if (script != null) {
                        owner = file.getOwner();
                        group = file.getGroup();
                        if (file.isDefaultOwnerGroup()) {
                            // default owner and group: set the mode only
                            owner = "";
                            group = "";
                            putLog("\tSet permissions to " + mode);
                        } else
                            putLog("\tSet permissions to " + mode + " and " + owner + ":" + group);
                        try {
                            // An IOException from setting permissions cancels the whole component
                            // instead of being counted.
                            script.setPerms(toPath, mode, owner, group);
                        } catch (final IOException e) {
                            throw new CancelException(e.getMessage());
                        }
                    }

                } else if (file.isIFile()) {
                    // Native kinds need the temporary library restored from the package save file;
                    // without its name the file counts as failed.
                    if (tmpLibName == null) {
                        fatalErrors++;
                        showError("Name of temporary library unknown");
                        continue; // next file
                    }

                    // Object names come from the target path:
                    // /QSYS.LIB/MYLIB.LIB/SRC.FILE/MBR1.MBR gives library MYLIB, source file SRC
                    // and member MBR1.
                    iFileName = getIFileName(toPath);
                    setChanged(true);
                    showDetail("Loading " + toPath);
                    putLog("Loading " + toPath + " " + file.version);

                    myLibName = getLibName(toPath);
                    // createIFile creates the library and the source file when missing, with the
                    // file's owner.
                    createIFile(iFileName, myLibName, file.getOwner());

                    if (iFileName != null)
                        showDetailAndLog("Created " + iFileName + ".FILE in " + myLibName + " library.");

                    globalPerms.putFile(toPath, name, sku, file.type, file.owner, file.mode, file.mode2,
                            file.mode3, file.version, file.linkPath);
                } else if (file.isMFile()) {
                    if (tmpLibName == null) {
                        fatalErrors++;
                        showError("Name of temporary library unknown");
                        continue; // next file
                    }
                    myLibName = getLibName(toPath);
                    iFileName = getIFileName(toPath);
                    mFileName = getMFileName(toPath);

                    setChanged(true);
                    showDetail("Loading " + toPath);
                    putLog("Loading " + toPath + " " + file.version);

                    // The source file must exist before its member can be replaced.
                    createIFile(iFileName, myLibName, file.getOwner());

                    // An existing member is removed first so CPYSRCF copies into a fresh one.
                    if (toFile.exists()) {
                        processISeriesCommand("RMVM FILE(" + myLibName + "/" + iFileName + ") MBR(" + mFileName + ")",
                                true);
                        showDetailAndLog(toFile + " deleted.");
                    }

                    if (tmpLibName != null) {
                        // Copies the member from the same-named source file in the temporary
                        // library into the target library.
                        processISeriesCommand(
                                "CPYSRCF FROMFILE(" + tmpLibName + "/" + iFileName + ") TOFILE(" + myLibName + "/"
                                        + iFileName + ") FROMMBR(" + mFileName + ")",
                                true);
                        globalPerms.putFile(toPath, name, sku, file.type, file.owner, file.mode, file.mode2, file.mode3,
                                file.version, file.linkPath);
                    } else {
                        fatalErrors++;
                        showError("Problem processing " + mFileName);
                    }
                } else if (file.isQFile()) {
                    if (tmpLibName == null) {
                        fatalErrors++;
                        showError("Name of temporary library unknown");
                        continue; // next file
                    }
                    myLibName = getLibName(toPath);
                    qFileName = getQFileName(toPath);
                    extension = getQFileExtension(toPath);

                    setChanged(true);
                    showDetail("Loading " + toPath);
                    putLog("Loading " + toPath + " " + file.version);

                    // On a patch a missing library is an error; showErrorAndExit only records it
                    // and returns, so createLibrary still runs.
                    if (!new File(getLawiasp() + "/QSYS.LIB/" + myLibName + ".LIB").exists()) { // library does
                        // not exist?
                        if (isPatchPackage()) { // If patching, library must
                            // exist already
                            showErrorAndExit("The library " + myLibName + " does not exist");
                        }
                    }
                    // createLibrary acts only when the library path does not exist.
                    createLibrary(myLibName);

                    // The old object is deleted so the staged one can be moved into its place.
                    if (toFile.exists()) {
                        if (toFile.delete())
                            showDetailAndLog(toFile + " deleted.");
                        else
                            showError("Unable to delete " + toFile);
                    }

                    // Staged object in the temporary library, named by object name and type
                    // extension, for example PGM1.PGM.
                    final File tmpFile = new File(
                            getLawiasp() + "/qsys.lib/" + tmpLibName + ".lib/" + qFileName + "." + extension);

                    if (tmpFile.exists()) {
                        // A false result from Util.moveFile is read as success, the same reading
                        // restoreQFile and restoreSAVEfile use.
                        if (!(Util.moveFile(tmpFile.toString(), toPath, false))) {
                            globalPerms.putFile(toPath, name, sku, file.type, file.owner, file.mode, file.mode2,
                                    file.mode3, file.version, file.linkPath);
                            // Ownership of a library object is changed with CHGOBJOWN rather than
                            // through the interpreter.
                            processISeriesCommand(
                                    "CHGOBJOWN OBJ(" + myLibName + "/" + qFileName + ") OBJTYPE(*" + extension
                                            + ") NEWOWN(" + file.getOwner() + ")",
                                    true);

                            if (file.getOwner().equals("qsecofr")) { // programs
                                // owned by
                                // qsecofr
                                // run under
                                // *OWNER
                                processISeriesCommand(
                                        "CHGPGM PGM(" + myLibName + "/" + qFileName + ") USRPRF(*OWNER)", true);
                            }
                        } else {
                            fatalErrors++;
                            showError("Problem moving " + qFileName + " to library " + libName);
                        }
                    } else {
                        fatalErrors++;
                        showError(qFileName + "." + extension + " does not exist in " + tmpLibName + " library.");
                    }
                }
                // A link is made only for an existing target, and a non-zero status from ln counts
                // as a failure.
                if (file.linkPath != null) { // symbolic link

                    if (toFile.exists()) {
                        final long r = makeSymbolicLink(toPath, file.linkPath);
                        if (r != 0)
                            fatalErrors++;
                    }
                }
            }

            if (fatalErrors > 0) // fatal error in file copy, exit.
                throw new CancelException("Fatal: Not all files were delivered");
            // Registers the component with its remove command, whose path is expanded now with
            // product.evalPath; with no remove command null is stored.
            if (removeCommand == null)
                globalPerms.putComponent(name, sku, description, version, null, index, pkg.getName(), pkg.getSku());
            else {
                final ActionCommand removeScript = new ActionCommand(
                        product.evalPath(removeCommand.getCommand()), removeCommand.getRunas(),
                        removeCommand.getInterpreterType(), removeCommand.getMinVer(),
                        ActionCommand.ActionType.REMOVE);
                globalPerms.putComponent(name, sku, description, version, removeScript, index, pkg.getName(),
                        pkg.getSku());
            }
        }

        /**
         * Delete files flagged as 'old' for this component
         */
        public void deleteOldFiles(final GlobalPerms globalPerms) {
            // Deletes oldFiles longest path first: "/a/b/f" (6 characters) sorts before "/a/b"
            // (4), so contents go before their directory. Non-empty directories are kept, and only
            // paths the registry assigns to this component (compared ignoring case) are touched.
            // Their registry entry is dropped even when the file is already gone; a failed delete
            // is counted and ends in CancelException after the loop.
            int fatalErrors = 0;
            // Copied into a list so it can be sorted; oldFiles must already be filled by
            // selectFiles.
            final List<String> files = new ArrayList<String>(oldFiles);
            // Sort old files in descending order so that the file is deleted before its parent directory
            Collections.sort(files, new Comparator<String>() {
                @Override
                public int compare(final String o1, final String o2) {
                    return o2.length() - o1.length();
                }
            });
            for (final String filePath : files) {
                final File f = new File(filePath);
                if (f.isDirectory() && f.list().length > 0)
                    continue; // skip this folder if not empty
                // Don't delete files/directories that belong to another component
                if (name.equalsIgnoreCase(globalPerms.getFileComponent(filePath))) {
                    putLog("Deleting " + filePath);
                    globalPerms.removeFile(filePath);

                    if (f.exists()) {
                        if (!f.delete()) {
                            fatalErrors++;
                            showError("Could not delete file " + filePath);
                        }
                    }
                }
            }

            if (fatalErrors > 0) // fatal error in file deletion, exit.
                throw new CancelException("Fatal: Not all files were deleted");

        }

        /**
         * True when the component ships any file. With a known instance, a component that is
         * neither configured nor wanted (an unset answer counts as wanted) reports none;
         * Package.hasDeliverables and the patch cases of setup use this.
         */
        public boolean hasDeliverables(final boolean instanceIsKnown) {
            boolean hasDeliverables = false;
            if (files.size() > 0)
                hasDeliverables = true;
            if (instanceIsKnown) {
                if (!isConfigured())
                    if (!isWanted(true))
                        hasDeliverables = false;
            }
            return hasDeliverables;
        }

        @Override
        public String getAction() {
            // setup runs first, so the first read fixes the action from installType.
            setup();
            return action;
        }

        @Override
        public String[] getActions() {
            return actions;
        }

        public ActionCommand getCheckCommand() {
            return checkCommand;
        }

        @Override
        public String getDescription() {
            return description;
        }

        public List<BucketFile> getFiles() {
            return files;
        }

        @Override
        public int getIndex() {
            return index;
        }

        public ActionCommand getInstallCommand() {
            return installCommand;
        }

        /**
         * Null for a missing or empty install command; otherwise the command path is expanded
         * through fixDeployPath and made absolute, keeping runas, interpreter and minimum version.
         */
        public ActionCommand getInstallScript() {
            if (installCommand == null)
                return null;
            if (installCommand.getCommand() == null)
                return null;
            if (installCommand.getCommand().equals(""))
                return null;

            final ActionCommand cmd = new ActionCommand(fixDeployPath(installCommand.getCommand()).getAbsolutePath(),
                    installCommand.getRunas(), installCommand.getInterpreterType(), installCommand.getMinVer(),
                    ActionCommand.ActionType.INSTALL);
            return cmd;
        }

        /**
         * A missing or empty interview file means no questions; otherwise it is extracted through
         * loadInstallFile, which may still return null.
         */
        public File getInterviewFile() {
            if (interviewFile == null || interviewFile.equals(""))
                return null;
            return loadInstallFile(interviewFile);
        }

        @Override
        public String getName() {
            return name;
        }

        public ActionCommand getRemoveCommand() {
            return removeCommand;
        }

        /**
         * Comes from the answers, not the package: setConfigured(true) stored the expanded remove
         * path, so this works for stub Components built from registry data for components no
         * longer shipped. A stored "" gives a command that runInstallerScript skips.
         */
        public ActionCommand getRemoveScript() {
            final String tag = COMPONENT_STATUS_VARIABLE + "." + sku + ".DELETESCRIPT";
            final String v = product.getAnswer(tag, null);
            if (v == null)
                return null;
            return new ActionCommand(v, ActionCommand.ActionType.REMOVE);
        }

        @Override
        public String getSku() {
            return sku;
        }

        public String getTargetPlatform() {
            return targetPlatform;
        }

        public String getVersion() {
            return version;
        }

        /**
         * An empty or missing version counts as 0; non-numeric text throws NumberFormatException.
         */
        public int getInterviewFileVersion() {
            return interviewVersion != null && !interviewVersion.equals("") ? Integer.parseInt(interviewVersion) : 0;
        }

        public boolean hasChanged() {
            // Set to TRUE by copyFiles and cleared by runInstallScripts after the install script
            // succeeds, so TRUE means files were delivered but activation has not finished.
            final String tag = COMPONENT_STATUS_VARIABLE + "." + sku.toUpperCase() + ".CHANGED";
            final String value = product.getAnswer(tag, "FALSE");
            return (value.equalsIgnoreCase("TRUE"));
        }

        /**
         * These four actions deliver files; the outer copyFiles skips components for which this is
         * false.
         */
        public boolean isAddRequested() {
            final String a = getAction();
            return a.equals("Add") || a.equals("Update") || a.equals("Reload") || a.equals("Revert");
        }

		public boolean isConfigured() {
			String tag;

			// Set by runInstallScripts after the install script has run; a missing answer reads as
			// FALSE.
			tag = "COMPONENT." + this.sku.toUpperCase() + ".CONFIGURED";
			String value = product.getAnswer(tag, "FALSE");
			return value.equalsIgnoreCase("TRUE");
		}

		public boolean isRemoveRequested() {
			return getAction().equals("Remove");
		}

		public boolean isRevertRequested() {
			return getAction().equals("Revert");
		}

		/**
		 * Both no-op actions; the summary shows them as "Start" except for batch patches.
		 */
		public boolean isNoOpRequested() {
			return (getAction().equals("No Change") || getAction().equals("Omit"));
		}

		@Override
		public boolean isRequired() {
			return "yes".equalsIgnoreCase(required);
		}

		/**
		 * Looks up COMPONENT.<sku> in the product answers, then in the command-line config file,
		 * and returns dflt only when neither has it; any value other than TRUE (ignoring case)
		 * means not wanted.
		 */
		public boolean isWanted(boolean dflt) {
			String v = product.getAnswer("COMPONENT." + sku);
			if (v == null && configFile != null)
				v = configFile.getAnswer("COMPONENT." + sku);
			if (v == null)
				return dflt;
			else
				return v.equalsIgnoreCase("TRUE");
		}

		/**
		 * Extracts this component's plain files whose unevaluated target "<bucket>/<deployPath>"
		 * starts with relativePath into dir. Example: bucket SCRIPTS with deploy path bin/setup.sh
		 * gives SCRIPTS/bin/setup.sh, which matches "SCRIPTS/bin" and is written to
		 * dir/SCRIPTS/bin/setup.sh. Copy errors are swallowed, leaving the file absent for
		 * loadInstallFile to notice.
		 */
		public void loadInstall(FileAccess fa, String dir, String relativePath) {
			for (BucketFile file : files) {
				String deployPath = file.bucket.variable + "/" + file.deployPath;
				if (deployPath.startsWith(relativePath) && file.isFile()) {
					File toFile = new File(Util.fixPath(dir + "/" + deployPath));
					File parent = toFile.getParentFile();
					if (! parent.exists())
						parent.mkdirs();

					InputStream from = null;
					try {
						from = fa.openFile(file.stagePath);
						Util.copyFile(from, toFile);
						from.close();
						// Each extracted file goes through FileUtil.securePath with the shared
						// interpreter after its stream is closed.
						FileUtil.securePath(toFile, false, interpreter);
					}
					catch (IOException ex) {
						if (from != null)
							try { from.close(); } catch (IOException ignore) {}
					}
				}
			}

		}
		

		/**
		 * Creates symbolic link
		 * @param toPath file to link to
		 * @param linkPath location of symlink file
		 * @return result of the ln command, or 0 if it was not run
		 */

		public long makeSymbolicLink(String toPath, String linkPath){
			// Creates the link with ln -fs through a native shell, which replaces an existing link
			// at linkPath. Returns the command status, or 0 on Windows or when an exception is
			// thrown; exceptions are only printed to standard output, so copyFiles counts just a
			// non-zero status.
			List<String> log = new ArrayList<String>();
			long ret = 0;
			try{
				if(!OsUtil.isWin()){
					File sysLink = new File(linkPath);
					// Only one missing directory level is created for the link location.
					File lnkDir= new File(sysLink.getParent());
					if (!lnkDir.exists()) {
						lnkDir.mkdir();
					}
					showDetailAndLog("Creating symbolic link: " + linkPath + " -> " + toPath);
					Interpreter interpreter = NewInterpreter.create(InterpreterType.NATIVESHELL);
						// On iSeries under the Classic VM the flag passed to Util.convertISeries
						// is true, otherwise false.
						if (OsUtil.isISeries() && System.getProperty("java.vm.name").matches("Classic VM"))
							ret = interpreter.runCommand(Arrays.asList(new String[] {"ln","-fs",toPath,linkPath}),null,null,log, Util.convertISeries(true));
						else		
							ret = interpreter.runCommand(Arrays.asList(new String[] {"ln","-fs",toPath,linkPath}),null,null,log, Util.convertISeries(false));
				}else{
					System.out.println("Unable to create a shortcut on windows.");
				}
			}catch(Exception err){
				System.out.println("Failed setting symbolic link: " + linkPath + " -> " + toPath);
			}
			// The collected ln output reaches the install log only when the command fails.
			if (ret != 0){
				showDetailAndLog("Error: problem creating symbolic link");
				putLog(log);

			}

			return ret;
		}

		public void removeConfig() {
			Answers answers = product.getAnswers();
			removeConfig(answers);
		}

		/**
		 * Removes COMPONENT.<SKU> and every COMPONENT.<SKU>.* key; the arguments are regular
		 * expressions, so the dots are escaped.
		 */
		public void removeConfig(Answers answers) {
			answers.removeAnswers("COMPONENT\\." + sku.toUpperCase());
			answers.removeAnswers("COMPONENT\\." + sku.toUpperCase() + "\\..*");
		}

		public void reset() {
			// Clearing actions makes setup recompute action and choices for the current
			// installType.
			actions = null;
			setup();
		}

		/**
		 * True when every non-directory file already stands at the packaged version in the
		 * registry. With c = compareVersions(registered, packaged): a missing entry fails, c == 0
		 * passes, c > 0 passes only for OVERWRITE_NEVER files, and c < 0 fails. packageIsCurrent
		 * relies on this.
		 */
		public boolean hasCurrentInstalledDeliverables(GlobalPerms globalPerms) {
			for (BucketFile file : files) {
				GlobalPerms.FileInfo existingFile = globalPerms.getFile(file.getToPath());

				if (! file.type.equals("d")) {
					if (((existingFile == null) || (TextUtil.compareVersions(existingFile.getFileVersion(), file.version) != 0)) &&
						((existingFile == null) || (TextUtil.compareVersions(existingFile.getFileVersion(), file.version) <= 0 || (! file.overwritePolicy.equals("OVERWRITE_NEVER"))))) {
							return false;
						}
				}
			}
			return true;

		}

		/**
		 * Checks every non-directory file the registry knows whose policy is not OVERWRITE_NEVER;
		 * each with a negative compareVersions(registered, packaged) is logged as superseded, and
		 * one is enough for true.
		 */
		public boolean wasSuperseded(GlobalPerms globalPerms) {
			boolean superSeedFound = false;
			for (BucketFile file : files) {
				GlobalPerms.FileInfo existingFile = globalPerms.getFile(file.getToPath());

				if ( ! file.isDirectory() && existingFile != null && ! file.overwritePolicy.equals("OVERWRITE_NEVER")) {
					int cmp = TextUtil.compareVersions(existingFile.getFileVersion(), file.version);

					if (cmp < 0) {
						putLog("Warning: " + getPackageNameAndVersion() + " " + file.getToPath() + " : version " + file.version + " is Superseded by the existing version: " + existingFile.getFileVersion());
						superSeedFound = true;
					}
				}
			}
			return superSeedFound;
		}

		/**
		 * Decides which files copyFiles will deliver and returns the registered files the package
		 * no longer ships. For full packages oldFiles starts as all registered files of the
		 * component and each packaged path is taken out; patches never delete old files. Missing
		 * targets are always selected, existing directories never.
		 */
		public Set<String> selectFiles(GlobalPerms globalPerms) {
			oldFiles = new HashSet<String>();
			if (! isPatchPackage()) {
				oldFiles.addAll(globalPerms.getFilesForComponent(getName()));
			}

			for (BucketFile file : files) {
				file.setSelected(false);
				File toFile = new File(file.getToPath());
				oldFiles.remove(toFile.getPath());
				if (file.isFile() || file.isQFile() || file.isIFile() || file.isMFile()) {
					// For an existing file, OVERWRITE_ALWAYS selects, OVERWRITE_NEVER skips and
					// Revert (as set by setup) selects. Otherwise, with c =
					// compareVersions(packaged, registered): Reload with c >= 0 selects,
					// OVERWRITE_SAME_AND_OLDER skips when c > 0, OVERWRITE_STRICTLY_OLDER skips
					// when c >= 0, and the rest select. Example: a STRICTLY_OLDER file with c = 0
					// is skipped under Update but delivered under Reload.
					if (toFile.exists()) {
						String policy = file.overwritePolicy;
						if (policy.equals("OVERWRITE_ALWAYS")){
							file.setSelected(true);
						}
						else if (policy.equals("OVERWRITE_NEVER")) {
							// do nothing
						}
						else if (getAction() == ("Revert")) {
							file.setSelected(true);
						}
						else {
							GlobalPerms.FileInfo fileInfo = globalPerms.getFile(toFile.getPath());
							if (fileInfo != null) {
								int cmp = TextUtil.compareVersions(file.version, fileInfo.getFileVersion());
								if (cmp >= 0 && getAction() == ("Reload")) {
									file.setSelected(true);
								}
								else if ((cmp > 0 && policy.equals("OVERWRITE_SAME_AND_OLDER")) ||
										(cmp >= 0 && policy.equals("OVERWRITE_STRICTLY_OLDER"))) {
									// do nothing
								}
								else {
									file.setSelected(true);
								}
							}
							else {
								// A file on disk that the registry does not know is overwritten.
								file.setSelected(true);
							}
						}
					}
					else {
						file.setSelected(true);
					}
				}
				else if (! toFile.exists())
					file.setSelected(true);
			}
			return oldFiles;
		}

		@Override
		public void setAction(String action) {
			this.action = action;
		}

		@Override
		public void setAction(int index) {
			this.action = getActions()[index];
		}

		public void setChanged(boolean value) {
			// Writes COMPONENT.<sku>.CHANGED without saving; callers save the answers.
			Answers answers = product.getAnswers();
			String tag = "COMPONENT." + sku + ".CHANGED";
			answers.putPlainValue(tag, value ? "TRUE" : "FALSE");
		}

		public void setCheckCommand(String command, String runas, String interpreterName, String interpreterVersion) {
			checkCommand = new ActionCommand(command, runas, interpreterName, interpreterVersion, ActionCommand.ActionType.CHECK);
		}

		/**
		 * Stores the package's interview version and saves the answers at once; a save failure is
		 * only reported.
		 */
		public void setInterviewVersion() {
			Answers answers = product.getAnswers();
			String tag = "COMPONENT." + sku.toUpperCase() + ".INTERVIEWVERSION";
			answers.putPlainValue(tag, String.valueOf(getInterviewFileVersion()));

			try {
				answers.save();
			}
			catch (IOException ex) {
				showError(ex.getMessage());
			}
		}

		/**
		 * Records CONFIGURED and the component version. When marking configured it also stores the
		 * expanded remove command path as DELETESCRIPT, or "" with no remove command, for
		 * getRemoveScript to read once the package is gone.
		 */
		public void setConfigured(boolean value) {
			Answers answers = product.getAnswers();
			String tag = "COMPONENT." + sku + ".CONFIGURED";
			answers.putPlainValue(tag, value ? "TRUE" : "FALSE");
			answers.putPlainValue("COMPONENT." + sku + ".VERSION", getVersion());
			if (value) {
				tag = "COMPONENT." + sku + ".DELETESCRIPT";
				if (removeCommand != null) {
					File path = fixDeployPath(removeCommand.getCommand());
					if (path != null)
						answers.putPlainValue(tag, path.toString());
					else
						answers.putPlainValue(tag, "");
				}
				else
					answers.putPlainValue(tag, "");
			}
		}

		@Override
		public void setIndex(int index) {
			this.index = index;
		}

		public void setInstallCommand(String installCommand, String runas, String interpreterName, String interpreterVersion) {
			this.installCommand = new ActionCommand(installCommand, runas, interpreterName, interpreterVersion, ActionCommand.ActionType.INSTALL);
		}

		public void setRemoveCommand(String removeCommand, String runas, String interpreterName, String interpreterVersion) {
			this.removeCommand = new ActionCommand(removeCommand, runas, interpreterName, interpreterVersion, ActionCommand.ActionType.REMOVE);
		}

		/**
		 * Computes action and choices once per reset. Without an installType the component is
		 * added. The full types add, remove, update, reload or revert components that are
		 * configured, wanted (unset counts as wanted) or required, and leave the rest unchanged or
		 * omitted. Patch types touch only configured components with deliverables, and restarts
		 * change nothing. Only CUSTOM and the no-type case pick a specific choice list.
		 */
		private void setup() {
			if (actions != null) {
				return;
			}

			if (installType == null) {
				setAction("Add");
				if (isRequired())
					actions = requiredAddActions;
				else
					actions = addActions;
				return;
			}

			switch(installType) {
			case INSTALL_FULL:
				// isWanted(true) treats a component with no COMPONENT answer as wanted, so a fresh
				// install adds everything unless an answer says FALSE.
				if (isConfigured() || isWanted(true) || isRequired())
					setAction("Add");
				else
					setAction("Omit");
				break;
			case DELETE_FULL:
				if (! isConfigured() && (! isWanted(true) && ! isRequired()))
					setAction("No Change");
				else
					setAction("Remove");
				break;
			case UPDATE_PATCH:
			case BATCH_PATCH:
				if (isConfigured() && hasDeliverables(true))
					setAction("Update");
				else
					setAction("No Change");
				break;
			case RELOAD_PATCH:
				if (isConfigured() && hasDeliverables(true))
					setAction("Reload");
				else
					setAction("No Change");
				break;
			case UPDATE_FULL:
				if (! isConfigured() && (! isWanted(true) && ! isRequired()))
					setAction("No Change");
				else
					setAction("Update");
				break;
			case RELOAD_FULL:
				if (! isConfigured() && (! isWanted(true) && ! isRequired()))
					setAction("No Change");
				else
					setAction("Reload");
				break;
			case REVERT_FULL:
				if (! isConfigured() && (! isWanted(true) && ! isRequired()))
					setAction("No Change");
				else
					setAction("Revert");
				break;
			case CUSTOM:
				// Installed version comes from the registry entry for this name; with c =
				// compareVersions(installed, packaged), a configured component gets Reload when c
				// == 0, Revert when c < 0 and Update otherwise, each with required or optional
				// choices.
				String version = null;
				if (globalPerms != null) {
					GlobalPerms.Info info = globalPerms.getComponentInfo(name);
					if (info != null)
						version = info.getVersion();
				}

				if (isConfigured()) {
					if(TextUtil.compareVersions(version, this.version) == 0) {
						setAction("Reload");
						if (isRequired())
							actions = requiredReloadActions;
						else
							actions = reloadActions;
					}
					else if (TextUtil.compareVersions(version, this.version) < 0) {
						setAction("Revert");
						if (isRequired())
							actions = requiredRevertActions;
						else
							actions = revertActions;
					}
					else {
						setAction("Update");
						if (isRequired())
							actions = requiredUpdateActions;
						else
							actions = updateActions;
					}
				}
				else {
					// Unconfigured components are added when wanted or required and omitted
					// otherwise.
					if (isWanted(true) || isRequired()) {
						setAction("Add");
						if (isRequired())
							actions = requiredAddActions;
						else
							actions = addActions;
					}
					else {
						setAction("Omit");
						actions = omitActions;
					}
				}
				break;
			case RESTART_FULL:
			case RESTART_PATCH:
				setAction("No Change");
				break;
			}
			// Types that chose no list fall back to requiredAddActions, keeping getActions
			// non-null.
			if (actions == null)
				actions = requiredAddActions;
		}

		public void setWanted(boolean value) {
			// Writes COMPONENT.<sku>, the key isWanted reads first.
			String tag = "COMPONENT." + sku;
			product.getAnswers().putPlainValue(tag, value ? "TRUE" : "FALSE");
		}
    }

	/**
	 * Install option declared by the package; its type string decides the InstallTypes value in
	 * setInstallOption. The equals overloads take InstallOption or String and do not override
	 * Object.equals, so list searches such as indexOf in getSelectedOptionIndex match options by
	 * identity.
	 */
	protected static class Option implements InstallOption {

		/**
		 * Type strings as written in the package description; comparisons are case-sensitive.
		 */
		final static String CUSTOM = "CUSTOM";

		final static String DELETE = "DELETE";

		final static String INSTALL = "INSTALL";

		final static String UPDATE = "UPDATE";

		final static String REMOVE = "REMOVE";

		final static String RELOAD = "RELOAD";

		final static String RESTART = "RESTART";

		final static String REVERT = "REVERT";

		final static String NONE = "NONE";

		/**
		 * SKUs of components tied to this option, checked by hasDependency.
		 */
		private List<String> dependencies = new ArrayList<String>();

		private String description;

		private String name;

		private String type;

		public Option(String name, String description, String type) {
			this.name = name;
			this.description = description;
			this.type = type;
		}

		public void addDependency(String sku) {
			dependencies.add(sku);
		}

		@Override
		public boolean equals(InstallOption option) {
			return equals(option.getType());
		}

		@Override
		public boolean equals(String type) {
			return this.type.equals(type);
		}

		public List<String> getDependencies() {
			return dependencies;
		}

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getType() {
			return type;
		}

		@Override
		public boolean isCustom() {
			return equals(CUSTOM);
		}

		@Override
		public boolean isDelete() {
			return equals(DELETE);
		}

		@Override
		public boolean isInstall() {
			return equals(INSTALL);
		}

		public boolean isNone() {
			return equals(NONE);
		}

		@Override
		public boolean isReload() {
			return equals(RELOAD);
		}

		@Override
		public boolean isRemove() {
			return equals(REMOVE);
		}

		@Override
		public boolean isRestart() {
			return equals(RESTART);
		}

		@Override
		public boolean isRevert() {
			return equals(REVERT);
		}

		@Override
		public boolean isUpdate() {
			return equals(UPDATE);
		}

		@Override
		public boolean hasDependency(InstallComponent component) {
			return dependencies.contains(component.getSku());
		}

	}

	/**
	 * One INSTALLPACKAGE from the Perms entry: identity, release type, scripts, options and the
	 * components kept for this platform.
	 */
	public static class Package {

		private List<Component> components = new ArrayList<Component>();

		private ActionCommand checkCommand;

		private String dependencies;

		private String description;

		private ActionCommand finishCommand;

		/**
		 * Slash-separated instance names, one per level of the product chain, applied by
		 * getProduct.
		 */
		private String instanceName;

		/**
		 * From the productBasePkg attribute, which startINSTALLPACKAGE defaults to YES.
		 */
		private boolean isProductBase;

		private String jarName;

		private String name;

		private List<Option> options = new ArrayList<Option>();

		private Product product;

		/**
		 * "PATCH" in any case makes this a patch package for isPatchPackage.
		 */
		protected String releaseType;

		private ActionCommand setupCommand;

		private String sku;

		private ActionCommand stopCommand;

		private String targetPlatform;

		private String version;
		
		/**
		 * Shown in place of version when present.
		 */
		private String marketingVersion;

		/**
		 * PT list, logged for patch packages when non-empty.
		 */
		private String pt;

		private String frameTitle;
		
		private String requiredPrivilege;

		Package(String name, String marketingName, String sku, String version, String marketingVersion, String instanceName, String dependencies, String releaseType, String pt, boolean isProductBase, String targetPlatform, String jarName, String frameTitle, String requiredPrivilege) {
			this.name = name;
			this.sku = sku;
			this.version = version;
			this.marketingVersion = marketingVersion;
			this.instanceName = instanceName;
			this.dependencies = dependencies;
			this.releaseType = releaseType;
			this.isProductBase = isProductBase;
			this.description = marketingName;
			this.pt = pt;
			this.targetPlatform = targetPlatform;
			this.jarName = jarName;
			this.frameTitle = frameTitle;
			this.requiredPrivilege = requiredPrivilege;
		}

		void addComponent(Component component) {
			components.add(component);
		}

		void addOption(Option option) {
			options.add(option);
		}

		public ActionCommand getCheckCommand() {
			return checkCommand;
		}

		public List<Component> getComponents() {
			return components;
		}

		public String getDependencies() {
			return dependencies;
		}

		public String getDescription() {
			return description;
		}

		public ActionCommand getFinishCommand() {
			return finishCommand;
		}

		public String getJarName() {
			return jarName;
		}

		public String getName() {
			return name;
		}

		public List<Option> getOptions() {
			return options;
		}

		public Product getProduct() {
			List<Product> productList = product.getProductList();

			for (Product p : productList) {
				p.setFixedInstanceName(null);
			}

			if (instanceName != null) {
				String[] instanceNames = instanceName.split("/");
				for (int i = 0; i < instanceNames.length; i++) {
					if ((! instanceNames[i].equals("*")) && (! instanceNames[i].equals(""))) {
						Product p = productList.get(i);
						p.setFixedInstanceName(instanceNames[i]);
					}
				}
			}
			return product;
		}

		public String getReleaseType() {
			return releaseType;
		}

		public ActionCommand getSetupCommand() {
			return setupCommand;
		}

		public String getSku() {
			return sku;
		}

		public ActionCommand getStopCommand() {
			return stopCommand;
		}

		public String getTargetPlatform() {
			return(targetPlatform);
		}

		public String getVersion() {
			return version;
		}
		
		public String getMarketingVersion(){
			return marketingVersion;
		}
		
		public String getPT() {
			return pt;
		}

		/**
		 * True when any component has deliverables.
		 */
		public boolean hasDeliverables(boolean instanceIsKnown) {

			for (Component c : getComponents()) {
				if (c.hasDeliverables(instanceIsKnown))
					return true;
			}
			return false;
		}

		public boolean isProductBase() {
			return(isProductBase);
		}

		void setCheckCommand(String checkCommand, String runas, String interpreterName, String interpreterVersion) {
			this.checkCommand = new ActionCommand(checkCommand, runas, interpreterName, interpreterVersion, ActionCommand.ActionType.CHECK);
		}

		void setFinishCommand(String finishCommand, String runas, String interpreterName, String interpreterVersion) {
			this.finishCommand = new ActionCommand(finishCommand, runas, interpreterName, interpreterVersion, ActionCommand.ActionType.FINISH);
		}

		void setProduct(Product product) {
			this.product = product;
		}

		void setSetupCommand(String setupCommand, String runas, String interpreterName, String interpreterVersion) {
			// Stored with action type FINISH; getSetupScript rebuilds it as SETUP before it runs.
			this.setupCommand = new ActionCommand(setupCommand, runas, interpreterName, interpreterVersion, ActionCommand.ActionType.FINISH);
		}

		void setStopCommand(String stopCommand, String runas, String interpreterName, String interpreterVersion) {
			this.stopCommand = new ActionCommand(stopCommand, runas, interpreterName, interpreterVersion, ActionCommand.ActionType.STOP);
		}

		public String getFrameTitle(){
			return frameTitle;
		}

		public String getRequiredPrivilege() {
			return requiredPrivilege;
		}
	}

	/**
	 * Class to collect the package description into local datastructures
	 */
	private class PermsReader extends InstallPermsReader {
		/**
		 * Files of the current component, the same list object passed to its Component;
		 * endSUBCOMPONENT appends to it. startCOMPONENT creates this list, scList and component,
		 * and endCOMPONENT clears them, so the callbacks for subcomponents and files rely on
		 * arriving inside a component.
		 */
		private List<BucketFile> cFiles = null;
		private Component component;
		/**
		 * FILE being read; finished by endFILE.
		 */
		private BucketFile file = null;
		/**
		 * Per-subcomponent lists by type, recreated in startSUBCOMPONENT; endSUBCOMPONENT copies
		 * them into cFiles in the order f and d, then q, i and m.
		 */
		private List<BucketFile> files = null;
		private List<BucketFile> qfiles = null;
		private List<BucketFile> ifiles = null;
		private List<BucketFile> mfiles = null;
		/**
		 * Hardware letters for the element being read; scHard keeps the subcomponent's value while
		 * a FILE is open and endFILE restores it.
		 */
		private String hard;
		private Option option;
		private String productName;
		/**
		 * Declared products keyed by lower-cased name, so lookups ignore case.
		 */
		private Map<String,Product> products;
		/**
		 * The sc* fields hold the current subcomponent's defaults, used by startFILE for any
		 * attribute a FILE leaves null.
		 */
		private String scBackupPolicy;
		private String scHard;
		private String scMode;
		private String scMode2;
		private String scMode3;
		private String scName;
		private String scOverwritePolicy;
		private String scOwner;
		private String scType;
		private String targetPlatform;
		/**
		 * Subcomponent name to target platform for the current component.
		 */
		private Map<String, String> scList;
		
		PermsReader() {
			products = new HashMap<String,Product>();
			// The built-in Environment product is always present, so packages without a product
			// name resolve to it.
			Product p = new Product("Environment","[A-Za-z0-9-_]+","[A-Z0-9-_]+","LAENVNAME","LAWDIR/system","builtin",null,null,"builtin",null,null,null);
			products.put("environment",p);
		}
		
		/**
		 * Buckets a FILE refers to without a declaration get the bucket name as their value;
		 * evalPath then resolves them as a %name% variable.
		 */
		protected Bucket addBucket(String bucketName) {
			Bucket bucket = buckets.get(bucketName);
			if (bucket == null) {
				bucket = new Bucket(bucketName,bucketName);
				buckets.put(bucketName,bucket);
			}
			return bucket;
		}

		protected void endCOMPONENT() {
			// A component for another platform is dropped together with its files.
			if (checkTargetPlatform(component.targetPlatform)) {
				component.setSubCompList(scList);
				pkg.addComponent(component);
			}
			scList = null;
			component = null;
		}

		/**
		 * Files kept for this platform and hardware go into the list for their type; hard then
		 * returns to the subcomponent's value saved by startFILE.
		 */
		protected void endFILE() {
			if (!checkTargetPlatform(targetPlatform))
				return;

			file.hard = hard;

			if (valid(hard)) {
				if (file.isMFile()) {
					mfiles.add(file);
				}
				else if (file.isQFile()) {
					qfiles.add(file);
				}
				else if (file.isIFile()) {
					ifiles.add(file);
				} else {
					files.add(file);
				}
			}
			hard = scHard;
		}

		protected void endINSTALLOPTION() {
			pkg.addOption(option);
			option = null;
		}

		protected void endINSTALLPACKAGE() {
			// Resolves the product named by the package, building its parent chain, and attaches
			// it.
			Product product = getProduct(productName);
			pkg.setProduct(product);
		}

		protected void endSUBCOMPONENT() {
			// A skipped subcomponent resets targetPlatform and adds nothing.
			if (!checkTargetPlatform(targetPlatform)) {
				targetPlatform = "";
				return;
			}

			// Files are filtered by their own hardware again and appended in type order, then the
			// subcomponent is recorded with its platform.
			if (valid(hard)) {
				for(BucketFile f: files)
					if (valid(f.hard))
						cFiles.add(f);
				for(BucketFile f: qfiles)
					if (valid(f.hard))
						cFiles.add(f);
				for(BucketFile f: ifiles)
					if (valid(f.hard))
						cFiles.add(f);
				for(BucketFile f: mfiles)
					if (valid(f.hard))
						cFiles.add(f);

				scList.put(scName, targetPlatform);
			}
		}
		
		/**
		 * Looks up the whole lower-cased name, then resolves the part before the last '/'
		 * recursively as parent. Example: "Environment/App" finds the product stored as
		 * "environment/app", then "Environment" finds the built-in one and becomes its parent. An
		 * undeclared name yields a new Product with default instance variable and installer
		 * directory, a fresh object on every call.
		 */
		private Product getProduct(String name) {
			Product product = products.get(name.toLowerCase());
			if (product == null) {
				product = new Product(name,null,"INSTANCENAME","INSTANCENAME","TMP",null,null,null,null,null,null,null);
			}
			int pos = name.lastIndexOf('/');
			if (pos >= 0) product.setParent(getProduct(name.substring(0,pos)));
			return product;
		}
		
		/**
		 * Returns value unless it is null, then the subcomponent default.
		 */
		private String set(String value, String dfl) {
			if (value != null) return value;
			return dfl;
		}
		
		protected void startACTION(String type,String command,String runas,String interpreterName,String interpreterVersion) {
			// INSTALL and REMOVE belong to the current component; CHECK goes to the component when
			// one is open and to the package otherwise; STOP, SETUP and FINISH are package
			// scripts. Other types are ignored.
			if (type.equals("INSTALL"))
				 component.setInstallCommand(command,runas,interpreterName,interpreterVersion);
			else if (type.equals("REMOVE"))
				 component.setRemoveCommand(command,runas,interpreterName,interpreterVersion);
			else if (type.equals("CHECK")) {
				if (component == null)
					 pkg.setCheckCommand(command,runas,interpreterName,interpreterVersion);
				else
					 component.setCheckCommand(command,runas,interpreterName,interpreterVersion);
			}
			else if (type.equals("STOP"))
				 pkg.setStopCommand(command,runas,interpreterName,interpreterVersion);
			else if (type.equals("SETUP"))
				pkg.setSetupCommand(command,runas,interpreterName,interpreterVersion);
			else if (type.equals("FINISH"))
				pkg.setFinishCommand(command,runas,interpreterName,interpreterVersion);
		}

		protected void startBUCKET(String name, String value) {
			// The first declaration wins; an entry already made by addBucket or an earlier BUCKET
			// is kept.
			Bucket bucket = buckets.get(name);
			if (bucket == null) {
				buckets.put(name, new Bucket(name,value));
			}
		}

		protected void startCOMPONENT(
				String componentName, String componentSKU, String componentDesc, String componentVersion, 
				String required, String interviewFile, String interviewVersion, String targetPlatform ) {
			// cFiles is handed to the new Component by reference, so files added later appear
			// there.
			cFiles = new ArrayList<BucketFile>();
			scList = new HashMap<String,String>();
			component = new Component(componentName,componentSKU, componentVersion, componentDesc, required, interviewFile, cFiles, interviewVersion,targetPlatform);
		}

		protected void startDEPENDENCY(String sku) {
			// A dependency is recorded on whichever of option and component is open, possibly
			// both.
			if (option!=null)
				option.addDependency(sku);
			if (component!=null)
				component.addDependency(sku);
		}
		
		/**
		 * Builds a BucketFile from the FILE attributes. Stage and deploy relative paths fall back
		 * to the default one, and "" or "." mean none. Example: stage bucket "stage", default path
		 * "bin", file "run.sh" give stagePath "stage/bin/run.sh" and deployPath "bin/run.sh"; with
		 * "." instead, deployPath is just "run.sh".
		 */
		protected void startFILE(String fileName,
				String role,
        		String bucketSource, String bucketBuild, String bucketStage, String bucketDeploy,
        		String relativePathDefault, String relativePathBuildOnly, 
        		String relativePathStageOnly, String relativePathDeployOnly,
        		String type, String overwritePolicy, String backupPolicy, 
        		String cleanupPolicy, 
        		String owner, 
       			String mode, String mode2, String mode3,
       			String ntMode, String ntMode2, String ntMode3, 
       			String fileVersion,String fileSize,
				String bucketLink, String relativePathLink, String linkName) {
			file = new BucketFile();
			
			if (relativePathStageOnly == null) relativePathStageOnly = relativePathDefault;
			if (relativePathStageOnly != null && (relativePathStageOnly.equals("") || relativePathStageOnly.equals("."))) 
				relativePathStageOnly = null;
			if (relativePathStageOnly != null)
				file.stagePath = (bucketStage + '/' + relativePathStageOnly + '/' + fileName);
			else
				file.stagePath = (bucketStage + '/' + fileName);
			
			if (relativePathDeployOnly == null) relativePathDeployOnly = relativePathDefault;
			if (relativePathDeployOnly != null && (relativePathDeployOnly.equals("") || relativePathDeployOnly.equals(".")))
				relativePathDeployOnly = null;
			if (relativePathDeployOnly != null)
				file.deployPath = (relativePathDeployOnly + '/' + fileName);
			else
				file.deployPath = fileName;
			
			// Unix attributes are used off Windows and NT attributes on Windows, each falling back
			// to the subcomponent's mode of the same level.
			if (!OsUtil.isWin()) {
				file.mode = set(mode,scMode);
				file.mode2 = set(mode2,scMode2);
				file.mode3 = set(mode3,scMode3);
			} else {
				file.mode = set(ntMode,scMode);
				file.mode2 = set(ntMode2,scMode2);
				file.mode3 = set(ntMode3,scMode3);
			}
			file.setOwner(set(owner,scOwner));
			file.type = set(type,scType);
			file.overwritePolicy = set(overwritePolicy,scOverwritePolicy);
			file.backupPolicy = set(backupPolicy,scBackupPolicy);
			file.bucket = addBucket(bucketDeploy);
            file.scName = scName;
			file.version = fileVersion;
			// fileSize must be numeric; Long.parseLong throws on anything else, including null.
			file.fileSize = Long.parseLong(fileSize);
			if (linkName != null) {
				file.bucketLink = addBucket(bucketLink);
				// A link path of "." or none puts the link directly in the link bucket; otherwise
				// it is relativePathLink and linkName joined with the platform separator.
				if (relativePathLink != null && !relativePathLink.equals("."))
					file.linkPath = relativePathLink + File.separator + linkName;
				else 
					file.linkPath = linkName;
			} else {
				file.linkPath = null;
			}
			// Saves the subcomponent's hardware string and starts an empty one for this file's
			// HARDWARE children.
			scHard = hard;
			hard = "";
		}
		
		protected void startHARDWARE(String hard, String os) {
			// Letters accumulate, so HARDWARE elements "A" and "W" give "AW", which valid tests
			// letter by letter.
			this.hard += hard;
		}

		protected void startINSTALLOPTION(String allowed, String name, String description, String type) {
			option = new Option(name, description, type);
		}

		protected void startINSTALLPACKAGE(String installPkgName, String installPkgVersion, String installPkgMarketingName, 
        		String installPkgMarketingVersion, 
        		String installPkgSKU, String productName, String productBasePkg,
        		String instanceName, String vendor, String internal, String releaseType,
        		String status, String dependencies, String installPkgSize,
				String pt, String targetPlatform, String jarName, String frameTitle, String requiredPrivilege) {
			// Blank values default to product Environment, base package YES and privilege MEDIUM.
			if (productName == null || productName.equals("")) productName = "Environment";
			this.productName = productName;
			if (productBasePkg == null || productBasePkg.equals("")) productBasePkg = "YES";
			if (requiredPrivilege == null || requiredPrivilege.trim().length() == 0) {
				requiredPrivilege = "MEDIUM";
			}
			// The package description receives the marketing name.
			pkg = new Package(installPkgName, installPkgMarketingName, installPkgSKU, 
					installPkgVersion, installPkgMarketingVersion,instanceName,
					dependencies, releaseType, pt, productBasePkg.equals("YES"), targetPlatform,
					jarName, frameTitle, requiredPrivilege);
			packages.add(pkg);
		}

		protected void startPRODUCT(String name, String instanceNamePattern,
				String instanceNamePatternISeries, String instanceNameVariable,
				String instanceInstallerDirectory, String instanceListCommand,
				String instanceListInterpreterName, String instanceListInterpreterVersion,
				String instanceEnvCommand,
				String instanceEnvInterpreterName, String instanceEnvInterpreterVersion,
				String instanceDefaultName) {
			Product p = new Product(name,instanceNamePattern,instanceNamePatternISeries,instanceNameVariable,instanceInstallerDirectory,instanceListCommand,instanceListInterpreterName,instanceListInterpreterVersion,instanceEnvCommand,instanceEnvInterpreterName, instanceEnvInterpreterVersion,instanceDefaultName);
			// Stored under the lower-cased name for getProduct.
			products.put(name.toLowerCase(), p);
		}
		
		protected void startSUBCOMPONENT(
				String subComponentName, String subComponentVersion, 
				String subComponentType,
        		String role, 
        		String bucketSource, String bucketBuild, String bucketStage, String bucketDeploy, 
        		String type, String overwritePolicy, String backupPolicy, 
        		String cleanupPolicy,
        		String owner, 
       			String mode, String mode2, String mode3,
       			String ntMode, String ntMode2, String ntMode3, 
       			String fileVersion, String subComponentSize,
       			String targetPlatform) {
			// Name and platform are kept even when the subcomponent is skipped, so endFILE and
			// endSUBCOMPONENT reach the same platform decision.
			scName = subComponentName;
			this.targetPlatform = targetPlatform;
			if (!checkTargetPlatform(targetPlatform))
				return;
			if (!OsUtil.isWin()) {
				scMode = mode;
				scMode2 = mode2;
				scMode3 = mode3;
			} else {
				scMode = ntMode;
				scMode2 = ntMode2;
				scMode3 = ntMode3;
			}
			scOwner = owner;
			scType = type;
			scOverwritePolicy = overwritePolicy;
			scBackupPolicy = backupPolicy;
			hard = "";
			
			files = new ArrayList<BucketFile>();
			qfiles = new ArrayList<BucketFile>();
			ifiles = new ArrayList<BucketFile>();
			mfiles = new ArrayList<BucketFile>();
		}
	}

	/**
	 * Product definition
	 */
	public class Product {
		/**
		 * Loaded lazily by getAnswers and cached; reloadAnswers and setInstanceName clear it.
		 */
		private Answers answers = null;
		/**
		 * Process environment built lazily by makeEnv; resetEnv and resetInstanceMap clear it.
		 */
		private Map<String,String> environment = null;
		/**
		 * Instance name forced by the package for this level, set by Package.getProduct; the
		 * summary omits the instance name when it is set.
		 */
		private String fixedInstanceName;
		private ActionCommand instanceEnvCommand;
		private String instanceInstallerDirectory;
		private ActionCommand instanceListCommand;
		/**
		 * Instance name to its environment, filled once by Config.getProductInstancesMap.
		 */
		private Map<String,Map<String, String>> instanceMap;
		private String instanceName;
		private String instanceNamePattern;
		private String instanceNamePatternISeries;
		private String instanceNameVariable;
		private String instanceDefaultName;
		private String name;
		/**
		 * Next level up; getProductList, getParentEnv, resetEnv and resetInstanceMap follow this
		 * chain.
		 */
		private Product parent;
		
		public Product(String name, String instanceNamePattern, String instanceNamePatternISeries,	String instanceNameVariable,String instanceInstallerDirectory,
				String instanceListCommand,String instanceListInterpreter,String instanceListInterpreterVersion,String instanceEnvCommand,String instanceEnvInterpreter, String instanceEnvInterpreterVersion, String instanceDefaultName){
			this.name = name;
			// An empty pattern is stored as null, and a null pattern accepts any instance name.
			if ("".equals(instanceNamePattern)) {
				this.instanceNamePattern = null;
			} else {
				this.instanceNamePattern = instanceNamePattern;
			}
			if ("".equals(instanceNamePatternISeries)) {
				this.instanceNamePatternISeries = null;
			} else {
				this.instanceNamePatternISeries = instanceNamePatternISeries;
			}
			this.instanceNameVariable = instanceNameVariable;
			this.instanceInstallerDirectory = instanceInstallerDirectory;
			
			// List and environment commands exist only when given non-empty.
			if (instanceListCommand != null && instanceListCommand.length() > 0) {
				this.instanceListCommand = new ActionCommand(instanceListCommand,null,instanceListInterpreter,instanceListInterpreterVersion, ActionCommand.ActionType.LIST_INSTANCE) ;
			}
			
			if (instanceEnvCommand!=null && instanceEnvCommand.length()>0) {
				this.instanceEnvCommand = new ActionCommand(instanceEnvCommand,null,instanceEnvInterpreter,instanceEnvInterpreterVersion, ActionCommand.ActionType.LIST_ENV) ;
			}
			
			this.instanceDefaultName = instanceDefaultName;
		}
		/**
		 * Expands a path with the product's own context and bucket substitution; null or empty
		 * gives null.
		 */
		public String evalPath(String path) {
			if (path == null || path.equals("")) return null;
			return evalPath(path, getContext(), true);
		}
		/**
		 * Replaces a leading bucket variable repeatedly until it meets a bucket with an evaluated
		 * path or a name that is no bucket, then turns a leading name into %NAME% and evaluates it
		 * as a directory. Example: "DATA/logs" with DATA's path "/opt/d" gives "/opt/d/logs"; if
		 * DATA has no path and value "ROOT/data", the next round sees ROOT, and if that is no
		 * bucket the result is "%ROOT%/data/logs" evaluated.
		 */
		String evalPath(String path, InterviewContext context, boolean useBuckets) {
			if (path == null || path.equals("")) return null;
			if (useBuckets)
				for( ; ; ) {
					// Only a path starting with a letter can begin with a variable name.
					if (!Character.isLetter(path.charAt(0))) break;
					int pos = path.indexOf("/");
					String var = path;
					if (pos > 0) var = path.substring(0,pos);

					if (!buckets.containsKey(var)) break;
					Bucket b = buckets.get(var);
					if (b.path != null) {
						if (pos < 0)
							path = b.path;
						else
							path = b.path + path.substring(pos);
						// A resolved bucket path ends the walk and is evaluated with the product
						// context, not the context passed in.
						return getContext().evaluate(path,new InterviewType("file"),null);
					}
	
					// A bucket whose value is its own name, as addBucket creates, would loop
					// forever, so the walk stops and the name is treated as a variable.
					if (var.equals(b.value)) break;
					
					if (pos < 0)
						path = b.value;
					else
						path = b.value + path.substring(pos);
				}

			if (Character.isLetter(path.charAt(0))) {
				int pos = path.indexOf("/");
				if (pos < 0)
					path = "%" + path + '%';
				else
					path = "%" + path.substring(0,pos) + '%' + path.substring(pos);
			}
			path = context.evaluate(path,new InterviewType("directory"),null);
			return path;
		}
		/**
		 * Loads answers and environment, then copies the first segment of the installer directory,
		 * such as APPDIR from "APPDIR/sys", into the environment from the answers or from that
		 * bucket's evaluated path.
		 */
		public void fixEnv() {
			getAnswers();
			getProcessEnvironment();
			if (instanceInstallerDirectory == null || instanceInstallerDirectory.equals("")) return;
			
			int pos = instanceInstallerDirectory.indexOf('/');
			if (pos > 0)
				setEnv(environment,this.answers,instanceInstallerDirectory.substring(0,pos));
			else
				setEnv(environment,this.answers,instanceInstallerDirectory);
		}
		public String getAnswer(String name) {
			return answers.getAnswer(name);
		}
		public String getAnswer(String name, String defaultAnswer) {
			return answers.getAnswer(name,defaultAnswer);
		}
		protected File getAnswerFile() {
			// Uses the outer current product's system directory, whichever Product this is called
			// on.
			return new File(Installer.this.product.getSysDir(),"install.cfg");
		}
		protected String getAnswerFileName() {
			return getAnswerFile().getAbsolutePath();
		}
		/**
		 * Finds the answer file of any named instance without touching the current answers, using
		 * a throw-away context. Returns null when the directory does not exist or expansion throws
		 * NullPointerException. It clears every bucket path, so setBucketPaths must run again
		 * before delivery.
		 */
		protected String getAnswerFileName(String instanceName) {
			String cfgDir = instanceInstallerDirectory;
			if (cfgDir == null || cfgDir.equals(""))
				cfgDir = "LASYSDIR";
			try {
				Answers answers = new Answers(password);
				resetBucketPaths();
				cfgDir = evalPath(cfgDir, new InterviewContext(answers,makeEnv(instanceName,answers),null),true);
				File cfgFile = new File(cfgDir);
				if (!cfgFile.isDirectory()) return null;
				return new File(cfgFile,"install.cfg").getAbsolutePath();
			} catch (NullPointerException ignore) {
				return null;
			}
		}

		/**
		 * Returns the cached answers or loads them. An existing instance needs its install.cfg and
		 * may ask for the passkey; a new leaf product gets a temporary file; a parent level
		 * without an instance gets empty in-memory answers. In each case the instance-name
		 * variable is then set, and a BACKUPDIR from the command-line config replaces the stored
		 * one.
		 */
		public Answers getAnswers() {
			
			if (answers != null) {
				return answers;
			}

			if (instanceNameExists(instanceName)) {

				String answerFile = getAnswerFileName(instanceName);

				if (answerFile == null || !new File(answerFile).exists()) {
					// showErrorAndExit only records the error, so loading is still attempted.
					showErrorAndExit(product.getName() + instanceName + " does not exist - config file required");
				}

				if (fDebug) {
					showDetail("Load answers from " + answerFile);
				}
				
				try {

					// Must update answers file owner for LOW privileged install
					// install.skip-root-check is used to skip this

					boolean assignToOwner = (System.getProperty("install.skip-root-check") == null) &&
							requiredPrivilege.equalsIgnoreCase("LOW") &&
							interpreter.isPrivileged(requiredPrivilege);

	    			// Owner assignment applies when the root check is not skipped, the package
	    			// needs only LOW privilege and the interpreter reports the installer
	    			// privileged at that level.
	    			answers = new Answers(answerFile, assignToOwner, password);

    				answers.load();

					int retry = 0;

					// Retries until the passkey opens the file. A passkey from the environment
					// gets no retry: with none set the loop stops, and a wrong one fails.
					// Otherwise the getter is asked again until retry exceeds its permitted count;
					// with 3 permitted, the fourth failure is reported. The breaks matter because
					// showErrorAndExit returns.
					do {

						if (answers.isCorrectPassword()) {

							break;
						}

						retry++;

						if (passwordGetter != null) {

							if (passwordGetter.getRetrievalMode() == PasswordGetter.PasswordRetrievalMode.ENVIRONMENT) {

								if (password == null) {

									break;

								} else {

									showErrorAndExit("Incorrect passkey for instance '" + product.getInstanceName() + "' retrieved from environment variable " + "INFOR_CONFIG_PASSWORD");
									break;

								}

							}

							if (retry > passwordGetter.getPermittedRetries()) {

								showErrorAndExit(TextUtil.capWords("passkey") + " for instance '" + product.getInstanceName() + "' has been requested too many (" + Integer.toString(retry) + ") times");
								break;

							}

							if (password == null) {

								password = passwordGetter.read();
							} else {

								password = passwordGetter.read(null, "Incorrect passkey for instance '" + product.getInstanceName()  + "' please try again ");
								
							}

						}

					    // retry answer load
		    			answers = new Answers(answerFile, assignToOwner, password);

	    				// Reload with the new passkey; a null passkey ends the loop after this
	    				// attempt.
	    				answers.load();

					} while (password != null);


				} catch (IOException e) {
					showErrorAndExit(e.getMessage());
				} catch (InterpreterException e) {
					// ignore 
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}

			} else {
				
				// Only the current leaf product gets a file-backed temporary answer set; parents
				// of a new instance use in-memory answers.
				if (this == product) {

					try {
						// make temp file for new product
						if (tmpAnswerFile == null) {
				        	tmpAnswerFile = File.createTempFile("tmp", null, null);
						} 
						
	    				// The owner flag here is the reverse of the LOW privilege setting.
	    				answers =  new Answers(tmpAnswerFile.getAbsolutePath(), !requiredPrivilege.equalsIgnoreCase("LOW") , password);

	    				answers.load();

	    			} catch (IOException e) {
	    				showErrorAndExit(e.getMessage());
	    			}
				} else {

					answers = new Answers(password);
				}
			}
			
			// Ensure the instance name variable is set
			answers.putPlainValue(instanceNameVariable, instanceName);
			
			// Take BACKUPDIR from the config file if it is set there
			if (configFile != null && configFile.getAnswer("BACKUPDIR") != null) {

				answers.putPlainValue("BACKUPDIR", configFile.getAnswer("BACKUPDIR"));

			}
			return answers;
		}


		/** 
		 * Get target file directory for backup files
		 * @return Path to backup dir
		 */
		protected String getBackupDirectory() {
			// BACKUPDIR is expanded as a bucket or %BACKUPDIR% variable; an empty result falls
			// back to <system directory>/backup.
			String backupDir = Util.getAbsolutePath(evalPath("BACKUPDIR", new InterviewContext(getAnswers(), getProcessEnvironment(), null), true));
			
			if (backupDir.equals("")) {
				backupDir = new File(getSysDir(), "backup").getAbsolutePath();
			}

			return backupDir;
		}

		/** 
		 * Get the backup zip file for an install id and sku
		 * @return Absolute path of the backup zip file
		 */
		protected String getBackupFileName(String installId, String sku) {
	
			// Layout <backup dir>/install-<installId>/<sku>.zip, for example <backup
			// dir>/install-42/APP.zip for install 42 of SKU APP.
			return new File(new File(getBackupDirectory(), "install-" + installId), sku + ".zip").getAbsolutePath();
		}

			
		protected String getBackupType() {
			
			// BACKUPTYPE is trimmed and upper-cased; anything but ALL, PATCHES or NONE is taken as
			// ALL.
			String	backupType = getAnswer("BACKUPTYPE", "ALL").trim().toUpperCase();
			
			if (!( 	backupType.equals("ALL") 	|| 
					backupType.equals("PATCHES") 	||
					backupType.equals("NONE")))
			{
				//reset backup type when non valid type was set
				backupType = "ALL";
			}
		
			return backupType;
		}

		public InterviewContext getContext() {
			
			// A fresh context per call, combining answers, process environment and the
			// command-line config file.
			return new InterviewContext(getAnswers(), getProcessEnvironment(), configFile);
		}
		
		public Map<String, String> getProcessEnvironment() {
			if (environment == null) {
				// Built once from the instance name and the answers field as it stands; makeEnv
				// accepts null answers.
				environment = makeEnv(instanceName, answers);
			}
			return environment;
		}
		
		public String getFixedInstanceName() {

			return fixedInstanceName;
		}

		/** 
		 * Returns filename for the global perms file per product
		 * @return GlobalPerms file
		 */
		protected File getGlobalPermsFile() {

			return new File(getSysDir(), "GlobalPerms");
		}

        /**
         * @return Returns the instanceMap.
         */
        public Map<String, Map<String, String>> getInstanceMap() {

            // Filled once and cached until resetEnv or resetInstanceMap. For a "component" list
            // command the installer-directory bucket's value, minus its %instance variable%
            // reference and expanded, tells Config where instances live: "ROOT/%INSTANCENAME%"
            // becomes "ROOT/" before expansion. Errors are recorded and leave the map as far as it
            // was filled.
            if (instanceMap == null) {
            	instanceMap = new HashMap<String, Map<String, String>>();
                try {
                    String instLocationDir = null;
                    if (instanceListCommand != null) {
                        if (instanceListCommand.getCommand().equalsIgnoreCase("component")) {
                            Bucket instLocation = getBuckets().get(instanceInstallerDirectory);
                            if ((instLocation != null ) && (instLocation.getPath() != null )) {
                                instLocationDir = instLocation.getValue().replaceAll("%" + instanceNameVariable + "%", ""); 
                                instLocationDir = evalPath(instLocationDir);
                            }
                        }
                    }
                	Config.getProductInstancesMap(getName(), instanceMap, instanceListCommand, zipFile, getParentEnv(), instanceName, instLocationDir);
				} catch (UnimplementedInterpreterException e) {
	    			showErrorAndExit(e.getMessage());
				} catch (IOException e) {
	    			showErrorAndExit(e.getMessage());
				} catch (InterruptedException e) {
	    			showErrorAndExit(e.getMessage());
				}
            }
            return instanceMap;
        }

        public String getInstanceName() {
		
			return instanceName;
		}
		
        public String getDefaultInstanceName() {
            // Returns "" when there is no valid default name, and the default itself when it is
            // unused.
            if (instanceDefaultName == null || instanceDefaultName.length() < 1 || !(isValidInstanceName(instanceDefaultName))) {
            	return "";
            }
            if (!(instanceNameExists(instanceDefaultName))) {
                return instanceDefaultName;
            }

            // For a taken default, suffixes are tried: numbers 2 to 99, then letters B to Z and b
            // to z, each with the listed separators. The first form that passes the name pattern
            // is checked against existing instances. Example: "test" exists and "-" is allowed, so
            // "test-2" is tried, then "test-3" if that exists too.
            String newInstanceDate = instanceDefaultName;

            // name taken - append a suffix in one of these formats to generate a unique name
            final String[][] format = {
            		{"-", ""},
            		{"[", "]"},
            		{"(", ")"},
            		{" ", ""},
            		{"_", ""},
            		{".", ""},
            		{"~", ""},
            		{"#", ""},
            		{"", ""}
        		};
            // try numbers first up to 99
            for (int count = 2; count <= 99 && (instanceNameExists(newInstanceDate) || !isValidInstanceName(newInstanceDate)); count++) {
            	// The inner loop stops at the first form passing the pattern; the outer condition
            	// then checks whether that candidate is free.
            	for (int index = 0; index < format.length; index++) {
            		newInstanceDate = instanceDefaultName + format[index][0] + String.valueOf(count) + (format[index].length > 1 ? format[index][1] : "");
            		if (isValidInstanceName(newInstanceDate)) {
            			break;
            		}
            	}
            }
            if (!isValidInstanceName(newInstanceDate) || instanceNameExists(newInstanceDate)) {
                // try letters 'B' to 'Z' and 'b' to 'z' now
                for (int count = 66; count <= 'Z' && (instanceNameExists(newInstanceDate) || !isValidInstanceName(newInstanceDate)); count++) {
                	for (int index = 0; index < format.length; index++) {
                		newInstanceDate = instanceDefaultName + format[index][0] + (char)count + (format[index].length > 1 ? format[index][1] : "");
                		if (isValidInstanceName(newInstanceDate)) {
                			break;
                		}
                		newInstanceDate = instanceDefaultName + format[index][0] + (char)(count + 'a' - 'A') + (format[index].length > 1 ? format[index][1] : "");
                		if (isValidInstanceName(newInstanceDate)) {
                			break;
                    	}
                	}
                }
            }
            // If every candidate is taken or invalid, no default is offered.
            if (!isValidInstanceName(newInstanceDate) || instanceNameExists(newInstanceDate)) {
            	return "";
            }
            return newInstanceDate;
        }

		/** 
		 * Return an installer log file in the product system directory
		 * @return Product Logfilename
		 */
		public String getLogFileName() {
			
			return new File(getSysDir(), "install.log").getAbsolutePath();
		}
		
		public String getName() {

			// Last segment after '/', so "Environment/App" gives "App"; a slash at position 0 is
			// kept.
			int pos = name.lastIndexOf('/');

			if (pos > 0) {
				return name.substring(pos+1);
			} else {
				return name;
			}
		}

		public String getNameAndInstance() {
			
			return getName() + " " + getInstanceName();
		}
		
		public Product getParent() {

			return parent;
		}
		
		/**
		 * The top level uses the installer's own environment; lower levels take the parent's entry
		 * from its instance map, or an empty map when that instance is unknown.
		 */
		private Map<String, String> getParentEnv() {
			if (parent == null) {
				return Util.getEnv();
			}
			
			if (parent.environment == null && parent.instanceName != null) {
				parent.environment = parent.getInstanceMap().get(parent.instanceName);
				parent.getParent();
				if (parent.environment == null) {
					return new HashMap<String, String>();
				}
			}

			return parent.environment;
		}
		
		/**
		 * Root first, this product last: for App under Environment, [Environment, App].
		 */
		public List<Product> getProductList() {

			List<Product> l;
			
			if (parent != null) {
				l = parent.getProductList();
			} else {
				l = new ArrayList<Product>();
			}

			l.add(this);

			return l;
		}

		/** 
		 * Return the evaluated system directory, LASYSDIR by default
		 * @return Product system directory name
		 */
		public String getSysDir() {

			// The installer directory expression defaults to a fixed system-directory variable and
			// is expanded and made absolute.
			String sysDir = instanceInstallerDirectory;

			if (sysDir == null || sysDir.equals("")) {
				sysDir = "LASYSDIR";
			}
			
			sysDir = Util.getAbsolutePath(evalPath(sysDir, new InterviewContext(getAnswers(), getProcessEnvironment(), null), true));
			
			return sysDir;
		}

		public boolean instanceExists() {

			return instanceNameExists(instanceName);
		}

		/**
		 * Null names never exist; the check loads the instance map on first use.
		 */
		public boolean instanceNameExists(String instanceName) {
			
			return (instanceName != null) && getInstanceMap().containsKey(instanceName);
		}
		
		//Handle case variants of an existing instance name
		//Is the instance name passed in (instanceName) a case variant of an existing instance name?
		//Yes - returns the case variant existing instance name
		//No  - returns instanceName unchanged
		protected String fixInstanceName(String instanceName, boolean fInteractive){
		
		   if (instanceName != null) {
               Set<String> instances = getInstanceMap().keySet();
               for (String name : instances) {
                   if (name.equalsIgnoreCase(instanceName) && !name.equals(instanceName)) {
                	   // Non-interactive runs record an error, but because showErrorAndExit
                	   // returns, the existing spelling is still used.
                	   if (!fInteractive) {
                		   showErrorAndExit(instanceName +" is a case variant of an existing instance, " + name +  ". Please, use the correct instance name.");
                	   }
                	   System.out.println("Using existing instance name = " + name);
                	   instanceName = name;
                   }
               }
           }
		   return instanceName;
		}

		
		/**
		 * Syntax is checked first. A name not yet installed is valid only when exists is false; an
		 * installed one needs an existing answer file and exists true.
		 */
		public boolean isValidInstance(String instanceName, boolean exists) {
			
			// instance name syntax and pattern validation
			if (!isValidInstanceName(instanceName)) {

				return false;
			}
			
			if (!instanceNameExists(instanceName)) {

				return !exists;

			} else {

				// an existing instance also needs its answer file
				String answerFile = getAnswerFileName(instanceName);
				if (answerFile == null || !new File(answerFile).exists()) {
					return false;
				}
					
				if (!exists) {
					return false;
				}
			}
		
			return true;
		}
		
		public boolean isValidInstanceName(String instanceName) {
			if (instanceName == null || "".equals(instanceName)) {
	
				return  false;
			}
	
			// iSeries uses its own pattern; a null pattern accepts any name.
			if (Installer.this.isISeries()) {
				
				return (instanceNamePatternISeries == null) || instanceName.matches(instanceNamePatternISeries);
			} else {
				return (instanceNamePattern == null) || instanceName.matches(instanceNamePattern);
			}
		}
				
		/**
		 * Starts from the parent environment, then adds the instance's environment when it exists.
		 * For a new leaf product it instead sets JAVA_HOME from answers, environment or the
		 * running JVM, and prepends the first existing listed bin directory to PATH:
		 * /opt/java/bin/server gives "/opt/java/bin/server" plus path separator plus the old PATH.
		 * Instance variable, configuration directory and install type come last.
		 */
		private Map<String, String> makeEnv(String instanceName, Answers answers) {
			 // Refresh clean env
			Map<String, String> env = new HashMap<String, String>();
			 
            Map<String, String> penv = getParentEnv();
             
            if (penv != null) {
                env.putAll(penv);
            }
             
			if (instanceNameExists(instanceName)) {
                Map<String, Map<String, String>> envMap = getInstanceMap();
			   	Config.getProductInstanceEnvValue(envMap, instanceName, "NOTHING");
			   	// Instance values override anything inherited from the parent.
			   	env.putAll(envMap.get(instanceName));
			} else {
	    		if (this == product) {
	
					// prepend the first existing java bin dir to PATH
					String javaHome = null;
					if (answers != null) {
						javaHome = answers.getAnswer("JAVA_HOME");
					} 
					
					if (javaHome == null) {	
						javaHome = env.get("JAVA_HOME");
					}
					
					if (javaHome == null) {	
						javaHome = System.getProperty("java.home");
					}
					
					env.put("JAVA_HOME", javaHome);
					
					for (String subdir : new String[] { "/jre/bin/server", "/jre/bin/server", "/bin/client", "/bin/server" }) {
			
						File f = new File(javaHome + subdir);
			
			    		if (f.isDirectory()) {
				    		StringBuilder path = new StringBuilder(f.getPath());
			
				    		path.append(File.pathSeparator);
				    		
				    		path.append(env.get("PATH"));
				    		env.put("PATH", path.toString());
				    		break;
			    		}
					} 
				}
			}

			// Always set, even to null, so scripts see the instance variable.
			env.put(instanceNameVariable, instanceName);
			env.put("INSTALLER.CONFIGDIR",Config.getProductConfigurationDirectory(getName()));
			// add installation type to environment
			if (installType != null) {
				// Uses the constant name, for example UPDATE_PATCH.
				env.put("INSTALLTYPE", installType.name());
			}
			return env;
		}
		
		public Answers reloadAnswers() {

			// Forces getAnswers to load from disk again.
			answers = null;
			return getAnswers();
		}
		
		/**
		 * Walks from the current leaf up the parent chain, clearing environments until this
		 * product is reached, then clears this product's instance map.
		 */
		public void resetEnv() {
         
			for (	Product p = product;
					p != null;
					p = p.parent) {

				p.environment = null;

				if ( p == this) {

					break;
				}
			}

			instanceMap = null;
		}

		/**
		 * Same walk, clearing both instance map and environment at each level up to this product.
		 */
		public void resetInstanceMap() {
			
			for (Product p = product; p != null; p = p.parent) {
				p.instanceMap = null;
				p.environment = null;
				
				if (p == this) {
					
					break;
				}
			}
		}

		/**
		 * Takes the value from the answers first and from the bucket's evaluated path second; with
		 * neither, env is unchanged.
		 */
		void setEnv(Map<String, String> env, Answers answers, String name) {
		
			String value = answers.getAnswer(name);

			if (value == null) {
			
				Bucket b = buckets.get(name);
			
				if (b != null && b.path != null) {
					
					value = getContext().evaluate(b.path, new InterviewType("file"), null);
				}
			}
		
			if (value != null) {
	
				env.put(name, value);
			}
		}

		void setFixedInstanceName(String instanceName){

			fixedInstanceName = instanceName;
		}

		/**
		 * Switches instance. The same name only refreshes libName on iSeries and reports
		 * existence. Otherwise environments reset and the log closes; for non-leaf products that
		 * is all. For the leaf, a blank name gives fresh answers and a new registry; a real name
		 * is validated, answers reloaded, the log locked for an existing instance, the registry
		 * loaded, the option cleared and components reset.
		 */
		public boolean setInstanceName(String newInstanceName) {
			if (instanceName != null &&
				instanceName.equals(newInstanceName)) {

				if (newInstanceName != null && Installer.this.isISeries()) {
					//save away trimmed name
					//we want no trailing spaces
					Installer.this.libName = newInstanceName.trim();
				}

				return instanceNameExists(newInstanceName);
			}

			resetEnv();
			closeLog();
	    	instanceName = newInstanceName;
			
			if (newInstanceName != null && Installer.this.isISeries()) {
				//save away trimmed name
				//we want no trailing spaces
				Installer.this.libName = newInstanceName.trim();
			}

			if (this != product)
			{
				return instanceNameExists(instanceName);
			}

			if (tmpAnswerFile != null) {
				
				tmpAnswerFile.delete();
				tmpAnswerFile = null;
			}
	
			if (instanceName == null || instanceName.trim().length() == 0) {

				answers = new Answers(password);

				// A blank instance gets a new, empty registry.
				globalPerms = getGlobalPerms(true);

				return false;
			}

			boolean envExists = instanceNameExists(instanceName);
	
			if (!isValidInstance(instanceName, envExists)) {

				// Recorded only; execution continues with the name.
				showErrorAndExit( instanceName + " is not compatible");
			}
			
			answers = null;

			getAnswers();

			// Locking the log is how concurrent installers on one instance are detected.
			if (envExists && !openLog()) {
				
				showErrorAndExit("Another instance of install is running");
				return false; 
			}
			
			// A new instance gets a new registry; an existing one loads its file.
			globalPerms = getGlobalPerms(!envExists);
			
			GlobalPerms.Info info = globalPerms.getPackageInfo(pkg.getName());
			
			selectedOption = null;

			for (Component c : getComponents()) {
				
				// Without this package in the registry, stale COMPONENT answers are removed so
				// components start unconfigured.
				if (info == null) {
					c.removeConfig();
				}
				
				c.reset();
			}
			
			return envExists;
		}
		
		void setParent(Product parent) {

			this.parent = parent;
		}
		
		/**
		 * Dumps configuration and environment sorted by key, masking values the answers mark as
		 * secure and the password variable; when the answers cannot tell secure values apart,
		 * nothing is printed.
		 */
		private void printEnv(PrintStream out) {

			if (out != null) {
				out.println("");

				if ((answers != null) && answers.isSecured()) {

					out.println("*** PRINTING ENV VARIABLES ***");
					out.println("*** START                  ***");

					Properties props = answers.getEncryptedProperties();

					if (props != null) {

						Set<Object> sortedKeys = new TreeSet<Object>(new Comparator<Object>() {

							@Override
							public int compare(Object o1, Object o2) {
								return ((String) o1).compareTo((String) o2);
							}
						});

						sortedKeys.addAll(props.keySet());

						for (Object key : sortedKeys) {

							String k = (String) key;
							String v = ((answers.isSecure(k)) ? "<Value Suppressed>" : props.getProperty(k));

							out.format("CFG: %s = %s\n", k, v);
						}

					}

					if (environment != null) {

						Set<String> keys = new TreeSet<String>(environment.keySet());

						if (keys != null) {

							for (String key : keys) {

								out.format("ENV: %s = %s\n", key, ((answers.isSecure(key) || "INFOR_CONFIG_PASSWORD".equalsIgnoreCase(key)) ? "<Value Suppressed>" : environment.get(key)));

							}

						}

					}
					out.println("*** END                     ***");
				} else {
					out.println("*** Dump of environment and configuration values suppressed as unable to distinguish sensitive content");
				}
				out.println("");
			}
		}
	}

	/**
	 * Used by subclasses; an interpreter creation error is only printed, leaving interpreter null
	 * until initialize.
	 */
	protected Installer() {
		
		try {
			interpreter = NewInterpreter.create(InterpreterType.NATIVESHELL);
		} catch (InterpreterException e) {

			e.printStackTrace();
		}

		fDebug = false;
		osLetter = OsUtil.getOsLetter();    				
	}


	/**
	 * Loads the optional command-line config file and drops it when loading fails; the package is
	 * read later by initialize.
	 */
	public Installer(String cfgFileName, boolean setupMode, boolean fDebug, String password, PasswordGetter passGetter) {

		this.setupMode = setupMode;
		this.fDebug = fDebug;

		osLetter = OsUtil.getOsLetter();    				

		if (cfgFileName != null) {

			configFile = new Answers(cfgFileName, false, password);
			
			try {
				configFile.load();
			} catch (IOException e) {
				configFile = null;
			}
		}

		this.password = password;
		this.passwordGetter = passGetter;
	}


    /**
     * Compares the version part of two implementation versions
	 * @param left installed version
	 * @param right version to compare against
	 * @return true if the compared version parts are the same or right is empty
     */
    public static boolean patchVersionSameAsBasePkg(String left, String right) {
        int len;
		//disregard empty target version or version with special test custom implementation version
		if ((right == null) || right.equals("") || right.matches("2.5.3..465.*")) {
			return true;
		}

		// parse real impl version not impl instance containing name stuff
		left  = left.split(" ")[0];
		right = right.split(" ")[0];

		String[] leftParts = left.split("[. ]");
        String[] rightParts = right.split("[. ]");

        int r = 0;

		//12.2.1.REP 25100 <= 12.2.0..911 TM PT4 401631<
    	if (rightParts.length > leftParts.length) len = leftParts.length;
    	//12.2.0..911 TM PT4 401631< >= 12.2.1.REP 25100
    	else if (leftParts.length > rightParts.length) len = rightParts.length;
    	//both have same number of parts length
        else len = (rightParts.length - 1);

        for (int i = 0; (r == 0) && (i < len); i++) {
        	// Empty parts from ".." fail the numeric test and compare equal as text.
        	if (leftParts[i].matches("^[0-9]+$") && rightParts[i].matches("^[0-9]+$")) {
        		long l = Long.parseLong(rightParts[i]) - Long.parseLong(leftParts[i]);

        		if (l < 0) r = -1;
        		else if (l > 0) r = 1;
        	} else {

        		// non-numeric parts are compared as text
        		r = leftParts[i].compareTo(rightParts[i]);
        	}
        }

        //has to be the same                                                                                                                                                                                                              
        return r == 0;
	}

	/**
	 * Local time as yyyy.MM.dd HH.mm.ss for log lines.
	 */
	static String timeStamp() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss");
		return f.format(new Date());
	}

	/***
	 * Writes the install header to the log and records the install in GlobalPerms.
	 */
	protected void beginLoggingInstall() {
		// Needs pkg, zipFile, globalPerms and installType set, since switching on a null enum
		// throws NullPointerException. The jar name is logged when the running file name does not
		// end with <jarName>.JAR in upper case.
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
		// PT list only for patches with a non-empty list.
		if (isPatchPackage() && !pkg.getPT().equals("")) {
			putLog("**** PTs included in this patch: " + pkg.getPT());
		}
		if (installType != InstallTypes.RESTART_FULL || installType == InstallTypes.RESTART_PATCH) {
			globalPerms.putInstall(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date()), getInstallType(), pkg.getSku(), pkg.getVersion(), pkg.getJarName(), pkg.getPT());
		}
		// getInstallSummary runs selectFiles for each component, so this call fixes the selection
		// and oldFiles the following copy uses.
		putLog(getInstallSummary(false));
		updateProgress(100);
	}

	protected void endLoggingInstall() {
		// Completion line and install ID, then the log is closed and its lock released.
		putLog("**** " + timeStamp() + " Completed " + getInstallType() + " of " + getPackageNameAndVersion());
		putLog("**** InstallID=\"" + globalPerms.getInstallId() + "\"");
		closeLog();
	}

	public boolean checkTargetPlatform() {
		// "ALL" in any case, or a string containing this OS's letter.
		if (pkg.getTargetPlatform().equalsIgnoreCase("ALL")) {
			return true;
		}
		return pkg.getTargetPlatform().indexOf(osLetter) >= 0;
	}

	public boolean checkTargetPlatform(String target) {
		// Listing mode accepts every platform.
		if (target.equalsIgnoreCase("ALL") || isListingMode) {
			return true;
		}
		return target.indexOf(osLetter) >= 0;
	}

	protected boolean checkInterviewVersion(Component c) {
		// The stored interview version defaults to "0"; non-numeric text throws. A profile is
		// added once per SKU, and the result is always true. The component needs an interview
		// file, which getInterviewFiles checks first.
		String interviewFileVersionString = product.answers.getAnswer("COMPONENT." + c.getSku().toUpperCase() + ".INTERVIEWVERSION", "0");

		int oldVersion = Integer.parseInt(interviewFileVersionString);
		if (!theList.containsKey(c.sku)) {
			theList.put(c.sku, "");
			interviewLists.add(new InterviewVersionProfile(c.sku, c.getInterviewFile().toString(), c.isConfigured(), c.getInterviewFileVersion(), oldVersion));
		}
		return true;
	}

	/**
	 * On errors the environment is dumped into the log; then temporary answers, scratch directory
	 * and temporary library are removed. The config backup from secureConfigFiles is deleted only
	 * after a run without errors, so a failed run keeps the previous install.log, install.cfg and
	 * GlobalPerms.
	 */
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

	/**
	 * Delivers every add-requested component in order. Bucket paths are set first, which also
	 * zeroes their counters, and on iSeries the temporary library is rebuilt from the package save
	 * file. For each added component the interpreter starts, old files are deleted, files copied
	 * and the interpreter finished; any failure saves the registry and is recorded, and since
	 * showErrorAndExit returns, the loop moves on.
	 */
	public void copyFiles(FileAccess fa) throws CancelException {
		setBucketPaths();
		String packageDescription = null;

		showTitleAndLog("Load component files");
		if (isISeries() && tmpLibName != null) {
			deleteLibrary(tmpLibName);
			createLibrary(tmpLibName);
			restoreSAVEfile(zipFile, tmpLibName + "SV.FILE");
		}
		// The index runs across all kept components: A added, B unchanged but wanted, C added give
		// 0, 1 and 2.
		int index = 0;
		for (Component c : getComponents()) {
			if (!c.isAddRequested()) {
				// An unchanged component that is not wanted is recorded as FALSE so later steps
				// skip it.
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
				// Marked wanted before copying so runInstallScripts activates it.
				c.setWanted(true);
				c.deleteOldFiles(globalPerms);
				c.copyFiles(fa, interpreter, globalPerms, index++);
				interpreter.finish();
				// Permission errors are checked after finish, once all queued commands have run.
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
			// Saving after each component keeps the registry in step with the disk.
			saveGlobalPerms(globalPerms);
		}
		if (!isPatchPackage()) {
			// Only full packages register the package; its description is passed as null.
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
		// Only buckets that received data are reported.
		for (String bucketName : buckets.keySet()) {
			Bucket bucket = buckets.get(bucketName);
			if (bucket.bytes <= 0) {
				continue;
			}
			putLog(bucket.path + ": Loaded " + bucket.bytes + " bytes in " + bucket.count + " files");
		}
	}

	/**
	 * Ensures library and source file exist, creating them with the given owner when missing; a
	 * patch expects the library to exist but goes on after recording the error. Returns iFileName
	 * unchanged.
	 */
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

	/**
	 * Creates the library only when its path is missing; with an ASP answer such as "/IASP1" the
	 * first character is dropped to give ASPDEV(IASP1).
	 */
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

	/**
	 * Deletes every registered file of a component, longest path first so files go before their
	 * directories. Links go first, non-empty directories report entries unknown to the registry,
	 * registry entries are removed even when deletion fails, and the component is then removed
	 * from the registry and saved.
	 */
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
			// Progress before each file; an empty list skips the loop and the division.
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
		// Walks the directory depth first, adding entries the registry does not know to residue
		// and returning the first known one. Once a known entry has been found, plain files are no
		// longer looked up.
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

	/**
	 * Runs stored remove scripts of this package's registered components, highest index first.
	 * Components still shipped are left out unless their removal was requested. Each script comes
	 * from the answers through a stub Component that only needs name and SKU; the finish script
	 * runs before and the stop script after.
	 */
	private void runRemoveScripts(List<? extends Component> components) throws InterpreterException {
		String pkgName = pkg.getName();
		// remove in reverse order of installation
		Set<GlobalPerms.Info> deletes = new TreeSet<GlobalPerms.Info>(new Comparator<GlobalPerms.Info>() {
			@Override
			public int compare(GlobalPerms.Info left, GlobalPerms.Info right) {
				// Descending index; a TreeSet with this comparator keeps one entry per index.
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

	/**
	 * Like runRemoveScripts, but deletes files, registry entries and COMPONENT answers of the
	 * selected components, with one extra progress step for the environment: three components
	 * report 25, then 50, 75 and 100. The package entry is removed from the registry even when no
	 * component was deleted.
	 */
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
						// Answers are reloaded before editing and saved straight after, keeping
						// changes made by scripts; I/O errors are ignored.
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
				saveGlobalPerms(globalPerms);
				showErrorAndExit(e.getMessage());
				return;
			}
		}
		globalPerms.removePackage(pkgName);
		saveGlobalPerms(globalPerms);
	}

	/**
	 * Expands variables; null or empty input gives null.
	 */
	private File fixDeployPath(String path) {
		// Expand variables in the path
		path = product.evalPath(path);
		if (path == null) {
			return null;
		}
		return new File(path);
	}

	/**
	 * Re-evaluates bucket paths on every call, which also zeroes their counters.
	 */
	public Map<String, Bucket> getBuckets() {
		setBucketPaths();
		return buckets;
	}

	public List<Component> getComponents() {
		return pkg.getComponents();
	}

	protected ActionCommand getFinishScript() {
		// Expands the finish command path; runInstallerScript skips a command whose file does not
		// exist.
		ActionCommand finish = pkg.getFinishCommand();
		if (finish != null) {
			finish = new ActionCommand(fixDeployPath(finish.getCommand()).getAbsolutePath(), finish.getRunas(), finish.getInterpreterType(), finish.getMinVer(), ActionCommand.ActionType.FINISH);
		}

		return finish;
	}

	/**
	 * isNew asks for a new registry instead of reading the product's file.
	 */
	protected GlobalPerms getGlobalPerms(boolean isNew) {
		GlobalPerms globalPerms = new GlobalPerms(product.getGlobalPermsFile(), isNew);
		return globalPerms;
	}

	/***
	 * Refresh GlobalPerms info.
	 */
	protected void resetGlobalPerms() {
		// Reloads the registry from the product's file.
		globalPerms = new GlobalPerms(product.getGlobalPermsFile(), false);
	}

	/***
	 * Lists the install options that are valid for this package.
	 */
	public List<InstallOption> getInstallOptions() {
		// Lists the options valid for the registry state: none without a registry, patch rules for
		// patches, full rules otherwise, and a NONE placeholder when nothing applies. A package
		// without any RELOAD option counts as legacy.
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
			// An unfinished previous install of a different package blocks patching.
			l.add(new Option("Failed", "The previous install failed, please complete the install of " + getLastJarName(), "NONE"));
		}
		else if (info == null) {
			l.add(new Option("Error", "Cannot find information in GlobalPerms about this product. Please, make sure the base product is installed.", "NONE"));
		}
		else {
			// Patches never offer INSTALL, REVERT, CUSTOM or DELETE. Legacy patches offer UPDATE
			// unless superseded, others only when newer and the last install finished. RELOAD
			// needs current files or a repeat of the last install; RESTART needs an unfinished
			// install; REMOVE needs this jar to have been installed as an update.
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

	/**
	 * Add the full install options that apply to the current install state.
	 * @param installOptions list to add the options to
	 * @param info installed package information, or null if the package is not installed
	 * @param legacy true for a legacy batch
	 */
	public void getFullInstallOptions(List<InstallOption> installOptions, GlobalPerms.Info info, boolean legacy)
	{
		// Full packages: INSTALL only when unregistered; UPDATE when registered and legacy, or
		// newer and not a repeat; RELOAD for current or repeated installs not after a delete;
		// RESTART for an unfinished repeat of the current package; CUSTOM always; REVERT when
		// superseded; DELETE when registered. REMOVE is never offered.
		for (Option option : pkg.getOptions())
		{
			if (option.isInstall() && info == null)
				installOptions.add(option);
			else if (option.isUpdate() && info != null)
			{
				if (legacy)
					installOptions.add(option);
				else if (packageIsNewer() && ! isSameAsPreviousInstall())
					installOptions.add(option);
			}
			else if (option.isReload() && info != null &&  (packageIsCurrent() || isSameAsPreviousInstall() && ! lastInstallWasDelete()))
				installOptions.add(option);
			else if (option.isRestart() && info != null && ! previousInstallComplete() && isSameAsPreviousInstall() && packageIsCurrent() && ! lastInstallWasDelete())
				installOptions.add(option);
			else if (option.isRemove())
				continue;	// never show this as an option
			else if (option.isCustom())
				installOptions.add(option);
			else if (option.isRevert() && info != null && packageIsSuperseded())
				installOptions.add(option);
			else if (option.isDelete() && info != null)
				installOptions.add(option);
		}
	}

	/**
	 * Add a header to the install summary.
	 * @param summary so far
	 * @param title
	 * @param asHtml true if formatting html
	 */
	protected void addSummaryHeader(List<String>summary, String title, boolean asHtml)
	{
		// HTML headers use h4; plain text puts a " " line before the title.
		if (asHtml)
		{
			summary.add("<h4><font face=\"Lucida Sans, Lucida Sans Unicode, Verdana, sans-serif\">");
			summary.add(title);
			summary.add("</font></h4>");
		}
		else
		{
			summary.add(" ");
			summary.add(title);
		}
	}

	/**
	 * Add an item to the install summary.
	 * @param summary so far
	 * @param line to add
	 * @param asHtml true if formatting html
	 */
	protected void addSummaryItem(List<String>summary, String line, boolean asHtml)
	{
		// Plain items are indented by one space.
		if (asHtml)
		{
			summary.add("<li><font face=\"Lucida Sans, Lucida Sans Unicode, Verdana, sans-serif\">");
			summary.add(line);
			summary.add("</li>");
		}
		else
			summary.add(" " + line);
	}

	/**
	 * Build the install summary, including the locations to which the package contents will be delivered.
	 * @param asHtml true to format the summary as HTML, false to use plain text
	 */
	public List<String> getInstallSummary(boolean asHtml)
	{
		// Besides building text, this sets bucket paths, runs selectFiles for every added
		// component, charges selected and removed sizes to buckets and zeroes reported bytes. It
		// therefore decides which files copyFiles delivers and must run first, as
		// beginLoggingInstall does.
		List<String> summary = new ArrayList<String>();
		if (asHtml)
			summary.add("<html><body style=\"font-size: small;\"><font face=\"Lucida Sans, Lucida Sans Unicode, Verdana, sans-serif\">");

		if (selectedOption != null)
		{
			StringBuilder sb = new StringBuilder(selectedOption.getDescription());
			if (! pkg.isProductBase())
				sb.append(" for ").append(product.getName());
			if (product.getFixedInstanceName() == null)
				sb.append(" (").append(product.getInstanceName()).append(")");
			addSummaryHeader(summary, sb.toString(), asHtml);
			String marketingVersion = pkg.getMarketingVersion();
			addSummaryHeader(summary, "Version: " + (marketingVersion != null ? marketingVersion : pkg.getVersion()), asHtml);

			addSummaryHeader(summary, "The following actions will be done", asHtml);

			if (installType == InstallTypes.BATCH_PATCH)
				addSummaryHeader(summary, "  file delivery only", asHtml);
			else if (installType == InstallTypes.RESTART_FULL || installType == InstallTypes.RESTART_PATCH)
				addSummaryHeader(summary, "  restarting incomplete install", asHtml);
		}

		setBucketPaths();
		List<String> removedFiles = new ArrayList<String>();

		if (isRemoveInstall()) // present the list of patches to be removed
		{
			String patchName = pkg.getJarName() + " patch for " + pkg.getName();
			// Lists every patch from the newest down to this one, since getPatchesToRemove walks
			// back through all later installs.
			String baseID = globalPerms.getPackageInfo(pkg.getName()).getInstallId();
			GlobalPerms.InstallInfo patch = globalPerms.findPatchInstallInfo(baseID, pkg.getJarName());

			if (patch == null)
			{
				showErrorAndExit(patchName + " is not installed or has already been removed.");
				// showErrorAndExit returns, so the summary is returned early explicitly.
				return summary;
			}

			Map<String, GlobalPerms.FileInfo> fileIds = new HashMap<>();
			List<String> patchList = getPatchesToRemove(pkg.getSku(), patch.getInstallId(), fileIds);

			if (patchList.isEmpty())
				showErrorAndExit(patchName + " has already been removed");

			for (String installId : patchList)
			{
				GlobalPerms.InstallInfo p = globalPerms.getInstallInfo(installId);
				addSummaryItem(summary, "Remove " + pkg.getName() + " patch " + p.getJarName() + " " + p.getVersion() + " (InstallID " + p.getId() + ")", asHtml);
			}
			addSummaryHeader(summary, "NOTE: if you continue, patches will be removed!", asHtml);
		} else if (isDeleteInstall() && isProductBasePackage())
		{
			// Deleting a base package also deletes every other registered package, whose files all
			// count as removed.
			StringBuilder sb = new StringBuilder("Delete package ");
			sb.append(pkg.getName());
			addSummaryItem(summary, sb.toString(), asHtml);
			removedFiles.addAll(globalPerms.getFilesForPackage(pkg.getName()));
			for (GlobalPerms.Info p : globalPerms.getPackages())
				if (! pkg.getName().equals(p.getName()))
				{
					sb = new StringBuilder("Delete dependent package ");
					sb.append(p.getName());
					addSummaryItem(summary, sb.toString(), asHtml);
					removedFiles.addAll(globalPerms.getFilesForPackage(p.getName()));
				}

			addSummaryHeader(summary, "NOTE: if you continue, package " + pkg.getName() + " will be deleted!", asHtml);
		}
		else
		{
			for (Component c : getComponents())
			{
				// Added components select their files; removed ones count all their registered
				// files as removed.
				if (c.isAddRequested())
					removedFiles.addAll(c.selectFiles(globalPerms));
				else if (c.isRemoveRequested())
				{
					removedFiles.addAll(globalPerms.getFilesForComponent(c.getName()));
					addSummaryHeader(summary, "NOTE: if you continue, component " + c.getName() + " will be removed.", asHtml);
				}
				else if (c.isRevertRequested())
					addSummaryHeader(summary, "NOTE: if you continue, component " + c.getName() + " will revert to an older version.", asHtml);
				// Components neither added nor wanted are not listed.
				if (! c.isAddRequested() && ! c.isWanted(false))
					continue;
				// Batches never show the Start action.
				StringBuilder sb = new StringBuilder();
				if (c.isNoOpRequested() && installType != InstallTypes.BATCH_PATCH)
					sb.append("Start");
				else
					sb.append(c.getAction());
				sb.append(" ");
				sb.append(c.getDescription());
				addSummaryItem(summary, sb.toString(), asHtml);
			}
		}
		// Adjust the aggregate locations to account for removed files. Find the bucket with the longest
		// prefix that matches the file and remove its size.
		for (String path : removedFiles)
		{
			// Example: buckets /opt and /opt/app both prefix /opt/app/x; the longer /opt/app wins
			// and loses that file's size.
			Bucket b = null;
			for (Bucket bucket : buckets.values())
				if (path.startsWith(bucket.path)  && (b == null || b.path.length() < bucket.path.length()))
					b = bucket;
			if (b != null)
				b.addData(0L - new File(path).length());
		}

		boolean printHeader = true;
		Map<File, Long> required = new TreeMap<File, Long>();
		Map<File, Long> available = new TreeMap<File, Long>();
		for (String bucketName : buckets.keySet())
		{
			Bucket bucket = buckets.get(bucketName);
			// Buckets with no counted files are left out of the report.
			if (bucket.count == 0)
				continue;
			if (printHeader)
			{
				addSummaryHeader(summary, "The following directories are affected", asHtml);
				printHeader = false;
			}
			StringBuilder sb = new StringBuilder(bucketName);
			sb.append("=");
			sb.append(bucket.path);
			sb.append(" (");
			sb.append(bucket.count);
			sb.append("  files / ");
			sb.append(StorageUnit.of(bucket.bytes).format(bucket.bytes));
			sb.append(")");

			// Find the first parent directory that exists so we can report available space.
			File f;
			// Walks up to the nearest existing directory so free space can be measured before the
			// bucket exists: /opt/new/data, not yet made, is measured at /opt.
			for (f = new File(bucket.path); f != null && ! f.isDirectory(); f = f.getParentFile());

			long free = 0;
			if (f != null)
			{
				free = f.getUsableSpace();
				available.put(f, free);
				if (! required.containsKey(f))
					required.put(f, new Long(0));
				// Buckets measured at the same existing directory add their requirements together.
				required.put(f, Long.valueOf(required.get(f) + bucket.bytes));
			}
			sb.append("  (").append(StorageUnit.of(free).format(free)).append(" available in ")
				.append(f == null ? "<root>" : f.getAbsolutePath()).append(")");

			addSummaryItem(summary, sb.toString(), asHtml);
			// Bytes are zeroed once reported; count is left as it is.
			bucket.bytes = 0;
		}

		addSummaryHeader(summary, "Estimated Space Requirements", asHtml);
		// A location is marked OK only when available space is strictly greater than required.
		if (required.isEmpty())
			addSummaryItem(summary, "No additional space required", asHtml);
		else
			for (Map.Entry<File, Long> e : required.entrySet())
				addSummaryItem(summary, String.format("%s: %s required, %s available (%s)", e.getKey().getAbsolutePath(),
					StorageUnit.of(e.getValue().longValue()).format(e.getValue().longValue()),
					StorageUnit.of(available.get(e.getKey()).longValue()).format(available.get(e.getKey()).longValue()),
					available.get(e.getKey()).longValue() > e.getValue().longValue() ? "OK" : "Insufficient"), asHtml);

		addSummaryHeader(summary, "Installer files", asHtml);
		addSummaryItem(summary, "Log file is " + product.getLogFileName(), asHtml);
		addSummaryItem(summary, "Configuration is " + product.getAnswerFileName(), asHtml);
		addSummaryItem(summary, "Product registry is " + product.getGlobalPermsFile(), asHtml);
		addSummaryItem(summary, "Backups written to " + product.getBackupDirectory(), asHtml);
		// Reverts get an extra warning since they deliver older files.
		if (installType == InstallTypes.REVERT_FULL)
		{
			addSummaryItem(summary, " ", asHtml);
			addSummaryItem(summary, "*************************", asHtml);
			addSummaryItem(summary, "NOTE: this package will deliver older files than are currently on the system.", asHtml);
			addSummaryItem(summary, "    Be certain you want to install this before continuing.", asHtml);
		}
		if (asHtml)
			summary.add("</font></body></html>");
		return summary;
	}

	/**
	 * Scales bytes to an appropriate base-1024 unit and formats it to a human-readable text.<br>
	 * <p><code>
	 * +9223372036854775807 == "8 EB"<br>
	 * +1152921504606846976 == "1 EB"<br>
	 * +1125899906842624 == "1 PB"<br>
	 * +1099511627776 == "1 TB"<br>
	 * +1073741824 == "1 GB"<br>
	 * +1048576 == "1 MB"<br>
	 * +1024 == "1 KB"<br>
	 * +1 == "1 B"<br>
	 * 0 == "0 B"<br>
	 * -1 == "-1 B"<br>
	 * -1023 == "-1023 B"<br>
	 * -1024 == "-1 KB"<br>
	 * -9223372036854775808 == "-8 EB"<br>
	 * </code></p>
	 */
	public enum StorageUnit
	{
		BYTE("B", 1L),
		KILOBYTE("KB", 1024L),
		MEGABYTE("MB", 1024L * 1024L),
		GIGABYTE("GB", 1024L * 1024L * 1024L),
		TERABYTE("TB", 1024L * 1024L * 1024L * 1024L),
		PETABYTE("PB", 1024L * 1024L * 1024L * 1024L * 1024L),
		EXABYTE("EB", 1024L * 1024L * 1024L * 1024L * 1024L * 1024L);

		public static final StorageUnit BASE = BYTE;
		private final String symbol;
		private final long divider;
		private static NumberFormat nf = NumberFormat.getInstance();
		static {
			nf.setGroupingUsed(false);
			nf.setMinimumFractionDigits(0);
			nf.setMaximumFractionDigits(1);
		}

		private StorageUnit(String name, long divider) { symbol = name; this.divider = divider; }

		public static StorageUnit of(long number) {
			// Works on the negative value because Long.MIN_VALUE has no positive counterpart.
			// Example: 1536 becomes -1536, above -1048576, so KILOBYTE, and format gives "1.5 KB".
			long n = number > 0 ? -number : number;
			if (n > -1024) return BYTE;
			if (n > -1024 * 1024) return KILOBYTE;
			if (n > -1024 * 1024 * 1024) return MEGABYTE;
			if (n > -1024L * 1024 * 1024 * 1024) return GIGABYTE;
			if (n > -1024L * 1024 * 1024 * 1024 * 1024) return TERABYTE;
			if (n > -1024L * 1024 * 1024 * 1024 * 1024 * 1024) return PETABYTE;
			return EXABYTE;
			}

		/**
		 * Divides as double, so the formatter rounds rather than truncates.
		 */
		public String format(long number) { return nf.format((double)number / divider) + " " + symbol;}
	}

	/**
	 * @return the install type (Install, Update, Delete, etc).
	 */
	public String getInstallType()
	{
		// The option's raw type string, such as UPDATE, or "" without an option.
		if (selectedOption == null)
			return "";
		return selectedOption.type;
	}

	/**
	 * @return a brief human-readable description of the install type.
	 */
	protected String getInstallDescription()
	{
		if (selectedOption == null)
			return "";
		return selectedOption.description;
	}

	/**
	 * Get the instance name of the product installation.
	 * @return the name
	 */
	protected String getInstanceName(int productIndex)
	{
		// productIndex is ignored; there is one current product.
		return this.product.getInstanceName();
	}

	public InterviewContext getInterviewContext()
	{
		return this.product.getContext();
	}

	/**
	 * Compare installed and proposed interview files for version.
	 * @param oldInterviewVersion installed interview version
	 * @param newInterviewVersion interview version from package about to be installed
	 * @return true if installed interview version is older than new interview version. False otherwise.
	 */
	protected boolean isInterviewFileNew(int oldInterviewVersion, int newInterviewVersion)
	{
		return newInterviewVersion > oldInterviewVersion;
	}

	protected String[] getInterviewFiles()
	{
		// Paths of interview files for add-requested components that have one.
		List<String> cfgFiles = new ArrayList<String>();
		for (Component c : getComponents())
		{
			if (! c.isAddRequested())
				continue;
			File questions = c.getInterviewFile();
			if (questions == null)
			{
				showDetail("No questions for " + c.name);
				continue;
			}
			if (! checkInterviewVersion(c))
				continue;
			cfgFiles.add(questions.getPath());
		}
		String[] args = new String[cfgFiles.size()];
		cfgFiles.toArray(args);
		return args;
	}

	protected File getJarFile(String jarFileName, String jarFilePath)
	{
		// If no jar file name is passed in, use the running jar file
		if (jarFileName == null)
		{
			// Without a name the running jar's URL-encoded name is decoded, so "%20" becomes a
			// space.
			jarFileName = Util.getJarFileName();
			try
			{
				jarFileName = URLDecoder.decode(jarFileName, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				showErrorAndExit("Unable to use UTF-8 character encoding");
			}
		}
		if (fDebug)
			showDetail("Running jar file: " + jarFileName);

		// A given directory that does not exist leaves jarFile null; that is recorded and, since
		// showErrorAndExit returns, null is returned.
		File jarFile = null;
		if (jarFilePath != null)
		{
			File jarPath = new File(jarFilePath);
			if (jarPath.exists())
				jarFile = new File(jarFilePath, jarFileName);
		}
		else
			jarFile = new File(jarFileName);
		if (jarFile == null || ! jarFile.exists())
			showErrorAndExit("Package file does not exist: " + jarFileName);
		if (jarFile == null || jarFile.isDirectory())
			showErrorAndExit("Package can't be a folder: " + jarFileName);

		return jarFile;
	}

	/** @return name and marketing version of the current package. */
	public String getPackageNameAndVersion()
	{
		// Description plus marketing version, falling back to the package version.
		String marketingVersion = pkg.getMarketingVersion();
		return pkg.getDescription() + ' ' +
			(marketingVersion != null ? marketingVersion : pkg.getVersion());
	}

	/**
	 * Walk back through the install backups, newest first, collecting the install IDs
	 * down to the given patch.
	 * @param pkgSku package sku used to find the backup files
	 * @param patchId install ID of the patch to remove
	 * @param fileIds if not null, filled with the file information of each removed install
	 * @return install IDs of the patches to remove
	 */
	private List<String> getPatchesToRemove(String pkgSku, String patchId, Map<String, GlobalPerms.FileInfo> fileIds)
	{
		// Walks backups newest first. Starting from the newest install ID among this package's
		// files, while that ID is not older than patchId by compareInstallId it is added, its
		// backup zip opened, its file records collected, and the registry saved in the backup read
		// for the previous newest ID. Example: installs A (base), B and C in order, removing B: C
		// is added, its backup shows B, which is added, and B's backup shows A, giving [C, B].
		// patchId is appended if the walk never reached it.
		List<String> filePaths = new ArrayList<String>();
		for (Component c : getComponents())
			c.collectFilePaths(filePaths);
		String gpPath = makeFileBackupPath(globalPerms.getPermsFile().getPath());
		String installId = findMaxInstallId(filePaths, globalPerms);
		List<String> patches = new ArrayList<String>();
		GlobalPerms perms = globalPerms;
		while (globalPerms.compareInstallId(patchId, installId) <= 0)
		{
			patches.add(installId);
			try
			{
				String jarFileName = getProduct().getBackupFileName(installId, pkgSku);
				ZipFile zf = new ZipFile(jarFileName);
				if (fileIds != null)
				{
					for (GlobalPerms.FileInfo f : globalPerms.getFilesForInstall(installId))
					{
						// Directories are not restored; plain files always can be.
						if (f.getType().equals("d"))
							continue;
						if (f.getType().equals("f"))
						{
							fileIds.put(f.getFilePath(), f);
							continue;
						}
						// Native kinds need a save file in the backup, whose name setTmpLibName
						// also stores in tmpLibName; anything else makes the backup incomplete.
						if (! f.getType().equals("m") && ! f.getType().equals("i") && ! f.getType().equals("q")
								|| setTmpLibName(zf, true).equals(""))
						{
							showError("Backup for InstallID " + installId + " does not contain all required files.");
							showErrorAndExit("Patch Removal cannot continue.");
							continue;
						}
						fileIds.put(f.getFilePath(), f);
					}
				}
				// Read the registry saved with this backup to find the previous install
				ZipEntry zfe = zf.getEntry(gpPath);
				InputStream zis = zf.getInputStream(zfe);
				perms = new GlobalPerms(zis);
				installId = findMaxInstallId(filePaths, perms);
				zis.close();
				zf.close();
			}
			catch (Exception e)
			{
				showErrorAndExit("Patch remove failed: " + e.getMessage());
				break;
			}
		}
		if (! patches.contains(patchId))
			patches.add(patchId);
		return patches;
	}

	public Product getProduct()
	{
		return product;
	}

	/**
	 * @return index of the selected option; the first option is selected if none is.
	 */
	public int getSelectedOptionIndex()
	{
		// indexOf matches by identity; when the selected option is not among the valid ones the
		// first is selected and 0 returned.
		List<InstallOption> options = getInstallOptions();
		int index = options.indexOf(selectedOption);
		if (index < 0 && ! options.isEmpty())
		{
			setInstallOption(options.get(0));
			return 0;
		}
		return index;
	}

	private ActionCommand getSetupScript()
	{
		// Rebuilt as a SETUP command with its path expanded.
		ActionCommand setup = pkg.getSetupCommand();
		if (setup != null)
			setup = new ActionCommand(fixDeployPath(setup.getCommand()).getAbsolutePath(),
				setup.getRunas(), setup.getInterpreterType(), setup.getMinVer(),
				ActionCommand.ActionType.SETUP);
		return setup;
	}

	private ActionCommand getStopScript()
	{
		ActionCommand stop = pkg.getStopCommand();
		if (stop != null)
			stop = new ActionCommand(fixDeployPath(stop.getCommand()).getAbsolutePath(),
				stop.getRunas(), stop.getInterpreterType(), stop.getMinVer(),
				ActionCommand.ActionType.STOP);
		return stop;
	}

	private String getLibName(String filePath)
	{
		// A path without a slash past its first character has no library part.
		if (filePath.lastIndexOf('/') <= 1)
			showErrorAndExit("Unable to determine the library from: " + filePath);
		// "/QSYS.LIB/MYLIB.LIB/PGM1.PGM" splits into ["", "QSYS.LIB", "MYLIB.LIB", "PGM1.PGM"] and
		// gives MYLIB once the text after the last dot is cut; with an ASP directory first, as in
		// "/IASP1/QSYS.LIB/MYLIB.LIB/...", every index shifts by one.
		String[] pathParts = filePath.split("/");
		String myLibName = "";
		if (pathParts[1].equalsIgnoreCase("QSYS.LIB"))
		{
			String[] libParts = pathParts[2].split("[.]");
			myLibName = pathParts[2].substring(0, pathParts[2].length() - libParts[libParts.length - 1].length() - 1);
		}
		else
		{
			String[] libParts = pathParts[3].split("[.]");
			myLibName = pathParts[3].substring(0, pathParts[3].length() - libParts[libParts.length - 1].length() - 1);
		}
		return myLibName;
	}

	private String getIFileName(String filePath)
	{
		// Source file one level below the library: SRC from
		// "/QSYS.LIB/MYLIB.LIB/SRC.FILE/MBR1.MBR".
		String[] pathParts = filePath.split("/");
		String iFile = "";
		if (pathParts[1].equalsIgnoreCase("QSYS.LIB"))
		{
			String[] iFileParts = pathParts[3].split("[.]");
			iFile = pathParts[3].substring(0, pathParts[3].length() - iFileParts[iFileParts.length - 1].length() - 1);
		}
		else
		{
			String[] iFileParts = pathParts[4].split("[.]");
			iFile = pathParts[4].substring(0, pathParts[4].length() - iFileParts[iFileParts.length - 1].length() - 1);
		}
		return iFile;
	}

	private String getMFileName(String filePath)
	{
		// Member two levels below the library: MBR1 in the same example.
		String[] pathParts = filePath.split("/");
		String mFile = "";
		if (pathParts[1].equalsIgnoreCase("QSYS.LIB"))
		{
			String[] fileParts = pathParts[4].split("[.]");
			mFile = pathParts[4].substring(0, pathParts[4].length() - fileParts[fileParts.length - 1].length() - 1);
		}
		else
		{
			String[] fileParts = pathParts[5].split("[.]");
			mFile = pathParts[5].substring(0, pathParts[5].length() - fileParts[fileParts.length - 1].length() - 1);
		}
		return mFile;
	}

	public String getOptionAsString(List<?> options)
	{
		// Joins descriptions with no separator; each element must be an Option.
		StringBuilder sb = new StringBuilder();
		for (Iterator<?>iterator = options.iterator(); iterator.hasNext();)
		{
			Option o = (Option)iterator.next();
			sb.append(o.getDescription());
		}
		return sb.toString();
	}

	private String getQFileName(String filePath)
	{
		// Object one level below the library: PGM1 from "/QSYS.LIB/MYLIB.LIB/PGM1.PGM", whose
		// extension getQFileExtension gives as PGM.
		String[] pathParts = filePath.split("/");
		String qFile = "";
		if (pathParts[1].equalsIgnoreCase("QSYS.LIB"))
		{
			String[] fileParts = pathParts[3].split("[.]");
			qFile = pathParts[3].substring(0, pathParts[3].length() - fileParts[fileParts.length - 1].length() - 1);
		}
		else
		{
			String[] fileParts = pathParts[4].split("[.]");
			qFile = pathParts[4].substring(0, pathParts[4].length() - fileParts[fileParts.length - 1].length() - 1);
		}
		return qFile;
	}

	private String getQFileExtension(String filePath)
	{
		String[] pathParts = filePath.split("/");
		String extension = "";
		if (pathParts[1].equalsIgnoreCase("QSYS.LIB"))
		{
			String[] fileParts = pathParts[3].split("[.]");
			extension = fileParts[fileParts.length - 1];
		}
		else
		{
			String[] fileParts = pathParts[4].split("[.]");
			extension = fileParts[fileParts.length - 1];
		}
		return extension;
	}

	/** @return true if the package declares dependencies */
	public boolean hasDependencies()
	{
		return pkg.getDependencies() != null && !pkg.getDependencies().equals("");
	}

    /** @return True if this package installer has options. */
    public boolean hasInstallOptions() {
        return pkg.getOptions() != null && pkg.getOptions().size() > 0;
    }

    /** @return True if a requested component has files to deliver. */
    public boolean hasComponentsToDeliver() {
        // True when some added component ships files.
        for (Component c : getComponents()) {
            if (c.isAddRequested() && !c.getFiles().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Load a log with prerequisite issues to be resolved before install. */
    public boolean hasPrerequisiteIssues(boolean required, List<String> log) {
        // Checks the package check script, patch prerequisites, then the check scripts of added
        // components whose required flag equals required. Unconfigured patch components add a
        // message without stopping. The result is true whenever log holds any line, including
        // lines the caller put there.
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
            // Checked in order: instance exists, package registered, same base version, and not
            // superseded unless this jar was installed before; the first failure is logged.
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
        // Sets COMPONENT=CHECK for the script. Returns true when log is non-empty afterwards, so
        // any line in it counts as failure.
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
        // Runs the component's check script only when its file exists, returning ScriptUtil.run's
        // result.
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
        // Opens the jar, builds a class loader over it, parses its Perms entry and selects the
        // first package with its product, privilege and interpreter. Example URL: "C:\pkg\a.jar"
        // becomes "C:/pkg/a.jar" and then "jar:file:/C:/pkg/a.jar!/", while a path already
        // starting with "/" gets "file:" directly.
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
        // Skipped when install.skip-root-check is set, without an interpreter or without a
        // required privilege.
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
        // Only a new instance, using the temporary answer file, can have unsaved configuration.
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
        // A single option counts as none when its type is NONE.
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
        // False when no package is selected.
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
        // Resets bucket paths, which zeroes bucket counters.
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
        // Components without files are ignored; without a registry nothing is current.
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
        // Newer means neither superseded nor current.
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
        // Searches install records from the newest backwards for this package's SKU;
        // includeRemoves false skips delete records. With records but no match, the newest record
        // of any SKU is returned.
        List<? extends GlobalPerms.InstallInfo> installs = globalPerms.getInstalls();
        if (installs.size() > 0) {
            for (int i = installs.size() - 1; i >= 0; i--) {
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
        // Considers only records after the base install, matching this jar's file name
        // (upper-cased suffix <jarName>.JAR), the package SKU and type UPDATE.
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
        // Extracts a package file into the per-instance scratch directory, which is removed and
        // recreated on first use in a run. The whole directory is extracted the first time it is
        // asked for: "scripts/setup.sh" extracts every file under "scripts" unless that directory
        // already exists. When the file is not found there, its expanded deploy path is tried.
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
        String relativeDirectory = (index < 0) ? "" : relativePath.substring(0, index);
        // request to unzip as-is path
        File path = new File(tmpInstallDir, (index < 0) ? relativePath : relativeDirectory);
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
            // The descriptor is "Perms" or "Perms.<jar name without .jar>": "app.jar" gives
            // "Perms.app".
            if (e == null) {
                e = zip.getEntry("Perms." + name.substring(0, name.length()-4));
            }
            if (e == null)
                showErrorAndExit("Product Perms not found in " + name);
            InputStream zis = zip.getInputStream(e);
            // Parsing fills packages, buckets and products through the PermsReader callbacks.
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
        // Drops the root so paths can be zip entry names: "/opt/app/x" becomes "opt/app/x" and
        // "C:\app\x" becomes "app/x".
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
        // False only when lines are waiting and no log is open; flushed lines stay in tmpLog.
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
        // Needs tmpLog, as created by openLog(false).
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
            // Replaces tmpLog with a new empty list, dropping any lines not yet flushed.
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
        // Opens the named file for appending and locks it; returns true when already open and
        // false when the lock is held elsewhere. Writes a header naming the jar, or the package's
        // jar name when no zip is open.
        try {
            File logFile = new File(logFileName);
            if (!logFile.exists()) {
                // A new log gets its directories created and FileUtil.securePath applied before
                // the first write.
                logFile.getParentFile().mkdirs();
                FileUtil.securePath(logFile, false, interpreter);
            }
            FileOutputStream logFos = new FileOutputStream(logFile.getPath(), true);
            // tryLock returns null instead of waiting when another process holds the lock.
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
        // Same as openLog(String) for the product's log file, without the header.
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
        // Reverts the patch and every later one. The current registry and answers are zipped first
        // when backups are on. For each install ID, newest first, the backup registry decides each
        // file: absent means the file came with the patch and is deleted; present means it is
        // restored with the mode for the current security level. Components then follow the backup
        // registry, the install record is removed, and the registry is saved at the end.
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
        // The extra step keeps progress below 100 until the end.
        int totalFiles = files.size() + 1;
        int completedChanges = 0;
        String gpPath = makeFileBackupPath(globalPerms.getPermsFile().getPath());
        updateProgress(completedChanges * 100 / totalFiles);
        for (String installId : patchList) {
            try {
                String backupFileName = getProduct().getBackupFileName(installId, pkg.getSku());
                // On iSeries the backup's save file is restored first, which also sets tmpLibName.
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
                        // With LOW privilege only the mode is set.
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
            // Saved once at the end with the same owner rule as saveGlobalPerms.
            globalPerms.save(!requiredPrivilege.equalsIgnoreCase("LOW"));
        } catch (FileNotFoundException e) {
            showErrorAndExit(patchName + " removal failed");
        }
        updateProgress(100);
    }

    /** @param line Text to write to the log file. */
    @Override
    public void putLog(String line) {
        // Lines are dropped when neither a log nor tmpLog exists.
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
        // Runs the command; only when showError is set and the status is non-zero is its output
        // logged with a "*" prefix and an error recorded.
        showDetailAndLog("Running command: " + command);
        List<String> log = new ArrayList<String>();
        long rtn = Util.runiSeriesCmd(log, command);
        if (rtn != 0 && showError) {
            for (String l : log) {
                showDetailAndLog("*" + l);
            }
            showErrorAndExit("\"" + command + "\" returned a status of: " + rtn);
        }
    }  //class FileAccess

    /**
     * Restore native QSys Object that was backed up
     * @param fi - the backed up file
     * @param user - the new owner
     */
    protected boolean restoreQFile(GlobalPerms.FileInfo fi, String user) {

        // Restores a q object from the temporary library into its original path, deleting what is
        // there; ownership commands use libName, the instance library. Returns false without a
        // temporary library, when the object is missing or when the old one cannot be deleted.
        if (tmpLibName == null) return false;

        String fileName = fi.getFilePath();
        File finalDestFile = new File(fileName);
        String attrName = getQFileName(fileName);
        String ofType = getQFileExtension(fileName);
        showDetail("Restoring " + fileName);
        putLog("Restoring " + fileName + " " + fi.getFileVersion());
        File restoredFile = new File(getLawiasp() + "/qsys.lib/" + tmpLibName + ".lib/" + attrName + "." + ofType);
        if (restoredFile.exists()) {
            if (finalDestFile.exists()) {
                if (!finalDestFile.delete()) {
                    showError("Unable to delete " + finalDestFile);
                    return false;
                }
                showDetailAndLog(finalDestFile + " deleted.");
            }
            if (Util.moveFile(restoredFile.toString(), fileName, false)) {
                showErrorAndExit("Failed to move " + restoredFile.toString() + " to " + fileName);
            }
            processISeriesCommand("CHGOBJOWN OBJ(" + libName + "/" + attrName + ") OBJTYPE(*" + ofType + ") NEWOWN(" + user + ")", true);
            if (user.equals("qsecofr"))
                processISeriesCommand("CHGPGM PGM(" + libName + "/" + attrName + ") USRPRF(*OWNER)", true);
        } else {
            showError(attrName + "." + ofType + " does not exist in " + tmpLibName + " library.");
            return false;
        }
        return true;
    }

    /**
     * Restore native QSys M Object that was backed up
     * @param fi - the backed up file
     * @param user - the owner of the source file
     */
    protected boolean restoreMFile(GlobalPerms.FileInfo fi, String user) {

        // Restores a member by copying it from the temporary library's source file into the target
        // library, creating the source file and removing the old member first. Returns false
        // without a temporary library or when the restored member is missing.
        if (tmpLibName == null) return false;

        String fullPathName = fi.getFilePath();
        File finalDestFile = new File(fullPathName);
        String myLibName = getLibName(fullPathName);
        String iFileName = getIFileName(fullPathName);
        String mName = getMFileName(fullPathName);
        File restoreFile = new File(getLawiasp() + "/QSYS.LIB/" + tmpLibName + ".LIB/" + iFileName + ".FILE/" + mName + ".MBR");
        showDetail("Restoring " + fullPathName);
        putLog("Restoring " + fullPathName + " " + fi.getFileVersion());
        if (restoreFile.exists()) {
            createIFile(iFileName, myLibName, user);

            if (finalDestFile.exists()) {
                processISeriesCommand("RMVM FILE(" + myLibName + "/" + iFileName + ") MBR(" + mName + ")", true);
                showDetailAndLog(finalDestFile + " deleted.");
            }
            processISeriesCommand("CPYSRCF FROMFILE(" + tmpLibName + "/" + iFileName + ") TOFILE(" + myLibName +
                                  "/" + iFileName + ") FROMMBR(" + mName + ")", true);

        } else {
            return false;
        }
        return true;
    }

    /**
     * Find the SAVF file among the entries of the given zip file and restore it.
     * This is to be called to restore the backup files to the native iSeries library.
     */
    protected void findAndRestoreSaveFile(String jar) {
        // Finds the save file in a backup zip, sets tmpLibName from its name, creates that library
        // and restores into it.
        ZipFile zippy = null;
        try {
            zippy = new ZipFile(jar);
        } catch (ZipException e) {
            showErrorAndExit("Unable to open backup zip file " + jar);
        } catch (IOException e) {
            showErrorAndExit("Backup zip file cannot be opened " + jar);
        }
        String saveFile = setTmpLibName(zippy, true);
        createLibrary(tmpLibName);
        restoreSAVEfile(zippy, saveFile);
    }

    protected void restoreSAVEfile(ZipFile zipFile, String saveFileName) {

        // Extracts the save-file entry to the scratch directory, moves it into the temporary
        // library, restores the saved library from it and deletes the save file. Example: entry
        // "tmp/install1/BK_TMPLISV.FILE" gives restoreFile "BK_TMPLISV". A missing entry returns
        // silently.
        if (saveFileName == null || saveFileName.equals("")) return;

        showTitleAndLog("Restoring SAVE file to native library: " + tmpLibName);
        String restoreFile = saveFileName.substring(saveFileName.lastIndexOf('/') + 1, saveFileName.indexOf(".FILE"));
        try {
            ZipEntry entry = zipFile.getEntry(saveFileName);
            if (entry == null)
                return;

            InputStream zis = zipFile.getInputStream(entry);
            if (zis == null) {
                showErrorAndExit("Error: File missing from package: " + restoreFile);
            }
            if (tmpInstallDir == null) {
                String tmpDir = System.getProperty("java.io.tmpdir");
                tmpInstallDir = new File(tmpDir + File.separator + "install" + getInstanceName(0));
            }
            if (!tmpInstallDir.exists()) {
                tmpInstallDir.mkdirs();
            }
            File toFile = new File(tmpInstallDir + "/" + restoreFile + ".FILE");
            File nativeFile = new File(getLawiasp() + "/QSYS.LIB/" + tmpLibName + ".LIB/" + restoreFile + ".FILE");
            // An old save file of the same name is deleted first, without failing if that deletion
            // fails.
            if (nativeFile.exists()) {
                processISeriesCommand("DLTF FILE(" + tmpLibName + "/" + restoreFile + ")", false);
            }
            showDetailAndLog("Loading " + restoreFile + ".FILE" + " to " + tmpLibName + " library.");
            try {
                Util.copyFile(zis, toFile);
            } catch (IOException e) {
                toFile.delete();
                try {
                    zis.close();
                } catch (IOException ee) {
                }
                showErrorAndExit("Failed to extract " + restoreFile + ".FILE from " + zipFile.getName() + ": " + e.getMessage());
            }

            zis.close();
            if (Util.moveFile(toFile.toString(), nativeFile.toString(), false)) {
                showErrorAndExit("Failed to move " + restoreFile + ".FILE from " + toFile.getAbsolutePath() + " to " + nativeFile.getAbsolutePath());
            }

            if (getLawiasp().equals("")) {
                processISeriesCommand("RSTLIB SAVLIB(" + tmpLibName + ") DEV(*SAVF) SAVF(" + tmpLibName + "/" + restoreFile +
                                      ") MBROPT(*ALL) ALWOBJDIF(*ALL) RSTLIB(" + tmpLibName + ") OUTPUT(*PRINT)", true);
            }
            else {
                processISeriesCommand("RSTLIB SAVLIB(" + tmpLibName + ") DEV(*SAVF) SAVF(" + tmpLibName + "/" + restoreFile +
                                      ") MBROPT(*ALL) ALWOBJDIF(*ALL) RSTLIB(" + tmpLibName + ") OUTPUT(*PRINT) RSTASPDEV(" + getLawiasp().substring(1, getLawiasp().length()) + ")", true);
            }
            if (toFile.exists()) {
                processISeriesCommand("DLTF FILE(" + tmpLibName + "/" + restoreFile + ")", false);
            }
        } catch (IOException e) {
            showErrorAndExit(e.getMessage());
        }
    }

    //  Logger overrides
    @Override
    public void showDetail(String line) {
    }

    public void showDetailAndLog(String line) {
        putLog(line);
        showDetail(line);
    }

    @Override
    public void showError(String line) {
        // Errors are flushed at once so they reach the file even if the run ends abruptly.
        putLog("Error: " + line);
        if (log != null)
            log.flush();
    }

    /**
     * Runs the selected install. Order matters: environment reset, log locked, iSeries temporary
     * library named, config files moved aside, answers rewritten, then beginLoggingInstall, whose
     * summary selects the files to deliver. The switch then runs stop, remove scripts, backup,
     * deletion, copy, install scripts and start as the type needs. Errors are recorded rather than
     * stopping the run, so endLoggingInstall always runs.
     */
    public void runInstall() {
        List<Component> empty = new ArrayList<Component>();

        product.resetEnv();
        if (!openLog()) {
            showErrorAndExit("Another instance of install is running");
        }

        if (isISeries()) {
            setTmpLibName(zipFile, false);
            if (fDebug)
                putLog("tmpLibName = " + tmpLibName);
        }

        // Moves install.log, install.cfg and GlobalPerms aside; the answers are written back right
        // after, and the registry when it is next saved.
        hasBackupConfigFiles = secureConfigFiles();

        try {
            String installCfg = product.getAnswerFileName();
            if (fDebug) {
                showDetailAndLog("Write answers to " + installCfg);
            }
            // The answers take the real file name so later saves go there instead of to a
            // temporary file.
            product.getAnswers().setFileName(installCfg);
            product.getAnswers().saveAs(installCfg);
        } catch (IOException e) {
            showErrorAndExit("Save of answers failed: " + e.getMessage());
        }

        beginLoggingInstall();
        try {
            if (installType != null) {
                switch (installType) {
                  case BATCH_PATCH:
                    stopPackage();
                    backupComponents();
                    copyFiles(new FileAccess(zipFile));
                    break;

                  case UPDATE_PATCH:
                  case RELOAD_PATCH:
                  case UPDATE_FULL:
                  case RELOAD_FULL:
                  case REVERT_FULL:
                  case CUSTOM:
                    stopPackage();
                    // Remove scripts run before backup and deletion, while the files they may need
                    // are still in place.
                    runRemoveScripts(getComponents());
                    backupComponents();
                    deleteComponents(pkg.getName(), getComponents());
                    copyFiles(new FileAccess(zipFile));
                    runInstallScripts();
                    startPackage();
                    break;

                  case RESTART_PATCH:
                  case RESTART_FULL:
                    stopPackage();
                    runInstallScripts();
                    startPackage();
                    break;

                  case INSTALL_FULL:
                    copyFiles(new FileAccess(zipFile));
                    runInstallScripts();
                    startPackage();
                    break;

                  case DELETE_FULL:
                    // Backup comes first so the deleted files can be recovered.
                    backupComponents();
                    runRemoveScripts(empty);
                    deletePackage();
                    break;

                  case REMOVE_PATCH:
                    stopPackage();
                    processRemovePatch();
                    runInstallScripts();
                    startPackage();
                    break;
                  default:
                } //switch
            } //install type
        } catch (CancelException e) {
            showErrorAndExit(e.getMessage());
        } catch (UnimplementedInterpreterException e) {
            showErrorAndExit(e.getMessage());
        } catch (InterpreterException e) {
            showErrorAndExit(e.getMessage());
        } 
        endLoggingInstall();
        showTitle(getInstallDescription() + " Completed Successfully");
    }

    /**
     * Runs the setup script and then the install script of each wanted
     * component. Nothing is run for an empty package.
     * @throws InterpreterException 
     */
    private void runInstallScripts() throws CancelException, InterpreterException {
        // Runs the setup script, then each wanted component's install script with COMPONENT set to
        // NEW, UPDATED or UNCHANGED. After a new or changed component the answers are reloaded,
        // CONFIGURED set, CHANGED cleared and the interview version saved. Progress has two extra
        // steps, so four components report 0, 16, 33, 50 and 66 by integer division.
        if (globalPerms.isEmptyPackage(pkg.getName()))
            return;  // No components to run

        int totalComponents = getComponents().size() + 2;
        int processedComponents = 0;

        // Until some component has configured the instance, the environment
        // is fixed up again after each component.
        boolean configuredEnv = product.instanceExists();
        // The environment must be fixed before the setup script runs.
        product.fixEnv();

        updateProgress(0);

        // Prepare
        runInstallerScript("Prepare " + getProduct().getNameAndInstance(), getSetupScript());
        updateProgress(processedComponents++ * 100 / totalComponents);

        // Run the component scripts; unwanted components are skipped
        for (Component c : getComponents()) {
            if (c.isWanted(false)) {
                String componentStatus = "UNCHANGED";
                if (!c.isConfigured()) {
                    componentStatus = "NEW";
                } else if (c.hasChanged()) {
                    componentStatus = "UPDATED";
                }

                setInstanceEnv(componentStatus);
                runInstallerScript("Activating " + c.getDescription(), c.getInstallScript(), getRestartString());  // may throw
                if (!c.isConfigured() || c.hasChanged()) {
                    try {
                        //preserve the mark to say we've successfully run the component's startup script
                        Answers answers = product.getAnswers();
                        // Reloaded so answers written by the script are kept.
                        answers.load();
                        c.setConfigured(true);
                        c.setChanged(false);
                        c.setInterviewVersion();
                        answers.save();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }

                // Until the instance exists on disk, the instance map and environment are
                // refreshed after each component; once it exists the environment comes from the
                // instance map.
                if (!configuredEnv) {
                    product.resetInstanceMap();
                    if (product.instanceExists()) {
                        configuredEnv = true;
                    } else {
                        product.fixEnv();
                    }
                }
            }

            updateProgress(processedComponents++ * 100 / totalComponents);
        }

        // The restart string is removed after all scripts have run.
        clearRestartString();
    }

    /**
     * Shows the given title and then runs the given command
     * @param title
     * @param command
     * @return always false; a failing command ends the install
     */
    private boolean runInstallerScript(String title, ActionCommand command) throws InterpreterException {
        return runInstallerScript(title, command, null);
    }

    private boolean runInstallerScript(String title, ActionCommand command, String restartString) throws InterpreterException {

        // Logs the title and runs the command. A missing or empty command, or a missing command
        // file, is skipped. runas is used only when ScriptUtil.canRunAs allows it, and a restart
        // string is the only argument. A failing script records "<title> failed."; the result is
        // always false.
        showTitleAndLog(title);

        if (command == null || command.getCommand().length() == 0) {
            putLog("Continuing ...");
            return false;  // Not an error if it's empty or missing
        }

        if (!command.getCommandFile().exists()) {
            putLog("Continuing ....");
            return false;  // Not an error if it's missing
        }

        putLog("Run (" + command.getActionType() + ") " + command.getCommand());
        command.available();
        String runAs = null;
        if (ScriptUtil.canRunAs(command.getRunas())) {
            runAs = command.getRunas();
            putLog("   as user " + runAs);
        }

        List<String> cmdItems = new ArrayList<String>();
        if (restartString != null && restartString.length() > 0) {
            cmdItems.add(restartString);
        }

        if (runScript(command.getInterpreter(), cmdItems, runAs)) {
            showErrorAndExit(title + " failed.");
        }
        return false;
    }

    private boolean setAddLib() {
        // True when the instance library exists and is not yet in the library list, found by the
        // name with a space on each side in DSPLIBL output.
        boolean addLib = false;
        // test to see if liblist needs to be set
        if ((libName != null) && (new File(getLawiasp() + "/qsys.lib/" + libName + ".lib")).exists()) {
            addLib = true;
            //  Test to see if libList needs to be added
            List<String> output = new ArrayList<String>();
            Pattern pat = Pattern.compile(" " + libName + " ");
            Matcher m;
            Util.runiSeriesCmd(output, "DSPLIBL");

            for (String line : output) {
                m = pat.matcher(line);
                if (m.find()) {
                    addLib = false;
                    break;
                }
            }
        }
        return addLib;
    }

    private void addLib(List<String> cmd) {
        // Puts qsh, -c and "liblist -a <lib>; " at the front of the given list; the contains check
        // keeps repeated calls from adding it twice. Example: library APPLIB gives ["qsh", "-c",
        // "liblist -a APPLIB; ", ...].
        String liblistCmd = "liblist -a " + libName + "; ";
        if (cmd.contains(liblistCmd))
            return; //already set, nothing to do

        putLog("Adding " + libName + " to liblist.");
        cmd.add(0, "qsh");
        cmd.add(1, "-c");
        cmd.add(2, liblistCmd);
    }

    private boolean runScript(Interpreter interpreter, List<String> args, String runas) {
        // The environment is Util.getEnv() overlaid with the product's. On iSeries the library may
        // be added and QIBM_PASE_DESCRIPTOR_STDIO set to T. The interpreter's true result means
        // failure, and any exception also counts as failure.
        try {
            List<String> scriptCmd = args;

            /* set the product environment */
            Map<String,String> pbenv = new HashMap<String,String>(Util.getEnv());
            pbenv.putAll(this.product.getProcessEnvironment());
            if (isISeries()) {
                if (setAddLib())
                    addLib(interpreter.getBaseCommand());

                pbenv.put("QIBM_PASE_DESCRIPTOR_STDIO", "T");
                return interpreter.runScript(scriptCmd, pbenv, runas, this, true, fDebug);
            }
            /* Finally, launch the script */
            return interpreter.runScript(scriptCmd, pbenv, runas, this, false, fDebug);

        } catch (Exception e) {
            e.printStackTrace(System.err);
            return true;
        }
    }

    private String getRestartString() {
        // Read from the answers, so a value saved by setRestartString survives between runs.
        return this.product.getAnswer("RESTARTSTRING");
    }

    @Override
    public void setRestartString(String restartString) {
        //put the restart string where the scripts can see it
        Answers answers = this.product.getAnswers();
        // Saved at once so scripts reading the answers see it.
        answers.putPlainValue("RESTARTSTRING", restartString);
        try {
            answers.save();
        } catch (IOException e) {
            // nothing to do
        }
    }

    @Override
    public void clearRestartString() {
        //leave no trace of restart string in our answer
        Answers answers = this.product.getAnswers();
        answers.removeAnswers("RESTARTSTRING");
        try {
            answers.save();
        } catch (IOException e) {
            // nothing to do
        }
    }

    private void saveGlobalPerms(GlobalPerms globalPerms) {
        // Unchanged registries are not written; files are saved with owner assignment unless the
        // privilege is LOW.
        if (!globalPerms.hasChanged()) {
            return;
        }
        File file = product.getGlobalPermsFile();
        try {
            if (fDebug) {
                showDetail("Write global perms: " + file);
            }
            globalPerms.save(file, !requiredPrivilege.equalsIgnoreCase("LOW"));
        } catch (FileNotFoundException e) {
            // note that we should warn here but continue as it is not catastrophic
            showError("Could not write " + file);
        }
    }

    /**
     * After the installer has interviewed the user and successfully
     * tested for compliance, it is expected to copy the files to
     * the locations required. At that stage the bucket locations
     * are known so this method can be used to set the locations.
     * Until a package was set, there is nowhere to put the files.
     */
    protected void setBucketPaths() {
        InterviewContext context = product.getContext();
        //set all of the paths
        for (Bucket bucket : buckets.values()) {
            // With useBuckets false a value is expanded only as %NAME% variables, not through
            // other buckets. A missing value is recorded and the loop continues.
            String path = product.evalPath(bucket.value, context, false);
            if (path == null) {
                this.showErrorAndExit("No value for " + bucket.variable);
                continue;
            }
            bucket.setPath(path);
        }
    }

    protected void resetBucketPaths() {
        // Clears every bucket path and counter.
        Iterator<Bucket> i = buckets.values().iterator();
        while (i.hasNext()) {
            Bucket bucket = i.next();
            bucket.setPath(null);
        }
    }

    public void setInstallOption(InstallOption option) {
        // Maps the option type to InstallTypes, patch or full by package kind, resets every
        // component so actions follow the new type, and records OPTIONS.CUSTOM and
        // OPTIONS.INSTALLTYPE. Reselecting the same object does nothing, an unknown type leaves
        // installType null, and Restart also resets the registry's install ID.
        if (option == this.selectedOption) {
            return;
        }
        InstallTypes installType = null;
        this.selectedOption = (Option) option;
        if (this.selectedOption.isCustom())        installType = InstallTypes.CUSTOM;
        else if (this.selectedOption.isDelete())   installType = InstallTypes.DELETE_FULL;
        else if (this.selectedOption.isInstall())  installType = InstallTypes.INSTALL_FULL;
        else if (this.selectedOption.isReload())
            if (isPatchPackage()) installType = InstallTypes.RELOAD_PATCH;
            else                  installType = InstallTypes.RELOAD_FULL;
        else if (this.selectedOption.isRemove())   installType = InstallTypes.REMOVE_PATCH;
        else if (this.selectedOption.isRestart()) {
            if (isPatchPackage()) installType = InstallTypes.RESTART_PATCH;
            else                  installType = InstallTypes.RESTART_FULL;
            globalPerms.resetInstallID();
        } else if (this.selectedOption.isRevert()) installType = InstallTypes.REVERT_FULL;
        else if (this.selectedOption.isUpdate())
            if (isPatchPackage()) installType = InstallTypes.UPDATE_PATCH;
            else                  installType = InstallTypes.UPDATE_FULL;

        setInstallType(installType);

        for (Component c : getComponents()) {
            c.reset();
        }

        this.product.getAnswers().putPlainValue("OPTIONS.CUSTOM", this.selectedOption.isCustom() ? "TRUE" : "FALSE");
        this.product.getAnswers().putPlainValue("OPTIONS.INSTALLTYPE", installType == null ? "" : installType.toString());
    }

    public boolean previousInstallComplete() {
        // An install is incomplete when some component marked wanted still has CHANGED TRUE:
        // copyFiles set it and runInstallScripts has not cleared it. Both values must be exactly
        // TRUE.
        boolean previousInstallComplete = true;
        for (Component c : this.getComponents()) {
             String cSku = this.product.getAnswer("COMPONENT." + c.getSku());
             String cChanged = this.product.getAnswer("COMPONENT." + c.getSku() + ".CHANGED");
             if (cSku != null && cSku.equals("TRUE")) {
                 if (cChanged != null && cChanged.equals("TRUE"))
                     previousInstallComplete = false;
                 }
         }
         return previousInstallComplete;
     }

    /**
     * Sets the COMPONENT variable of the process environment that the install
     * scripts see, or removes it when the status is null.
     * @param componentStatus 
     */
    private void setInstanceEnv(String componentStatus) {
        // Changes the cached environment map in place, so every later script sees the value until
        // it changes again.
        Map<String,String> env = product.getProcessEnvironment();
        if (componentStatus != null)
            env.put("COMPONENT", componentStatus);
        else
            env.remove("COMPONENT");
    }

    /**
     * Set the given package by (case insensitive) name or sku.
     * Note, this is an important function because it ensures that we get
     * the right instance of the product.
     * @param pkgName
     * @return true if the package was found
     */
    protected boolean setPackage(String pkgName) {
        // Case-insensitive match on SKU or name; the first match wins and its product chain gets
        // its fixed instance names.
        for (Package p : this.packages) {
            if (p.getSku().equalsIgnoreCase(pkgName) || p.getName().equalsIgnoreCase(pkgName)) {
                this.pkg = p;
                this.product = p.getProduct();
                return true;
            }
        }
        return false;
    }

    protected String setTmpLibName(ZipFile zf, boolean restore) {
        String text;
        // Finds an entry whose name contains SV.FILE in any case. For a restore any entry counts
        // and the library name is the file name minus its seven-character suffix:
        // "tmp/x/BK_ABCSV.FILE" gives BK_ABC. Otherwise only top-level entries count: "ABCSV.FILE"
        // gives ABC. Returns the entry name, or "" when none.
        Pattern p = Pattern.compile("SV.FILE",Pattern.CASE_INSENSITIVE);
        Matcher m2;
        if (fDebug)
            putLog("jar file contains:");
        for (Enumeration<?> contents = zf.entries();contents.hasMoreElements();) {
            text = contents.nextElement().toString();
            if (fDebug)
                putLog("   " + text);
            m2 = p.matcher(text);
            if (m2.find()) {
                if (restore) {
                	tmpLibName = text.substring(text.lastIndexOf('/')+1, text.length()-7);
	            	return text;
                }
                else {
	                if (text.indexOf('/') > 0)
	                    continue;
	                tmpLibName = text.substring(0, text.length()-7);
	                return text;
                }
            }
        }
        return "";
    }  //setTmpLibName

	/**
	 * Marks the installation as failed, displays the error message and writes
	 * the failure to the log.
	 * 
	 * @param line
	 *          the error message to display.
	 * 
	 */
	protected void showErrorAndExit(String line) {
		// Does not exit: it marks the run failed, logs and prints the message and a failure line,
		// and returns. Callers that must stop add their own return or break.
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
		// Pauses are reported as errors, prefixed with the option.
		showErrorAndExit("[" + option + "] " + pauseMessage);
	}

	@Override
	public void showStatus(String line) {
	}
	@Override
	public void showTitle(String line) {
	}

	private void showTitleAndLog(String line) {
		// A blank line, then the time-stamped title in the log.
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
		// Fixes the environment, then runs the stop script if there is one.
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
		// Fixes the environment, then runs the finish script if there is one.
		product.fixEnv();
		runInstallerScript("Starting " + getProduct().getNameAndInstance(),
				getFinishScript());
	}

	protected void updateProgress(int percentage) throws CancelException {
	}


	private boolean valid(String hard) {
		// Empty or ALL always matches; otherwise the string must contain this OS's letter, so "AW"
		// passes on the W system.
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
		// Backs up this package's registered files before changes when BACKUPTYPE is ALL, or
		// PATCHES for a patch. Files come from components being added or removed, and a patch
		// backs up only files it also ships. Plain files go to a zip and, on iSeries, native
		// objects to a save file, but only when at least one plain file was found.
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
					// Unchanged components are dropped from the candidate set.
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

								// Directories and other kinds are not backed up.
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
					// Longest paths first, matching the deletion order.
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

					// The zip is named by the current install ID, which getPatchesToRemove and
					// processRemovePatch later look up.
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

		// Adds registry and answer files when present, then zips every path under its root-less
		// name into the backup for installId and sku. Unreadable files are reported and skipped;
		// failing to create the zip is an error. The list passed in is extended.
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
		// A new backup directory tree is secured together with its descendants.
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

		// Moves q objects and copies members into a backup library, saves it into a save file in
		// the temporary library, copies that to the scratch directory and adds it to backupFiles
		// for the zip. The name is BK_ plus up to five characters of tmpLibName: TMPLIB01 gives
		// BK_TMPLI and save file BK_TMPLISV, and setTmpLibName later reads BK_TMPLI back from
		// BK_TMPLISV.FILE, matching the saved library.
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
		// Leftover backup and temporary libraries are deleted and recreated empty.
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

			// q objects are moved, not copied, into the backup library.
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
			// Source files are only created empty in the backup library; members are copied in the
			// next loop.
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

		// Compression failures from CPROBJ are ignored.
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

		// Added so writeBackup puts the save file into the zip.
		backupFiles.add(tmpInstallDir + "/" + saveFile + ".FILE");

		// The backup library is deleted once saved.
		deleteLibrary(bkupLibName);
	}

	protected void deleteLibrary(String libName) {
		// Deletes only existing libraries, adding ASPDEV when an ASP is set.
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

		// Removes the link with rm through the native shell; nothing is done on Windows, and
		// failures are only printed.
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
		// A base package first deletes every other registered package, then itself.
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
		// Starts from "" and keeps the largest install ID by compareInstallId among the files the
		// registry knows.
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
		// Releases the lock before closing; does nothing when no log is open.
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
		// Orders by version, compared as compareVersions(other, this), then by deliverables; when
		// deliverables differ, by Perms time stamp and jar name. Equal versions with identical
		// deliverables compare as 0.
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

		// Combines version, deliverable paths and the Perms time stamp with jar name.
		final int prime = 31;
		int result = 1;
		result = prime * result + this.pkg.getVersion().hashCode();
		result = prime * result + this.hashDeliverables();
		result = prime * result + this.hashTimeStamp();
		return result;
	}
	
	private int hashDeliverables() {

		// Lower-cased component names and every target path, in list order; bucket paths must be
		// set.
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
		// Compares target paths of same-named components, ignoring case. Example: A ships x and y
		// and the other A ships y and z: y is shared, x and z differ, giving -1. Differences
		// without any shared file give 1.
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
		// Compares Perms entry time stamps, falling back to jar names as text; both jars need a
		// "Perms" entry.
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
