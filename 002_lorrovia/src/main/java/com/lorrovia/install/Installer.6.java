/*
 * Installer logic that decides which install options to offer for a package, builds a plain-text
 * or HTML summary of what an install will do, finds the jar the installer runs from, works out
 * which patch installs a removal must undo, and runs prerequisite checks. The methods share the
 * product, the package, the registry in globalPerms, the directory buckets and the selected option
 * and install type. getInstallSummary calls installType.equals, so installType must be set before
 * it runs. The remove and delete branches also read globalPerms, so it must be set too.
 */
package com.lorrovia.install;
import com.lorrovia.delivery.interview.InterviewContext;
import com.lorrovia.delivery.util.Util;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Installer
  implements Comparable
{

	/**
	 * Supplies the instance name, context and the log, answer, registry and backup file names
	 * shown in the summary.
	 */
	protected Product product;
	/**
	 * Maps a bucket name to a Bucket holding a directory path, a file count and a byte total;
	 * getInstallSummary calls setBucketPaths before reading it.
	 */
	protected Map buckets = new HashMap();
	
	protected Package pkg;

	protected boolean fDebug = false;

	/**
	 * Stays null until an option is chosen; getInstallType then returns an empty string instead of
	 * failing.
	 */
	private Option selectedOption = null;
	
	/**
	 * Compared with literals such as "BATCH_PATCH", "RESTART_FULL" and "REVERT_FULL"; it must not
	 * be null when getInstallSummary runs.
	 */
	protected String installType = null;
	
	protected String getInstallType() {
	  if (selectedOption == null) return "";	
	  return selectedOption.type;
	}

	/**
	 * Registry of installed packages, components, files and install ids; the summary, patch
	 * removal and patch prerequisite checks read it.
	 */
	protected GlobalPerms globalPerms = null;
	
	/**
	 * Appends to opts each package option that fits the current state; a null installed means the
	 * package is not in the registry. Remove options are never appended and custom options always
	 * are.
	 */
	public void getFullInstallOptions(List opts, GlobalPerms.Info installed, boolean fJustInstalling) { // compute options
	  Iterator iter = pkg.getOptions().iterator();
	  while (iter.hasNext()) {
        Option opt = (Option)iter.next();
		// The tests are chained with else-if, so an option whose kind matches but whose conditions
		// fail is still tested against the later kinds.
		if (opt.isInstall() && installed == null) {
		  opts.add(opt);
		} else if (opt.isUpdate() && installed != null) {
		  if (fJustInstalling) {
		    opts.add(opt);
		  } else if (packageIsNewer() && !isSameAsPreviousInstall()) {
		    opts.add(opt);
		  }
		} else if (opt.isReload() && installed != null // at the same release
		    && (packageIsCurrent()
		      || (isSameAsPreviousInstall() && !lastInstallWasDelete()))) {
		  opts.add(opt);
		} else if (opt.isRestart() && installed != null
		    && !previousInstallComplete()
		    && isSameAsPreviousInstall()
		    && packageIsCurrent()
		    && !lastInstallWasDelete()) {
		  opts.add(opt);
		} else if (opt.isRemove()) { // don't put in list
		} else if (opt.isCustom()) {
		  opts.add(opt);
		} else if (opt.isRevert() && installed != null && packageIsSuperseded()) {
		  opts.add(opt);
		} else if (opt.isDelete() && installed != null) {
		  opts.add(opt);
		}
      }
	}

	/**
	 * HTML mode adds an h4 block as three entries; plain mode adds a blank line and then the
	 * title.
	 */
	protected void addSummaryHeader(List summary, String title, boolean asHtml) {
	  if (asHtml) {
	    summary.add("<h4><font face=\"Lucida Sans, Lucida Sans Unicode, Verdana, sans-serif\">");
	    summary.add(title);
	    summary.add("</font></h4>");
	  } else {
	    summary.add(" ");
	    summary.add(title);
	  }
	}

	/**
	 * HTML mode wraps the line in a list item; plain mode indents it by one space.
	 */
	protected void addSummaryItem(List summary, String line, boolean asHtml) {
	  if (asHtml) {
	    summary.add("<li><font face=\"Lucida Sans, Lucida Sans Unicode, Verdana, sans-serif\">");
	    summary.add(line);
	    summary.add("</li>");
	  } else {
	    summary.add(" " + line);
	  }
	}

	/**
	 * Each list entry is one line or HTML fragment. One of three branches runs: patch removal,
	 * deletion of a base package, or a per-component listing. Each branch gathers the files it
	 * replaces or removes, and their sizes are then taken off the bucket byte totals before the
	 * buckets are listed.
	 */
	public List getInstallSummary(boolean asHtml) {
	  List summary = new ArrayList();
	  if (asHtml) {
	    summary.add("<html><body style=\"font-size: small;\"><font face=\"Lucida Sans, Lucida Sans Unicode, Verdana, sans-serif\">");
	  }
	  if (selectedOption != null) {
	    StringBuffer sb = new StringBuffer(selectedOption.getDescription());
	    sb.append(" for ");
	    sb.append(product.getNameAndInstance());
	    addSummaryHeader(summary, sb.toString(), asHtml);
	    addSummaryHeader(summary, "Version: " + pkg.getVersion(), asHtml);
	    addSummaryHeader(summary, "The following actions will be done", asHtml);
	    if (installType.equals("BATCH_PATCH")) {
	      addSummaryHeader(summary, "  file delivery only", asHtml);
	    } else if (installType.equals("RESTART_FULL") || installType.equals("RESTART_PATCH")) {
	      addSummaryHeader(summary, "  restarting incomplete install", asHtml);
	    }
	  }
	  // Bucket paths must be set before removed files are matched against them below.
	  setBucketPaths();
	  List removedFiles = new ArrayList();
	  if (isRemoveInstall()) {
	    String patchName = pkg.getJarName() + " patch for " + pkg.getName();
	    String baseID = globalPerms.getPackageInfo(pkg.getName()).getInstallId();
	    GlobalPerms.InstallInfo patch = globalPerms.findPatchInstallInfo(baseID, pkg.getJarName());
	    if (patch == null) {
	      showErrorAndExit(patchName + " is not installed or has already been removed.");
	    }
	    Map fileIds = new HashMap();
	    // Returns the install ids to undo, newest first, down to and including the patch being
	    // removed.
	    List patchList = getPatchesToRemove(pkg.getSku(), patch.getInstallId(), fileIds);
	    if (patchList.isEmpty()) {
	      showErrorAndExit(patchName + " has already been removed");
	    }
	    Iterator iter = patchList.iterator();
	    while (iter.hasNext()) {
	      String installId = (String) iter.next();
	      GlobalPerms.InstallInfo p = globalPerms.getInstallInfo(installId);
	      addSummaryItem(summary, "Remove " + pkg.getName() + " patch " + p.getJarName() + " "
	          + p.getVersion() + " (InstallID " + p.getId() + ")", asHtml);
	    }
	    addSummaryHeader(summary, "NOTE: if you continue, patches will be removed!", asHtml);
	  } else if (isDeleteInstall() && isProductBasePackage()) {
	    StringBuffer sb = new StringBuffer("Delete package ");
	    sb.append(pkg.getName());
	    addSummaryItem(summary, sb.toString(), asHtml);
	    // Deleting the base package also deletes every other registered package, so their files
	    // are counted too.
	    removedFiles.addAll(globalPerms.getFilesForPackage(pkg.getName()));
	    Iterator iter = globalPerms.getPackages().iterator();
	    while (iter.hasNext()) {
	      GlobalPerms.Info p = (GlobalPerms.Info) iter.next();
	      if (!pkg.getName().equals(p.getName())) {
	        sb = new StringBuffer("Delete dependent package ");
	        sb.append(p.getName());
	        addSummaryItem(summary, sb.toString(), asHtml);
	        removedFiles.addAll(globalPerms.getFilesForPackage(p.getName()));
	      }
	    }
	    addSummaryHeader(summary, "NOTE: if you continue, package " + pkg.getName() + " will be deleted!", asHtml);
	  } else {
	    Iterator iter = getComponents().iterator();
	    while (iter.hasNext()) {
	      Component c = (Component) iter.next();
	      if (c.isAddRequested()) {
	        removedFiles.addAll(c.selectFiles(globalPerms));
	      } else if (c.isRemoveRequested()) {
	        removedFiles.addAll(globalPerms.getFilesForComponent(c.getName()));
	        addSummaryHeader(summary, "NOTE: if you continue, component " + c.getName() + " will be removed.", asHtml);
	      } else if (c.isRevertRequested()) {
	        addSummaryHeader(summary, "NOTE: if you continue, component " + c.getName()
	            + " will revert to an older version.", asHtml);
	      }
	      // Removal and revert notes were already added above; a component that is neither added
	      // nor wanted gets no action line.
	      if (!c.isAddRequested() && !c.isWanted(false)) {
	        continue;
	      }
	      StringBuffer sb = new StringBuffer();
	      // Components with no operation requested read as "Start" unless this is a
	      // file-delivery-only batch patch.
	      if (c.isNoOpRequested() && !installType.equals("BATCH_PATCH")) {
	        sb.append("Start");
	      } else {
	        sb.append(c.getAction());
	      }
	      sb.append(" ");
	      sb.append(c.getDescription());
	      addSummaryItem(summary, sb.toString(), asHtml);
	    }
	  }
	  // subtract the size of each replaced file from the most specific bucket holding it
	  Iterator iter = removedFiles.iterator();
	  while (iter.hasNext()) {
	    String path = (String) iter.next();
	    Bucket b = null;
	    Iterator bucketIter = buckets.values().iterator();
	    while (bucketIter.hasNext()) {
	      Bucket bucket = (Bucket) bucketIter.next();
	      // The longest matching bucket path wins. With buckets at /opt/app and /opt/app/lib, the
	      // file /opt/app/lib/x.jar matches both, and the second is kept because its path is
	      // longer.
	      if (path.startsWith(bucket.path) && (b == null || b.path.length() < bucket.path.length())) {
	        b = bucket;
	      }
	    }
	    if (b != null) {
	      // Subtracts the size of the file now on disk, so the total becomes bytes delivered minus
	      // bytes replaced; File.length gives 0 for a file that does not exist.
	      b.addData(0L - new File(path).length());
	    }
	  }
	  boolean printHeader = true;
	  Iterator nameIter = buckets.keySet().iterator();
	  while (nameIter.hasNext()) {
	    String bucketName = (String) nameIter.next();
	    Bucket bucket = (Bucket) buckets.get(bucketName);
	    // Buckets with no files are left out, and the heading is written once, before the first
	    // bucket listed.
	    if (bucket.count == 0) {
	      continue;
	    }
	    if (printHeader) {
	      addSummaryHeader(summary, "The following directories are affected", asHtml);
	      printHeader = false;
	    }
	    StringBuffer sb = new StringBuffer(bucketName);
	    sb.append("=");
	    sb.append(bucket.path);
	    sb.append(" (");
	    sb.append(bucket.count);
	    sb.append("  files / ");
	    sb.append(bucket.bytes);
	    sb.append("  bytes)");
	    addSummaryItem(summary, sb.toString(), asHtml);
	    // The byte total is cleared once reported; the count is left as it is.
	    bucket.bytes = 0L;
	  }
	  addSummaryHeader(summary, "Installer files", asHtml);
	  addSummaryItem(summary, "Log file is " + product.getLogFileName(), asHtml);
	  addSummaryItem(summary, "Configuration is " + product.getAnswerFileName(), asHtml);
	  addSummaryItem(summary, "Product registry is " + product.getGlobalPermsFile(), asHtml);
	  addSummaryItem(summary, "Backups written to " + product.getBackupDirectory(), asHtml);
	  // A full revert adds a warning that the installed files will be older than the current ones.
	  if (installType.equals("REVERT_FULL")) {
	    addSummaryItem(summary, " ", asHtml);
	    addSummaryItem(summary, "*************************", asHtml);
	    addSummaryItem(summary, "NOTE: this package will deliver older files than are currently on the system.", asHtml);
	    addSummaryItem(summary, "    Be certain you want to install this before continuing.", asHtml);
	  }
	  if (asHtml) {
	    summary.add("</font></body></html>");
	  }
	  return summary;
	}

	protected String getInstanceName(int productIndex) {
	  return product.getInstanceName();
	}

	public InterviewContext getInterviewContext() {
	  return product.getContext();
	}

	/**
	 * Returns the paths of interview files for components that are to be added and are not yet
	 * configured. A component without such a file is skipped, with a detail message only in debug
	 * mode.
	 */
	protected String[] getInterviewFiles() {
	  List cfgFiles = new ArrayList();
	  Iterator iter = getComponents().iterator();
	  while (iter.hasNext()) {
	    Component c = (Component) iter.next();
	    if (c.isAddRequested() && !c.isConfigured()) {
	      File questions = c.getInterviewFile();
	      if (questions == null) {
	        if (fDebug) {
	          showDetail("No questions for " + c.name);
	        }
	        continue;
	      }
	      cfgFiles.add(questions.getPath());
	    }
	  }
	  String[] args = new String[cfgFiles.size()];
	  cfgFiles.toArray(args);
	  return args;
	}

	/**
	 * For a class loaded from a jar, the resource URL path has the form
	 * "file:/dir/pkg.jar!/com/lorrovia/install/Installer.class", and the jar path is the text
	 * before "!". The result is still URL-encoded.
	 */
	protected String getJarFileName() {
	  ClassLoader loader = getClass().getClassLoader();
	  URL resource = loader.getResource("com/lorrovia/install/Installer.class");
	  String path = resource.getPath();
	  int bang = path.indexOf("!");
	  if (bang < 0) {
	    showErrorAndExit("Program not running from a jar");
	  }
	  // strip the "file:" prefix, and the leading slash before a drive letter on Windows
	  if (File.separatorChar == '/') {
	    // With '/' as separator, "file:/dir/pkg.jar" minus its five-character prefix gives
	    // "/dir/pkg.jar". Otherwise six characters are dropped, so "file:/C:/dir/pkg.jar" gives
	    // "C:/dir/pkg.jar".
	    return path.substring(5, bang);
	  }
	  return path.substring(6, bang);
	}

	/**
	 * A null name means the running jar, whose path is URL-decoded, so %20 becomes a space.
	 */
	protected File getJarFile(String jarFileName, String jarFilePath) {
	  if (jarFileName == null) {
	    jarFileName = getJarFileName();
	    try {
	      jarFileName = URLDecoder.decode(jarFileName, "UTF-8");
	    } catch (UnsupportedEncodingException ex) {
	      showErrorAndExit("Unable to use UTF-8 character encoding");
	    }
	  }
	  if (fDebug) {
	    showDetail("Running jar file: " + jarFileName);
	  }
	  File jarFile = null;
	  // When a directory is given but does not exist, jarFile stays null and the existence check
	  // below reports the error.
	  if (jarFilePath != null) {
	    File jarPath = new File(jarFilePath);
	    if (jarPath.exists()) {
	      jarFile = new File(jarFilePath, jarFileName);
	    }
	  } else {
	    jarFile = new File(jarFileName);
	  }
	  if (jarFile == null || !jarFile.exists()) {
	    showErrorAndExit("Package file does not exist: " + jarFileName);
	  }
	  return jarFile;
	}

	public String getPackageNameAndVersion() {
	  return pkg.getDescription() + " " + pkg.getVersion();
	}

	/*
	 * Walks back through the backups, newest first, collecting every install id
	 * down to the given patch.
	 */
	private List getPatchesToRemove(String pkgSku, String patchId, Map fileIds) {
	  // The newest install id touching any component file is read from the current registry. While
	  // the patch id still compares at or below that id, the id is collected, its backup jar is
	  // checked, and the registry saved in that backup gives the next older id. With installs A, B
	  // and C, in that order, and B as the patch, the walk collects C, then B, then stops at A.
	  List filePaths = new ArrayList();
	  Iterator iter = getComponents().iterator();
	  while (iter.hasNext()) {
	    Component c = (Component) iter.next();
	    c.collectFilePaths(filePaths);
	  }
	  // Path under which each backup jar stores its copy of the registry file.
	  String gpPath = makeFileBackupPath(globalPerms.getPermsFile().getPath());
	  String installId = findMaxInstallId(filePaths, globalPerms);
	  List patches = new ArrayList();
	  GlobalPerms perms = globalPerms;
	  while (globalPerms.compareInstallId(patchId, installId) <= 0) {
	    patches.add(installId);
	    List files = perms.getFilesForInstall(installId);
	    try {
	      String jarFileName = getProduct().getBackupFileName(installId, pkgSku);
	      ZipFile zf = new ZipFile(jarFileName);
	      if (fileIds != null) {
	        Iterator fileIter = files.iterator();
	        while (fileIter.hasNext()) {
	          GlobalPerms.FileInfo f = (GlobalPerms.FileInfo) fileIter.next();
	          // Directory entries need no backup. A plain file passes when its backup entry
	          // exists. Types m, i and q pass when setTmpLibName returns a non-empty name.
	          // Anything else ends the removal.
	          if (f.getType().equals("d")) {
	            continue;
	          }
	          if (f.getType().equals("f") && validateBackupFiles(zf, f.getFilePath())) {
	            fileIds.put(f.getFilePath(), f);
	            continue;
	          }
	          if ((!f.getType().equals("m") && !f.getType().equals("i") && !f.getType().equals("q"))
	              || setTmpLibName(jarFileName, true).equals("")) {
	            showError("Backup for InstallID " + installId + " does not contain all required files.");
	            showErrorAndExit("Patch Removal cannot continue.");
	            continue;
	          }
	          fileIds.put(f.getFilePath(), f);
	        }
	      }
	      // the registry saved in this backup gives the install that came before it
	      ZipEntry zfe = zf.getEntry(gpPath);
	      InputStream zis = zf.getInputStream(zfe);
	      // Replacing perms makes the next pass read the file list of the older install from the
	      // registry saved in the backup.
	      perms = new GlobalPerms(zis);
	      installId = findMaxInstallId(filePaths, perms);
	      zis.close();
	      zf.close();
	    } catch (Exception ex) {
	      showErrorAndExit("Patch remove failed: " + ex.getMessage());
	    }
	  }
	  // Makes sure the requested patch is in the result even when the loop added nothing.
	  if (!patches.contains(patchId)) {
	    patches.add(patchId);
	  }
	  return patches;
	}

	/**
	 * True when the backup zip holds an entry under the file's backup path.
	 */
	private boolean validateBackupFiles(ZipFile zipFile, String filePath) {
	  filePath = makeFileBackupPath(filePath);
	  ZipEntry zfe = zipFile.getEntry(filePath);
	  if (zfe == null) {
	    return false;
	  }
	  return true;
	}

	public Product getProduct() {
	  return product;
	}

	/**
	 * When the selected option is not among the current options, the first one is selected and 0
	 * is returned; -1 comes back only when the list is empty.
	 */
	public int getSelectedOptionIndex() {
	  List options = getInstallOptions();
	  int index = options.indexOf(selectedOption);
	  if (index < 0 && !options.isEmpty()) {
	    setInstallOption((InstallOption) options.get(0));
	    return 0;
	  }
	  return index;
	}

	private File getSetupScript() {
	  return fixDeployPath(pkg.getSetupCommand());
	}

	private String getSetupScriptRunAs() {
	  return pkg.getSetupCommandRunAs();
	}

	private File getStopScript() {
	  return fixDeployPath(pkg.getStopCommand());
	}

	private String getStopScriptRunAs() {
	  return pkg.getStopCommandRunAs();
	}

	/**
	 * Takes the third segment of the split path and drops its last extension. For
	 * "/x/mylib.lib/f", the segment is "mylib.lib" and the extension is "lib", so substring(0, 9 -
	 * 3 - 1) gives "mylib".
	 */
	private String getLibName(String filePath) {
	  if (filePath.lastIndexOf('/') <= 1) {
	    showErrorAndExit("Unable to determine the library from: " + filePath);
	  }
	  String[] pathParts = filePath.split("/");
	  String[] libParts = pathParts[2].split("[.]");
	  String libName = pathParts[2].substring(0, pathParts[2].length() - libParts[libParts.length - 1].length() - 1);
	  return libName;
	}

	/**
	 * Same extension stripping as getLibName, but applied to the fourth path segment.
	 */
	private String getIFileName(String filePath) {
	  String[] pathParts = filePath.split("/");
	  String[] iFileParts = pathParts[3].split("[.]");
	  String iFile = pathParts[3].substring(0, pathParts[3].length() - iFileParts[iFileParts.length - 1].length() - 1);
	  return iFile;
	}

	/**
	 * Same stripping, applied to the fifth path segment.
	 */
	private String getMFileName(String filePath) {
	  String[] pathParts = filePath.split("/");
	  String[] fileParts = pathParts[4].split("[.]");
	  String mFile = pathParts[4].substring(0, pathParts[4].length() - fileParts[fileParts.length - 1].length() - 1);
	  return mFile;
	}

	/**
	 * Descriptions are joined with no separator between them.
	 */
	public String getOptionAsString(List options) {
	  StringBuffer sb = new StringBuffer();
	  Iterator iter = options.iterator();
	  while (iter.hasNext()) {
	    Option o = (Option) iter.next();
	    sb.append(o.getDescription());
	  }
	  return sb.toString();
	}

	/**
	 * Same stripping on the fourth segment, matching getIFileName.
	 */
	private String getQFileName(String filePath) {
	  String[] pathParts = filePath.split("/");
	  String[] fileParts = pathParts[3].split("[.]");
	  String qFile = pathParts[3].substring(0, pathParts[3].length() - fileParts[fileParts.length - 1].length() - 1);
	  return qFile;
	}

	/**
	 * Returns the text after the last dot of the fourth segment.
	 */
	private String getQFileExtension(String filePath) {
	  String[] pathParts = filePath.split("/");
	  String[] fileParts = pathParts[3].split("[.]");
	  String extension = fileParts[fileParts.length - 1];
	  return extension;
	}

	public boolean hasDependencies() {
	  return pkg.getDependencies() != null && !pkg.getDependencies().equals("");
	}

	public boolean hasInstallOptions() {
	  return pkg.getOptions() != null && pkg.getOptions().size() > 0;
	}

	/**
	 * Checks run in order: the package check command, then patch prerequisites, then each added
	 * component whose required flag matches the argument. An unconfigured component of a patch is
	 * only logged and does not stop the loop. Entries already in log on entry also count as
	 * issues.
	 */
	public boolean hasPrerequisiteIssues(boolean required, List log) {
	  if (failsPkgCheckCommand(log)) {
	    return true;
	  }
	  if (isPatchPackage() && hasPatchPrereqIssues(log)) {
	    return true;
	  }
	  Iterator iter = getComponents().iterator();
	  while (iter.hasNext()) {
	    Component c = (Component) iter.next();
	    if (!c.isAddRequested() || c.isRequired() != required) {
	      continue;
	    }
	    if (isPatchPackage() && !c.isConfigured()) {
	      log.add("Component " + c.getName() + " must be fully installed before patching.");
	      continue;
	    }
	    if (failsComponentCheckCommand(c, log)) {
	      return true;
	    }
	  }
	  return log.size() != 0;
	}

	protected boolean hasPatchPrereqIssues(List log) {
	  // A patch needs an existing instance and a registered base package whose version matches the
	  // patch. A patch that was not installed must also not be superseded.
	  if (!product.instanceExists()) {
	    log.add("Instance " + product.instanceName + " of " + pkg.getName() + " does not exist.");
	    return true;
	  }
	  if (globalPerms != null && globalPerms.getPackageInfo(pkg.getName()) != null) {
	    if (!patchVersionSameAsBasePkg(pkg.getVersion(), globalPerms.getPackageInfo(pkg.getName()).getVersion())) {
	      log.add("A required base release or service pack has not been installed");
	      return true;
	    }
	    if (!wasInstalled() && packageIsSuperseded()) {
	      log.add("This patch for " + pkg.getName() + " has been superseded");
	      return true;
	    }
	    return false;
	  }
	  log.add("Package " + pkg.getName() + " must be installed to patch");
	  return true;
	}

	/**
	 * Runs the package check command with the "CHECK" instance environment. Failure depends only
	 * on whether log has entries afterwards, not on a value returned by the run.
	 */
	protected boolean failsPkgCheckCommand(List log) {
	  File cmd = loadInstallFile(pkg.getCheckCommand());
	  String[] env = setInstanceEnv("CHECK");
	  if (cmd != null) {
	    if (fDebug) {
	      System.out.println("Running " + cmd);
	    }
	    Util.run(log, Util.buildCommand(cmd.getPath(), null, 0), env, false);
	  }
	  return log.size() != 0;
	}

}
