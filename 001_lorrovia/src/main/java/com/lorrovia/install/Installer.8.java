package com.lorrovia.install;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.interview.InterviewContext;
import com.lorrovia.delivery.util.CancelException;
import com.lorrovia.delivery.util.Util;
import com.lorrovia.install.scripting.InstallLogger;
import com.lorrovia.install.scripting.Interpreter;
import com.lorrovia.install.scripting.InterpreterException;
import com.lorrovia.install.scripting.ScriptUtil;
import com.lorrovia.install.scripting.UnimplementedInterpreterException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class Installer implements InstallLogger, Comparable<Object> {
    
    /** Install types */
    public enum InstallTypes {
        INSTALL_FULL,  // Install or extract package
        UPDATE_FULL,   // Update package
        DELETE_FULL,   // Uninstall/delete package
        RELOAD_FULL,   // Reload package
        RESTART_FULL,
        REVERT_FULL,
        CUSTOM,        // Custom package update
        UPDATE_PATCH,  // Update Patch 
        RELOAD_PATCH,  // Reload patch
        REMOVE_PATCH,  // Remove Patch
        RESTART_PATCH,
        BATCH_PATCH    // Batch patch update
    }

    protected Map<String,Bucket> buckets = new TreeMap<String,Bucket>();
    protected GlobalPerms globalPerms = null;
    protected List<Package> packages = new ArrayList<Package>();
    protected Package pkg;
    protected Product product;

    private Option selectedOption = null; 
    protected File tmpInstallDir = null;

    protected boolean fDebug = false;

    protected PrintStream log = null;

    protected ZipFile zipFile = null;

    protected String tmpLibName = null, libName = null;
    protected InstallTypes installType = null;

    /** Security privilege class required to run this install */
    protected String requiredPrivilege = "MEDIUM";
    protected boolean hasBackupConfigFiles = false;
    
    /** An install-time file system slot named by a variable, with running tallies of bytes and files */
    protected static class Bucket {
        private long bytes;
        private int count;
        private String path, value, variable;

        Bucket(String name, String value) {
            this.variable = name;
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

        /** Makes a path of the bucket with the given path fragment */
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

        /** Clear our running tallies; typically before a recount */
        public void clear() {
            bytes = 0;
            count = 0;
        }

        /** Sets our path and clears our running tallies */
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
    }  //class Bucket
    
    /** Abstraction for a reader/access to files that is either an OS file or a file in an archive */
    protected static class FileAccess {

        private String path = null;
        private ZipFile zip = null;

        /** File access that is a OS file in the given directory */
        public FileAccess(String path) {
            this.path = path;
        }

        /** File access that is a file entry in the given archive */
        public FileAccess(ZipFile zip) {
            this.zip = zip;
        }

        /**
         * Opens an input stream with the given file name. If accessed as
         * an OS file, the name is taken relative to the directory. If accessed
         * as a file entry in an archive, the name is used to look up the entry
         * directly.
         * 
         * @param name
         * @return An input stream (which must be closed when done), or null if neither source is set
         * @throws IOException 
         */
        InputStream openFile(String name) throws IOException {

            if (this.path != null) {
                return new FileInputStream(Util.fixPath(this.path + "/" + name));
            }

            if (this.zip != null) {
                ZipEntry zipEntry = zip.getEntry(name);
                if (zipEntry == null) {
                    throw new FileNotFoundException(name);
                }
                return zip.getInputStream(zipEntry);
            }

            return null;
        }
    }  //class FileAccess

    /**
     * Restore native QSys Object that was backed up
     * @param fi - the backed up file
     * @param user - the new owner
     */
    protected boolean restoreQFile(GlobalPerms.FileInfo fi, String user) {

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
        putLog("Error: " + line);
        if (log != null)
            log.flush();
    }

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

        hasBackupConfigFiles = secureConfigFiles();

        try {
            String installCfg = product.getAnswerFileName();
            if (fDebug) {
                showDetailAndLog("Write answers to " + installCfg);
            }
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
        if (globalPerms.isEmptyPackage(pkg.getName()))
            return;  // No components to run

        int totalComponents = getComponents().size() + 2;
        int processedComponents = 0;

        // Until some component has configured the instance, the environment
        // is fixed up again after each component.
        boolean configuredEnv = product.instanceExists();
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
                        answers.load();
                        c.setConfigured(true);
                        c.setChanged(false);
                        c.setInterviewVersion();
                        answers.save();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }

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
        String liblistCmd = "liblist -a " + libName + "; ";
        if (cmd.contains(liblistCmd))
            return; //already set, nothing to do

        putLog("Adding " + libName + " to liblist.");
        cmd.add(0, "qsh");
        cmd.add(1, "-c");
        cmd.add(2, liblistCmd);
    }

    private boolean runScript(Interpreter interpreter, List<String> args, String runas) {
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
        return this.product.getAnswer("RESTARTSTRING");
    }

    @Override
    public void setRestartString(String restartString) {
        //put the restart string where the scripts can see it
        Answers answers = this.product.getAnswers();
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
            String path = product.evalPath(bucket.value, context, false);
            if (path == null) {
                this.showErrorAndExit("No value for " + bucket.variable);
                continue;
            }
            bucket.setPath(path);
        }
    }

    protected void resetBucketPaths() {
        Iterator<Bucket> i = buckets.values().iterator();
        while (i.hasNext()) {
            Bucket bucket = i.next();
            bucket.setPath(null);
        }
    }

    public void setInstallOption(InstallOption option) {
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
        this.product.getAnswers().putPlainValue("OPTIONS.INSTALLTYPE", installType.toString());
    }

    public boolean previousInstallComplete() {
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

}  //class Installer
