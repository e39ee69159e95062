package com.lorrovia.install;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.interview.InterviewVersionProfile;
import com.lorrovia.delivery.secure.PasswordGetter;
import com.lorrovia.delivery.secure.PasswordGetterConsole;
import com.lorrovia.delivery.util.CancelException;
import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.Util;
import com.lorrovia.install.scripting.InstallLogger;
import com.lorrovia.install.scripting.Interpreter;
import com.lorrovia.install.scripting.InterpreterException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URLClassLoader;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The core installation.
 */
public class Installer implements InstallLogger, Comparable<Object> {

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

        InputStream openFile(final String relativePath) throws IOException {
            if (path != null) { // working from local file system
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

    protected Map<String, Bucket> buckets = new TreeMap<String, Bucket>();
    protected Answers configFile = null;
    protected boolean fDebug = false;
    protected GlobalPerms globalPerms = null;
    protected PrintStream log = null;
    protected List<String> tmpLog = null;
    private FileLock logLock = null;
    private char osLetter;
    protected List<Package> packages = new ArrayList<Package>();
    protected Package pkg;
    protected Product product;
    private Option selectedOption = null;
    protected File tmpAnswerFile = null;
    protected File tmpInstallDir = null;
    protected ZipFile zipFile = null;
    protected static URLClassLoader jarClassLoader = null;
    protected String pt = "";
    protected String tmpLibName = null;
    protected String libName = null;
    protected InstallTypes installType = null;
    private List<String> tmpbackupFiles = new ArrayList<String>();
    private List<String> tmpbackupQFiles = new ArrayList<String>();
    private List<String> tmpbackupIFiles = new ArrayList<String>();
    private List<String> tmpbackupMFiles = new ArrayList<String>();
    protected List<InterviewVersionProfile> interviewLists = new ArrayList<InterviewVersionProfile>();
    protected Map<String, String> theList = new HashMap<String, String>();
    protected boolean isListingMode = false;
    protected Interpreter interpreter = null;
    protected String requiredPrivilege = "MEDIUM";
    protected List<String> diskSpaceSummary = new ArrayList<String>();
    protected long maxThreshold = 90L;
    protected static final long minDiskSpace = 104857600L;
    protected String tmpCfgBackupDir = "";
    protected boolean hasBackupConfigFiles = false;
    private boolean hasError = false;
    protected String password;
    private PasswordGetter passwordGetter = new PasswordGetterConsole();
    private boolean setupMode = false;

    /** Utility class for data delivery area */
    protected static class Bucket {
        private long bytes; // bytes moved into area.
        private int count; // number of files that have been moved in.
        private String path;
        private String value;
        private String variable;

        /** Constructor */
        Bucket(final String name, String value) {
            variable = name;
            this.value = value;
            path = null;
        }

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
            return "[" + variable + "=" + value + "=>" + path + "]";
        }
    }

    /** Utility class to store information about a file being delivered */
    protected static class BucketFile {
        String backupPolicy;
        Bucket bucket;
        String deployPath;
        public long fileSize;
        String hard;
        String mode;
        String mode2;
        String mode3;
        String overwritePolicy;
        private String owner;
        private String group;

        String scName; // subcomp name
        private boolean selected = false;
        String stagePath;
        String type;
        String version;

        Bucket bucketLink;
        String linkPath;

        private boolean defaultOwnerGroup = false;

        String showToPath() {
            return bucket.variable + "/" + deployPath;
        }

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

        void setSelected(final boolean value) {
            selected = value;
            if (value) // keep track of how much space it will use.
                bucket.addData(fileSize);
        }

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
        private String action;
        private String[] actions; // all actions allowed
        private ActionCommand checkCommand;
        private List<String> dependencies = new ArrayList<String>();
        private String description;
        private List<BucketFile> files;
        private ActionCommand installCommand;
        private String interviewFile;
        private String name;
        private Set<String> oldFiles;

        private ActionCommand removeCommand;
        private String required;
        private String sku;
        private String version;
        private int index = 0;

        private String interviewVersion;

        private String targetPlatform;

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
            if (null == dir)
                throw new IOException("Parent directory " + f.toString() + " does not exist.");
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
            dir.mkdir();
            if (!OsUtil.isWin()) {
                if (script != null) {
                    script.setPerms(dir.getPath(), Constants.getDirectoryPerms(), owner, group);
                }
            }
        }

        // Collect file paths for the current component for later use
        public void collectFilePaths(final List<String> filePaths) {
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
            InputStream from; // source
            final int totalFiles = files.size();
            int processedFiles = 0;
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
                            setChanged(true);
                            showDetail("Loading " + toPath);
                            putLog("Loading " + toPath + " " + file.version);
                            file.setBytesCopied(Util.copyFile(from, toFile));
                            from.close();
                            // create permissions with whatever we currently
                            // know about the file mode
                            globalPerms.putFile(toPath, name, sku, file.type, file.getOwner() + ":" + file.getGroup(),
                                    file.mode, file.mode2, file.mode3, file.version, file.linkPath);
                        } catch (final IOException e) {
                            fatalErrors++;
                            showError("Failed to load " + file.stagePath + " to " + toPath + " - " + e.getMessage());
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
                            script.setPerms(toPath, mode, owner, group);
                        } catch (final IOException e) {
                            throw new CancelException(e.getMessage());
                        }
                    }

                } else if (file.isIFile()) {
                    if (tmpLibName == null) {
                        fatalErrors++;
                        showError("Name of temporary library unknown");
                        continue; // next file
                    }

                    iFileName = getIFileName(toPath);
                    setChanged(true);
                    showDetail("Loading " + toPath);
                    putLog("Loading " + toPath + " " + file.version);

                    myLibName = getLibName(toPath);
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

                    createIFile(iFileName, myLibName, file.getOwner());

                    if (toFile.exists()) {
                        processISeriesCommand("RMVM FILE(" + myLibName + "/" + iFileName + ") MBR(" + mFileName + ")",
                                true);
                        showDetailAndLog(toFile + " deleted.");
                    }

                    if (tmpLibName != null) {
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

                    if (!new File(getLawiasp() + "/QSYS.LIB/" + myLibName + ".LIB").exists()) { // library does
                        // not exist?
                        if (isPatchPackage()) { // If patching, library must
                            // exist already
                            showErrorAndExit("The library " + myLibName + " does not exist");
                        }
                    }
                    createLibrary(myLibName);

                    if (toFile.exists()) {
                        if (toFile.delete())
                            showDetailAndLog(toFile + " deleted.");
                        else
                            showError("Unable to delete " + toFile);
                    }

                    final File tmpFile = new File(
                            getLawiasp() + "/qsys.lib/" + tmpLibName + ".lib/" + qFileName + "." + extension);

                    if (tmpFile.exists()) {
                        if (!(Util.moveFile(tmpFile.toString(), toPath, false))) {
                            globalPerms.putFile(toPath, name, sku, file.type, file.owner, file.mode, file.mode2,
                                    file.mode3, file.version, file.linkPath);
                            processISeriesCommand(
                                    "CHGOBJOWN OBJ(" + libName + "/" + qFileName + ") OBJTYPE(*" + extension
                                            + ") NEWOWN(" + file.getOwner() + ")",
                                    true);

                            if (file.getOwner().equals("qsecofr")) { // programs
                                // owned by
                                // qsecofr
                                // run under
                                // *OWNER
                                processISeriesCommand(
                                        "CHGPGM PGM(" + libName + "/" + qFileName + ") USRPRF(*OWNER)", true);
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
            int fatalErrors = 0;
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

        public int getInterviewFileVersion() {
            return interviewVersion != null && !interviewVersion.equals("") ? Integer.parseInt(interviewVersion) : 0;
        }

        public boolean hasChanged() {
            final String tag = COMPONENT_STATUS_VARIABLE + "." + sku.toUpperCase() + ".CHANGED";
            final String value = product.getAnswer(tag, "FALSE");
            return (value.equalsIgnoreCase("TRUE"));
        }

        public boolean isAddRequested() {
            final String a = getAction();
            return a.equals("Add") || a.equals("Update") || a.equals("Reload") || a.equals("Revert");
        }
    }
}
