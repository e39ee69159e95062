package com.lorrovia.install;
import com.lorrovia.delivery.interview.InterviewContext;
import com.lorrovia.delivery.util.Util;
import com.lorrovia.install.scripting.InstallLogger;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Installer implements InstallLogger, Comparable<Object>
{
	////////////////////////////////////////////////
	// Public declarations

	/**
	 * The kinds of install that can be chosen, full or patch.
	 */
	public enum InstallTypes { INSTALL_FULL, UPDATE_FULL, DELETE_FULL, RELOAD_FULL, RESTART_FULL, REVERT_FULL, CUSTOM, UPDATE_PATCH, RELOAD_PATCH, REMOVE_PATCH, RESTART_PATCH, BATCH_PATCH }

	////////////////////////////////////////////////
	// Non-public declarations (primarily state info)

	/**
	 * Data bucket to determine aggregate sizes by component rather than file.
	 */
	protected static class Bucket
	{
		private long bytes;
		private int count;
		private String path;
		private String value;
		private String variable;

		/**
		 * Create a new code bucket.
		 * The content starts out empty.
		 * @param name the variable name (install, home, etc)
		 * @param value from the command line (or default selected)
		 */
		Bucket(String name, String value)
		{
			this.variable = name;
			this.value = value;
			this.path = null;
		}

		/**
		 * Add a file size to the total.
		 */
		void addData(long bytes)
		{
			this.bytes += bytes;
			this.count++;
		}

		/**
		 * Add a file size to the total, along with a file count
		 */
		void addData(long bytes, int count)
		{
			this.bytes += bytes;
			this.count += count;
		}

		/**
		 * Turn a relative file path into an absolute path
		 * @param pathFragment to concatenate with the directory
		 * @return the fully qualified path
		 */
		String makePath(String pathFragment)
		{
			return Util.fixPath(path + "/" + pathFragment);
		}

		/**
		 * @return byte count
		 */
		protected long getBytes()
		{
			return this.bytes;
		}

		/**
		 * @return file count
		 */
		protected int getCount()
		{
			return this.count;
		}

		/**
		 * @return fully qualified directory path
		 */
		public String getPath()
		{
			return path;
		}

		/**
		 * Reset byte and file count
		 */
		public void clear()
		{
			this.bytes = 0L;
			this.count = 0;
		}

		/**
		 * Reset bucket to zero and set a new path.
		 * @param path to use
		 */
		public void setPath(String path)
		{
			this.bytes = 0L;
			this.count = 0;
			this.path = path;
		}

		/**
		 * @return raw string provided for this variable
		 */
		public String getValue()
		{
			return value;
		}

		/**
		 * Display object for test and debug
		 */
		@Override
		public String toString()
		{
			return "[" + variable + "=" + value + "=>" + path + "]";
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
			String baseID = globalPerms.getPackageInfo(pkg.getName()).getInstallId();
			GlobalPerms.InstallInfo patch = globalPerms.findPatchInstallInfo(baseID, pkg.getJarName());

			if (patch == null)
				showErrorAndExit(patchName + " is not installed or has already been removed.");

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
				if (c.isAddRequested())
					removedFiles.addAll(c.selectFiles(globalPerms));
				else if (c.isRemoveRequested())
				{
					removedFiles.addAll(globalPerms.getFilesForComponent(c.getName()));
					addSummaryHeader(summary, "NOTE: if you continue, component " + c.getName() + " will be removed.", asHtml);
				}
				else if (c.isRevertRequested())
					addSummaryHeader(summary, "NOTE: if you continue, component " + c.getName() + " will revert to an older version.", asHtml);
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
			for (f = new File(bucket.path); f != null && ! f.isDirectory(); f = f.getParentFile());

			long free = 0;
			if (f != null)
			{
				free = f.getUsableSpace();
				available.put(f, free);
				if (! required.containsKey(f))
					required.put(f, new Long(0));
				required.put(f, Long.valueOf(required.get(f) + bucket.bytes));
			}
			sb.append("  (").append(StorageUnit.of(free).format(free)).append(" available in ")
				.append(f == null ? "<root>" : f.getAbsolutePath()).append(")");

			addSummaryItem(summary, sb.toString(), asHtml);
			bucket.bytes = 0;
		}

		addSummaryHeader(summary, "Estimated Space Requirements", asHtml);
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
			long n = number > 0 ? -number : number;
			if (n > -1024) return BYTE;
			if (n > -1024 * 1024) return KILOBYTE;
			if (n > -1024 * 1024 * 1024) return MEGABYTE;
			if (n > -1024L * 1024 * 1024 * 1024) return GIGABYTE;
			if (n > -1024L * 1024 * 1024 * 1024 * 1024) return TERABYTE;
			if (n > -1024L * 1024 * 1024 * 1024 * 1024 * 1024) return PETABYTE;
			return EXABYTE;
			}

		public String format(long number) { return nf.format((double)number / divider) + " " + symbol;}
	}

	///////////////////////////////////////////
	// Configuration information

	/** Size buckets keyed by destination variable name */
	protected Map<String, Bucket> buckets = new TreeMap<>();

	/** true to show debug detail */
	protected boolean fDebug = false;

	/** Global permission information */
	protected GlobalPerms globalPerms = null;

	/** Package information */
	protected Package pkg;

	protected Product product;

	/** The install option chosen, or null if none has been chosen. */
	private Option selectedOption = null;

	protected InstallTypes installType = null;

	/**
	 * @return the install type (Install, Update, Delete, etc).
	 */
	public String getInstallType()
	{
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
						if (f.getType().equals("d"))
							continue;
						if (f.getType().equals("f"))
						{
							fileIds.put(f.getFilePath(), f);
							continue;
						}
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
		if (filePath.lastIndexOf('/') <= 1)
			showErrorAndExit("Unable to determine the library from: " + filePath);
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
}
