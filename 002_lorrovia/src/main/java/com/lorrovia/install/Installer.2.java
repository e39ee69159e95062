/*
 * Holds one product's deployment state and, through the inner Component class, decides what to do
 * with each packaged component, which of its files to lay down, and which files left by an earlier
 * deployment to delete. A Component works out its action lazily from the outer installType and
 * from answers stored under keys such as COMPONENT.<sku>.CONFIGURED, and it checks installed file
 * versions through the shared globalPerms records. Files are copied from a staging directory or a
 * zip through FileAccess. selectFiles must run before deleteOldFiles, because only selectFiles
 * fills the set of leftover files. Option describes one install choice by its type string and the
 * SKUs it depends on.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Installer implements Comparable
{

   /**
    * When true, wasSuperseded prints the two versions that decided its result.
    */
   protected boolean               fDebug                 = false;
   /**
    * Installed-file and component records that are shared by every Component; setup reads it only
    * for the CUSTOM install type and tolerates null there.
    */
   protected GlobalPerms           globalPerms            = null;
   protected Product product;

   /**
    * Install type string that selects the branch in Component.setup; null means a plain first
    * install that defaults to Add.
    */
   protected String installType = null;

   /**
    * One deliverable unit of the product, identified by sku, with its package file list and
    * optional check, install and remove commands.
    */
   public class Component implements InstallComponent
    {
        /**
         * Filled lazily by setup on the first getAction call; it is recomputed only after reset
         * clears actions.
         */
        private String action; // The action assigned to the component towards deploying it
        private String[] actions; // The actions available for the component to consider
        private String description;
        private List files;
        private String interviewFile;
        private String name;
        private String required;
        private String sku;
        private String version;
        /**
         * Null until selectFiles runs; after that it holds the paths recorded for this component
         * that no package file maps to.
         */
        private Set oldFiles;   // (String) Files in current deployment that belong to this package but
                               // aren't in the new package
        private int index = 0;                                                   
        private String checkCommand;
        private String checkCommandRunAs;
        private String installCommand;
        private String installCommandRunAs;
        private String removeCommand;
        private String removeCommandRunAs;

        /**
         * Delete component's files as computed by selectFiles().
         * These files will typically belong to a previous deployment,
         * but not have been lain down in the context of this deployement.
         * Fatal if files cant be deleted.
         * @param globalPerms Permissions of current deployment
         */
        public void deleteOldFiles(GlobalPerms globalPerms ) { 
            // Each file that could not be deleted is counted, and the loop goes on, so every
            // deletable file is removed before the cancel is thrown.
            int fatalErrors = 0;
            // Delete in order of file length, i.e. deepest files first.
            ArrayList files = new ArrayList(oldFiles);
            // Sorting longer paths first puts /a/b/c.txt (length 10) ahead of /a/b (length 4), so
            // a directory is reached only after its own files are gone and can then be empty
            // enough to delete.
            Collections.sort(files, new Comparator() {
                public int compare(Object a, Object b) {
                    return ((String)b).length() - ((String)a).length();
                }
            });
            // Avoid deleting other components' files
            for (Iterator it = files.iterator(); it.hasNext(); ) {
                String filePath = (String)it.next();
                File target = new File(filePath);
                if (target.isDirectory() && target.list().length > 0) {
                    // don't bother deleting directories if they are not empty
                    continue;
                }
                // The owner recorded in globalPerms must match this component's name, ignoring
                // case; paths now owned by another component are left in place.
                if (!name.equalsIgnoreCase(globalPerms.getFileComponent(filePath))) {
                    // don't delete anything that i have not deployed
                    continue;
                }
                putLog("Deleting " + filePath);
                // The record is dropped before the delete is attempted, so a failed delete still
                // leaves no record, and a path that is already missing on disk only loses its
                // record.
                globalPerms.removeFile(filePath);
                if (target.exists() &&!target.delete()) {
                    fatalErrors++;
                    showError("Could not delete file " + filePath);
                }
            }
            if (fatalErrors > 0) {
                throw new CancelException("Fatal: Not all files were deleted");
            }
        }
        
        /**
         * True when the package has any files, unless instanceIsKnown is set and the component is
         * neither configured nor wanted. isWanted defaults to true here, so a missing wanted
         * answer keeps the result true.
         */
        public boolean hasDeliverables(boolean instanceIsKnown) 
        {
            boolean hasDeliverables = false;
            if (files.size() > 0) {
                hasDeliverables = true;
            }
            if (instanceIsKnown && !isConfigured() && !isWanted(true)) {
                hasDeliverables = false;
            }
            return hasDeliverables;
        }
        /**
         * Fetch the action assigned to the component towards deploying it.
         */
        public String getAction() { setup(); return action; }
        /**
         * Returns the field as it is, which stays null until setup has run through getAction or
         * reset.
         */
        public String[] getActions()   { return actions; }
        public String getCheckCommand() { return checkCommand; }
        public String getCheckCommandRunAs() { return checkCommandRunAs; }
        public String getDescription() { return description; }
        public List getFiles()    { return files; }
        public int getIndex() { return index; }
        public String getInstallCommand() { return installCommand; }
        public String getInstallCommandRunAs() { return installCommandRunAs; } 
        /**
         * Returns null for a missing or empty install command; otherwise the path is resolved
         * against the deployment by fixDeployPath.
         */
        public File getInstallScript() { 
            if (installCommand == null || installCommand.equals("")) { return null ;}
            return fixDeployPath(installCommand);  
        }
        public File getInterviewFile() {
            if (interviewFile == null || interviewFile.equals("")) { return null ;}
            return loadInstallFile(interviewFile); 
        }        
        /**
         * Get the name of the component.
         */
        public String getName() {
            return name;
        }
        public String getRemoveCommand() { return removeCommand; }
        public String getRemoveCommandRunAs() { return removeCommandRunAs; } 
        public File getRemoveScript() { 
            // Reads the remove-script path that setConfigured(true) stored under
            // COMPONENT.<sku>.DELETESCRIPT; with no such answer there is no script.
            String tag = new StringBuffer().append("COMPONENT.").append(sku).append(".DELETESCRIPT").toString();
            String answer = product.getAnswer(tag, null);
            if (answer == null) { return null; }
            return new File(answer);  
        }
        public String getSku() { return sku; }
        public String getVersion()  {    return version;   }
        
        /**
         * Tells whether component contains files that were changed by the install script
         * @return true if component changed files.
         */
        public boolean hasChanged() 
        {
            // The sku is upper-cased for this key, so sku "abc" reads COMPONENT.ABC.CHANGED; a
            // missing answer counts as FALSE.
            String tag = new StringBuffer().append("COMPONENT.").append(sku.toUpperCase()).append(".CHANGED").toString();
            String value = product.getAnswer(tag, "FALSE");
            return value.equalsIgnoreCase("TRUE");            
        }
        /**
         * Tells if the component's action lays down its deliverables
         * (Add, Update, Reload or Revert).
         */
        public boolean isAddRequested()
        {
            // These four actions write files; Remove, No Change and Omit do not.
            String  current = getAction();
            return ( current.equals("Add") 
                    || current.equals("Update")
                    || current.equals("Reload")
                    || current.equals("Revert"));
        }

        /**
         * Check if the component is recorded as configured in the answers.
         */ 
        public boolean isConfigured()
        { 
            // Reads COMPONENT.<SKU>.CONFIGURED with the sku upper-cased; any value other than
            // TRUE, in any case, including a missing answer, means not configured.
            String tag = new StringBuffer().append("COMPONENT.").append(sku.toUpperCase()).append(".CONFIGURED").toString();
            String value = product.getAnswer(tag, "FALSE");
            return value.equalsIgnoreCase("TRUE");
        }
        public boolean isRemoveRequested() {return (getAction().equals("Remove"));}
        public boolean isRevertRequested() {return (getAction().equals("Revert")); }   
        /**
         * Both No Change (something already deployed is kept) and Omit (not installed) leave the
         * component untouched.
         */
        public boolean isNoOpRequested() { return ( getAction().equals("No Change") || getAction().equals("Omit") ); }
        public boolean isRequired()    {  return required.equalsIgnoreCase("YES"); }

        public boolean isWanted(boolean dflt) {
            // The wanted flag is keyed by the bare sku, COMPONENT.<sku>; dflt is returned only
            // when no answer exists at all.
            String answer = product.getAnswer(new StringBuffer().append("COMPONENT.").append(sku).toString());
            if (answer == null) {
                return dflt;
            }
            return answer.equalsIgnoreCase("TRUE");
        }
        /**
         * Load the revision's files into the specified install directory.
         *
         * @param  access      a ZipFile or directory path that contains the package files.
         * @param  dir         an absolute path to the install directory.
         * @param  relativePath  a relative path in the form var/XXX.
         */
        public void loadInstall(FileAccess access, String dir, String relativePath)  {
            for (Iterator iterator = files.iterator(); iterator.hasNext(); ) {
                BucketFile file = (BucketFile)iterator.next();
                // The deploy path is prefixed with the bucket variable: variable "var" and
                // deployPath "app/x.jar" give "var/app/x.jar", which matches relativePath
                // "var/app" and is written to dir/var/app/x.jar.
                String deployPath = new StringBuffer().append(file.bucket.variable).append("/").append(file.deployPath).toString();
                // Only plain files under the requested subtree are copied; directory entries are
                // created implicitly by mkdirs on a file's parent.
                if (deployPath.startsWith(relativePath) && file.isFile()) {
                    File toFile = new File(Util.fixPath(new StringBuffer().append(dir).append("/").append(deployPath).toString()));
                    File parent = toFile.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    InputStream from = null;
                    try {
                        from = access.openFile(file.stagePath);
                        Util.copyFile(from, toFile);
                        from.close();
                        // Permissions are tightened only after a complete copy and close, so a
                        // file that failed to copy is not secured.
                        FileUtil.securePath(toFile, false);
                    } catch (IOException ioex) {
                        if (from != null) {
                            try { 
                                from.close(); 
                            } catch (IOException ioex1) { }
                        }
                    }
                }
            }
        }
        /**
         * Create a symbolic link [to -> from]. Supported on UNIX only.
         * Implementation relies on ln -s
         * 
         * Non-critical errors will be registered but not abort the installation process
         * 
         * @param  to    path the link points to
         * @param  from  path of the link itself
         * 
         * @return int Rtn Code from ln call
         */
        public int makeSymbolicLink(String to, String from){
            List log = new ArrayList();
            int ret=0;
            try {
                // A forward-slash separator is taken as a UNIX host where ln exists; on other
                // hosts nothing is created and 0 is returned.
                if (File.separatorChar == '/') {
                    File sysLink = new File(from);
                    File lnkDir = new File(sysLink.getParent());
                    if(!lnkDir.exists() ) {
                        // mkdir creates only the last directory level, so the link's grandparent
                        // directory has to exist already.
                        lnkDir.mkdir();
                    }
                    showDetailAndLog(new StringBuffer().append("Creating symbolic link: ").append(from).append(" -> ").append(to).toString());
                    // The -f flag replaces an existing link or file at the link path, so
                    // re-running the install repoints the link rather than failing.
                    ret = Util.runCommand(new String[] {"ln", "-fs", to, from}, null, log, true);
                } else {              
                    System.out.println("Unable to create a shortcut on windows.");
                    ret=0;  /* Return a 0 back since non-critical */
                }       
            } catch (Exception ex) {
                // ret keeps its value from before the exception, 0 when runCommand never returned,
                // so the output dump below does not run in that case.
                System.out.println(new StringBuffer().append("Failed setting symbolic link: ").append(from).append(" -> ").append(to).toString());        
            }
            // log and return an error if the link failed
            if (ret != 0) {
                showDetailAndLog("Error: problem creating symbolic link");
                for (Iterator iterator = log.iterator(); iterator.hasNext(); ) {
                    String line = (String)iterator.next();
                    putLog(line);
                }
            }
            return ret;                                 
        }
        public void removeConfig() {
            Answers answers = product.getAnswers();
            removeConfig(answers);
        }
        public void removeConfig(Answers answers){
            // The escaped dots make these patterns: the first matches the wanted flag
            // COMPONENT.<SKU> itself, the second every sub-key under it, such as CONFIGURED,
            // CHANGED and DELETESCRIPT.
            answers.removeAnswers(new StringBuffer().append("COMPONENT\\.").append(sku.toUpperCase()).toString());
            answers.removeAnswers(new StringBuffer().append("COMPONENT\\.").append(sku.toUpperCase()).append("\\..*").toString());
        }       
        /**
         * reset component for reconfiguation
         */
        public void reset() 
        {
            // Clearing actions is what lets setup run its body again, and it overwrites action
            // with a fresh default for the current installType and answers.
            actions = null;     // force recalc of actions option
            setup();
        }


        /**
         * Compare existing version versus package delivery version
         * @param globalPerms GlobalPerm for all installed files 
         * @return true if all the deliverables inventory as installed have same version.
         */
        public boolean hasCurrentInstalledDeliverables( GlobalPerms globalPerms ) 
        {
            boolean ok = true;
            for (Iterator iterator = files.iterator(); iterator.hasNext();) {
                BucketFile file = (BucketFile)iterator.next();
                GlobalPerms.FileInfo existingFile = globalPerms.getFile(file.getToPath() );
                // Directory entries (type "d") carry no version and are skipped; a file missing
                // from globalPerms or with any version difference ends the scan with false. An
                // empty file list gives true.
                if (file.type.equals("d")==false && 
                        ( existingFile==null 
                          ||  compareVersions(existingFile.getFileVersion(), file.version) != 0 )) {
                    ok = false;
                    break;
                }
            }
            return ok;
        }
        /**
         * Was package superseded by existing deployment.
         *     Directories are not considered since they have no version associated.
         * @param globalPerms GlobalPerm for all installed files 
         * @return True if superseded. false otherwise
         */
        public boolean wasSuperseded( GlobalPerms globalPerms ){ 
            for (Iterator iterator = files.iterator(); iterator.hasNext();) {
                BucketFile file = (BucketFile)iterator.next();             
                GlobalPerms.FileInfo existingFile = globalPerms.getFile(file.getToPath());
                // Directories, files never recorded as installed, and files whose policy is
                // OVERWRITE_NEVER cannot decide the result.
                if (file.isDirectory() || existingFile == null) {
                    continue;
                }
                if (file.overwritePolicy.equals("OVERWRITE_NEVER")) {
                    // OVERWRITE_NEVER Policy specified
                    continue;
                }
                // The first file for which compareVersions(installed, packaged) is negative ends
                // the scan with true; zero or positive results let the scan continue.
                int iVersionCompare = compareVersions(existingFile.getFileVersion(), 
                        file.version);
                if (iVersionCompare < 0) {
                    if (fDebug) {
                        showError(new StringBuffer().append("This package contains ").append(file.getToPath()).append(" : version ").append(file.version).toString());
                        showError(new StringBuffer().append("Existing file version is ").append(existingFile.getFileVersion()).toString());
                    }
                    return true;                    
                }
            }
            return false;
        }
        /**
         * Apply patch policy to select proposed deliverables file for deployment.
         * A revert action selects existing files regardless of version.
         *  
         * @param globalPerms GlobalPerm for all installed files
         * @return Set of existing files installed by prior deployment not also found in the proposed package
         */
        public Set selectFiles( GlobalPerms globalPerms ) 
        {
            // A patch package starts from an empty set, so it never schedules files for deletion.
            // A full package starts from every path recorded for this component.
            oldFiles = new HashSet();    
            if (isPatchPackage() == false) {
                oldFiles.addAll( globalPerms.getFilesForComponent( getName() ) );
            }     
            for (Iterator iterator = files.iterator(); iterator.hasNext();) {
                BucketFile file = (BucketFile)iterator.next();             
                // Every file is first deselected, so a file is laid down only when one of the
                // branches below selects it again.
                file.setSelected(false);
                File toFile = new File(file.getToPath());
                // Removing each package target leaves in oldFiles only the paths that belonged to
                // the earlier deployment and are absent from this package.
                oldFiles.remove(toFile.getPath()); 
                if ( file.isFile() || file.isQFile() || file.isIFile() || file.isMFile()) {           
                    if (toFile.exists()) {
                        String policy = file.overwritePolicy;
                        // For an existing target the policy is checked first: ALWAYS overwrites
                        // and NEVER keeps, before the action or the versions are looked at.
                        if(policy.equals("OVERWRITE_ALWAYS")) {
                            file.setSelected(true);
                        } else if(policy.equals("OVERWRITE_NEVER")) {
                            // existing file is kept
                        } else if (getAction()=="Revert"){ 
                            file.setSelected(true);
                        }
                        else {
                            GlobalPerms.FileInfo fileInfo = globalPerms.getFile(toFile.getPath());                                                                      
                            if(fileInfo != null) {
                                // The comparison runs packaged against installed, the reverse of
                                // the order used by wasSuperseded and
                                // hasCurrentInstalledDeliverables.
                                int iVersionCompare = compareVersions(file.version, fileInfo.getFileVersion());
                                if (iVersionCompare >= 0 &&
                                       getAction() == "Reload")
                                {
                                    file.setSelected(true);
                                }
                                else if ( !(iVersionCompare > 0 && policy.equals("OVERWRITE_SAME_AND_OLDER"))
                                            && !(iVersionCompare>=0 && policy.equals("OVERWRITE_STRICTLY_OLDER"))){
                                    file.setSelected(true);
                                }
                            }
                            else {
                                // An existing file that globalPerms has no record of is
                                // overwritten.
                                file.setSelected(true);
                            }
                        }
                    } else {
                        file.setSelected(true);
                    }   
                }
                else if(toFile.exists() == false) {
                    file.setSelected(true);
                }   
            }
            return oldFiles;
        }
        public void setAction(   String action) {  this.action = action;  }
        /**
         * Indexes into getActions(), so setup must already have filled actions, for example
         * through an earlier getAction call.
         */
        public void setAction( int index) {  action = getActions()[index];  }
        public void setChanged( boolean arg ) {
            Answers answers = product.getAnswers();
            // Unlike isChanged's lookup, this key uses the sku as given, not upper-cased.
            String tag = new StringBuffer().append("COMPONENT.").append(sku).append(".CHANGED").toString();
            answers.putAnswer(tag, arg ? "TRUE" : "FALSE", false);
        }
        public void setCheckCommand( String installCommand,  String installCommandRunAs) {
            this.checkCommand = installCommand;
            this.checkCommandRunAs = installCommandRunAs;
        }
        public void setConfigured(   boolean arg) {
            Answers answers = product.getAnswers();
            String tag = new StringBuffer().append("COMPONENT.").append(sku).append(".CONFIGURED").toString();
            answers.putAnswer(tag, arg ? "TRUE" : "FALSE", false);

            // Only marking the component configured records the remove script path, so
            // getRemoveScript can find it after the package is gone; the path is empty when
            // fixDeployPath yields null.
            if (arg == true) {
                tag = new StringBuffer().append("COMPONENT.").append(sku).append(".DELETESCRIPT").toString();
                File path = fixDeployPath(removeCommand);
                if(path != null) {
                    answers.putAnswer(tag, path.toString(), false);
                } else {
                    answers.putAnswer(tag, "", false);
                }
            }
        }
        public void setIndex( int arg ) {  index = arg;  }
        public void setInstallCommand( String installCommand,  String installCommandRunAs) {
            this.installCommand = installCommand;
            this.installCommandRunAs = installCommandRunAs;
        }
        public void setRemoveCommand( String removeCommand,  String removeCommandRunAs) {
            this.removeCommand = removeCommand;
            this.removeCommandRunAs = removeCommandRunAs;
        }
        /**
         * Define component name's action (select from default or by index) 
         * and the associated list of actions
         * This is done once so that the component remains associated with the action.
         */
        private void setup() 
        {
            // setup returns early once actions is set, so the chosen action sticks across calls
            // until reset clears actions.
            if (actions != null) {return;}
            if (installType == null)
            {                                                 
                setAction("Add");
                if (isRequired()) {
                    actions = InstallComponent.requiredAddActions;
                } else {
                    actions = InstallComponent.addActions;
                }
            }
            else if (installType.equals("BATCH_PATCH") 
                        || installType.equals("UPDATE_PATCH"))
            {
                // Patch types update or reload a component only if it is already configured and
                // still has deliverables; every other component is marked No Change.
                if (isConfigured() &&  hasDeliverables( true ) ) 
                { 
                    setAction("Update"); 
                }                
                else { 
                    setAction("No Change");                    
                }
            } 
            else if (installType.equals("RELOAD_PATCH")) 
            {
                if (isConfigured() &&  hasDeliverables( true ) ) 
                { 
                    setAction("Reload"); 
                }                
                else { 
                    setAction("No Change");
                }
            }          
            else if (installType.equals("RESTART_PATCH")  
                    || installType.equals("RESTART_FULL"))
            {
                setAction("No Change"); 
            }
            else if (installType.equals("INSTALL_FULL"))
            {
                // Full install types act on a component that is configured, wanted (default true),
                // or required; otherwise it is Omit for a fresh install and No Change for the
                // other full types.
                if (isConfigured() || isWanted(true) || isRequired()) { setAction("Add");  }
                else { setAction("Omit");  }
            }
            else if (installType.equals("UPDATE_FULL")) 
            {
                if (isConfigured() || isWanted(true) || isRequired()) { setAction("Update");  }
                else { setAction("No Change");  }
            }
            else if (installType.equals("RELOAD_FULL")) 
            {
                if (isConfigured() || isWanted(true) || isRequired()) { setAction("Reload");  }
                else { setAction("No Change");  }
            }          
            else if (installType.equals("REVERT_FULL")) 
            {
                if (isConfigured() || isWanted(true) || isRequired()) { setAction("Revert");  }
                else { setAction("No Change");  }
            }            
            else if (installType.equals("CUSTOM"))
            {
                // version stays null when globalPerms is absent or has no record for this
                // component name; that null is still passed to compareVersions.
                String version = null;
                if (globalPerms != null) {
                    GlobalPerms.Info info = globalPerms.getComponentInfo(name);
                    if (info != null) { version = info.getVersion();  }
                }                                            

                if (isConfigured()) {
                    // The installed version is compared with this package's version: 0 gives
                    // Reload, negative gives Revert, positive gives Update, and each choice comes
                    // with its own action list, required or optional.
                    if (compareVersions(version, this.version) == 0) { 
                        setAction("Reload"); 
                        if (isRequired()) {
                            actions = InstallComponent.requiredReloadActions;
                        } else {
                            actions = InstallComponent.reloadActions;
                        }
                    }
                    else if (compareVersions(version, this.version) < 0) { 
                        setAction("Revert"); 
                        if (isRequired()) {
                            actions = InstallComponent.requiredRevertActions;
                        } else {
                            actions = InstallComponent.revertActions;
                        }
                    }
                    else { 
                        setAction("Update"); 
                        if (isRequired()) {
                            actions = InstallComponent.requiredUpdateActions;
                        } else {
                            actions = InstallComponent.updateActions;
                        }
                    }
                } 
                else {                                                             
                    setAction("Add"); 

                    if (isRequired()) {
                        actions = InstallComponent.requiredAddActions;
                    } else {
                        actions = InstallComponent.addActions;
                    }
                }
            } 

            // Only the null and CUSTOM install types fill actions above, so every other type lands
            // here and gets the required add list, which also keeps setup from running again.
            if (actions == null)
            {
		// fall back to the required add actions
		actions = InstallComponent.requiredAddActions;
            }
        }
        public void setWanted( boolean arg) {
            // Writes the same bare-sku key that isWanted reads, so TRUE or FALSE here overrides
            // isWanted's default.
            String tag = new StringBuffer().append("COMPONENT.").append(sku).toString();
            product.getAnswers().putAnswer(tag, arg ? "TRUE" : "FALSE", false);
        }   
    }
   



    /**
     * Opens package entries either from a directory tree or from a zip, depending on which
     * constructor was used.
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

        InputStream openFile(String relativePath) throws IOException {
            // A directory path takes precedence; relativePath is appended after a slash and
            // normalized by Util.fixPath.
            if (path != null) {
                return new FileInputStream(Util.fixPath(new StringBuffer().append(path).append("/").append(relativePath).toString()));
            } else if (zip != null) {
                ZipEntry entry = zip.getEntry(relativePath);
                if (entry == null) {
                    // A missing zip entry becomes FileNotFoundException, which loadInstall catches
                    // as an IOException and then skips that file.
                    throw new FileNotFoundException(relativePath);
                }
                return zip.getInputStream(entry);
            }
            // With neither a path nor a zip set, no stream is opened.
            return null;
        }
    }





    /**
     * An install choice whose behaviour is given by its type string, which is matched against the
     * constants below.
     */
    protected static class Option implements InstallOption {
      public static final String REVISION_ID = "$Id: Installer.java,v 1.76.2.16.2.29 2009/02/12 20:59:41 builder Exp $";
      public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

        static final String CUSTOM = "CUSTOM";
        static final String DELETE = "DELETE";
        static final String INSTALL = "INSTALL";
        static final String UPDATE = "UPDATE";
        static final String REMOVE = "REMOVE";
        static final String RELOAD = "RELOAD";
        static final String RESTART = "RESTART";
        static final String REVERT = "REVERT";
        static final String NONE = "NONE";

        /**
         * Holds component SKUs; getDependencies hands out this same list, so changes made by
         * callers show up in hasDependency.
         */
        private List dependencies = new ArrayList();
        private String description;
        private String name;
        private String type;


        public Option(
                String name,
                String description,
                String type)  {

            this.name = name;
            this.description = description;
            this.type = type;
        }


        public void addDependency(String sku) {
            dependencies.add(sku);
        }


        /**
         * These overloads take an InstallOption or a String, not Object, so they compare type
         * strings only when called with those argument types.
         */
        public boolean equals(InstallOption option) {
            return equals(option.getType());
        }


        public boolean equals(String type) {
            // Throws if type was constructed as null; the is* checks below all go through here.
            return this.type.equals(type);
        }


        public List getDependencies() {
            return dependencies;
        }


        public String getDescription() {
            return description;
        }


        public String getName() {
            return name;
        }


        public String getType() {
            return type;
        }


        public boolean isCustom() {
            return equals(CUSTOM);
        }


        public boolean isDelete() {
            return equals(DELETE);
        }


        public boolean isInstall() {
            return equals(INSTALL);
        }


        public boolean isNone() {
            return equals(NONE);
        }


        public boolean isReload() {
            return equals(RELOAD);
        }


        public boolean isRemove() {
            return equals(REMOVE);
        }


        public boolean isRestart() {
            return equals(RESTART);
        }


        public boolean isRevert() {
           return equals(REVERT);
        }


        public boolean isUpdate() {
            return equals(UPDATE);
        }


        public boolean hasDependency(InstallComponent component) {
            // A component is a dependency when its SKU string was added through addDependency; the
            // match is exact and case-sensitive.
            return dependencies.contains(component.getSku());
        }

    }

}
