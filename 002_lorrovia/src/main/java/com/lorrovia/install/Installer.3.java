/*
 * Runs an install step's child process output through a logger thread and builds an in-memory
 * model of install packages from a permissions description. OutputLogger reads the process stream
 * line by line, logs every line, and turns lines starting with "@@ " into title, status and detail
 * updates on the owning Installer, capturing a restart option and its trailing text. PermsReader
 * receives start/end callbacks from its parent reader and fills the shared buckets map, the
 * packages list and the current pkg with Package, Component, Option, BucketFile and Product
 * objects. Callbacks must nest: a package before its components and actions, a subcomponent before
 * its files, and file hardware between startFILE and endFILE.
 */
package com.lorrovia.install;

import com.lorrovia.delivery.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Installer implements Comparable {

	/**
	 * Drains one output stream of a running process on its own thread, so the stream must be
	 * handed over before start() and the pause getters read only after the thread ends.
	 */
	protected static class OutputLogger extends Thread {
		public static final String REVISION_ID = "$Id: Installer.java,v 1.76.2.16.2.29 2009/02/12 20:59:41 devuser Exp $";
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		private boolean filter;
		private Installer installer;

		private String pauseOption;
		private StringBuffer pauseText;

		private BufferedReader reader;

		public OutputLogger(Installer installer, InputStream stream,
				boolean filter) {
			// Only when Util.getOsLetter() reports 'Q' and the VM name is not "Classic VM" is the
			// stream decoded as EBCDIC code page IBM037; if the JVM lacks that charset it falls
			// back to the platform default, and both paths set the same installer and filter.
			if (Util.getOsLetter() == 'Q'
					&& !System.getProperty("java.vm.name").matches("Classic VM")) {
				try {
					reader = new BufferedReader(new InputStreamReader(stream,
							"IBM037"));
					this.installer = installer;
					this.filter = filter;
				} catch (UnsupportedEncodingException e) {
					reader = new BufferedReader(
							new InputStreamReader(stream));
					this.installer = installer;
					this.filter = filter;
				}
			} else {
				reader = new BufferedReader(new InputStreamReader(stream));
				this.installer = installer;
				this.filter = filter;
			}
		}

		/**
		 * Stays null unless an "@@ restart " line was seen; the value is the text after that
		 * 11-character prefix.
		 */
		public String getPauseOption() {
			return pauseOption;
		}

		/**
		 * Returns every line read after the restart directive joined with newlines, an empty
		 * string when the restart line was the last one, or null when no restart was seen.
		 */
		public String getPauseText() {
			if (pauseText != null) {
				return pauseText.toString();
			} else {
				return null;
			}
		}

		/**
		 * Every line is passed to putLog before it is interpreted, so the log keeps directive
		 * lines too, except those swallowed after a restart.
		 */
		public void run() {
			try {
				String line = null;

				while ((line = reader.readLine()) != null) {
					installer.putLog(line);

					if ((line.startsWith("@@ "))) {
						if (line.startsWith("@@ h1 ")) {
							// The prefix "@@ h1 " is six characters, so "@@ h1 Installing" shows
							// the title "Installing"; "@@ h2 " is cut the same way for the status
							// line.
							installer.showTitle(line.substring(6));
						} else if (line.startsWith("@@ h2 ")) {
							installer.showStatus(line.substring(6));
						} else if (line.startsWith("@@ restart ")) {
							// The prefix "@@ restart " is eleven characters, so "@@ restart YES"
							// stores "YES" as the pause option.
							pauseOption = line.substring(11);
							pauseText = new StringBuffer();
							// Read whatever is left as pauseText
							while ((line = reader.readLine()) != null) {
								// A newline goes only between lines, so the text never starts or
								// ends with one.
								if (pauseText.length() > 0) {
									pauseText.append('\n');
								}
								pauseText.append(line);
							}
							// Leaves the outer loop because the inner loop has already read the
							// stream to its end.
							break;
						} else if (line.startsWith("@@ reset ")) {
							// reset installer's product/instance data
							installer.getProduct().resetInstanceMap();
						} else if (line.startsWith("@@ cmd ")) {
							// @@ cmd actions should not be displayed to GUI
						} else {
							// Display anything else on the detail line
							installer.showDetail(line.substring(3));
						}
					} else {
						// Lines from the process that report a fatal error
						// are always shown as errors
						if (line.startsWith("Fatal")) {
							// Fatal lines bypass the filter, so they are shown even when plain
							// output is hidden.
							installer.showError(line);
						} else {
							// With filtering on, ordinary output is only logged; with it off, only
							// non-empty lines reach the detail display.
							if (!filter && line.length() > 0)
								installer.showDetail(line);
						}
					}
				}

			} catch (IOException e) {
				// Stop reading on a read error
			} finally {
				// Finally is used here to ensure the stream
				// is dumped so that the process will not
				// hang on a pipe that is full.

				try {
					// Dump the remainder of the stream
					while (reader.read() != -1) {
					}
				} catch (Throwable t) {
					// Ignore
				}

				// The close runs after the drain, and errors in either step are swallowed so run()
				// never throws.
				try {
					// Close the buffered reader
					reader.close();
				} catch (Throwable t) {
					// Ignore
				}
			}
		}
	}

	/**
	 * Holds one install package's identity, its components and options, and the check, stop, setup
	 * and finish commands, each paired with the user they run as.
	 */
	public class Package {
		public static final String REVISION_ID = "$Id: Installer.java,v 1.76.2.16.2.29 2009/02/12 20:59:41 devuser Exp $";
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		private String checkCommand;
		private String checkCommandRunAs;
		private List components = new ArrayList();
		private String dependencies;
		private String finishCommand;
		private String finishCommandRunAs;

		private String instanceName;
		private boolean isProductBase;

		private String name;
		private List options = new ArrayList();
		private Product product;
		protected String releaseType;
		private String setupCommand;
		private String setupCommandRunAs;
		private String sku;
		private String stopCommand;
		private String stopCommandRunAs;
		private String version;
		private String description;
		private String pt;
		private String targetPlatform;
		private String jarName;

		/**
		 * Commands are not constructor arguments; PermsReader fills them later through the
		 * package-private setters, and the marketing name is stored as the description.
		 */
		Package(String name, String marketingName, String sku, String version,
				String instanceName, String dependencies, String releaseType,
				String pt, boolean isProductBase, String targetPlatform, String jarName) {
			this.name = name;
			this.sku = sku;
			this.version = version;
			this.instanceName = instanceName;
			this.dependencies = dependencies;
			this.releaseType = releaseType;
			this.isProductBase = isProductBase;
			this.description = marketingName;
			this.pt = pt;
			this.targetPlatform = targetPlatform;
			this.jarName = jarName;
		}

		void addComponent(Component component) {
			components.add(component);
		}

		void addOption(Option option) {
			options.add(option);
		}

		public String getCheckCommand() {
			return checkCommand;
		}

		public String getCheckCommandRunAs() {
			return checkCommandRunAs;
		}

		/**
		 * Returns the live list that addComponent appends to, not a copy.
		 */
		public List getComponents() {
			return components;
		}

		public String getDependencies() {
			return dependencies;
		}

		public String getDescription() {
			return description;
		}

		public String getFinishCommand() {
			return finishCommand;
		}

		public String getFinishCommandRunAs() {
			return finishCommandRunAs;
		}

		public String getJarName() {
			return jarName;
		}

		public String getName() {
			return name;
		}

		public List getOptions() {
			return options;
		}

		/**
		 * Requires setProduct to have been called, because the product list is read from that
		 * product. Each call first clears the fixed instance name on every product in the list,
		 * then sets it again from the instance name pattern.
		 */
		public Product getProduct() {
			List productList = product.getProductList();
			Iterator i = productList.iterator();
			Product p;

			// Remove the FixedInstanceName property from all
			// products for this product family.
			while (i.hasNext()) {
				p = (Product) i.next();
				p.setFixedInstanceName(null);
			}

			// If the product instance name is a pattern hardcoded like
			// this: SCS/*/LAWDIR/* then parse through it and set
			// FixedInstanceName for all hardcoded fields.
			if (instanceName != null) {
				String[] instanceNames = instanceName.split("/");

				for (int index = 0; index < instanceNames.length; index++) {
					if (!instanceNames[index].equals("*")
							&& !instanceNames[index].equals("")) {
						p = (Product) productList.get(index);
						p.setFixedInstanceName(instanceNames[index]);
					}
				}
			}

			return product;
		}

		public String getReleaseType() {
			return releaseType;
		}

		public String getSetupCommand() {
			return setupCommand;
		}

		public String getSetupCommandRunAs() {
			return setupCommandRunAs;
		}

		public String getSku() {
			return sku;
		}

		public String getStopCommand() {
			return stopCommand;
		}

		public String getStopCommandRunAs() {
			return stopCommandRunAs;
		}

		public String getTargetPlatform() {
			return targetPlatform;
		}

		public String getVersion() {
			return version;
		}

		public String getPT() {
			return pt;
		}

		/**
		 * True as soon as any component reports deliverables for the given flag; a package with no
		 * components gives false.
		 */
		public boolean hasDeliverables(boolean instanceIsKnown) {
			Iterator k = getComponents().iterator();
			while (k.hasNext()) {
				Component c = (Component) k.next();
				if (c.hasDeliverables(instanceIsKnown)) {
					return true;
				}
			}
			return false;
		}

		public boolean isProductBase() {
			return isProductBase;
		}

		void setCheckCommand(String checkCommand, String runas) {
			this.checkCommand = checkCommand;
			this.checkCommandRunAs = runas;
		}

		void setFinishCommand(String finishCommand, String runas) {
			this.finishCommand = finishCommand;
			this.finishCommandRunAs = runas;
		}

		void setProduct(Product product) {
			this.product = product;
		}

		void setSetupCommand(String setupCommand, String runas) {
			this.setupCommand = setupCommand;
			this.setupCommandRunAs = runas;
		}

		void setStopCommand(String stopCommand, String runas) {
			this.stopCommand = stopCommand;
			this.stopCommandRunAs = runas;
		}
	}

	/**
	 * Turns reader callbacks into model objects. It keeps the current component, option, file and
	 * subcomponent defaults in fields between calls and writes packages and buckets into the
	 * enclosing Installer.
	 */
	private class PermsReader extends InstallPermsReader {
		public static final String REVISION_ID = "$Id: Installer.java,v 1.76.2.16.2.29 2009/02/12 20:59:41 devuser Exp $";
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		/**
		 * cFiles is the file list handed to the current Component in startCOMPONENT; the four
		 * lists below hold a subcomponent's files sorted by kind until endSUBCOMPONENT copies them
		 * into it.
		 */
		private List cFiles = null;
		private Component component;
		private BucketFile file = null;
		private List files = null;
		private List qfiles = null;
		private List ifiles = null;
		private List mfiles = null;
		/**
		 * hard accumulates hardware restrictions for the element being read; scHard keeps the
		 * subcomponent's value while a file is open.
		 */
		private String hard;
		private Option option;
		private String productName;
		private Map products = new HashMap();

		private String scBackupPolicy;
		private String scHard;
		private String scMode;
		private String scMode2;
		private String scMode3;
		private String scName;

		private String scOverwritePolicy;

		private String scOwner;
		private String scType;

		/**
		 * The built-in product is stored under the lowercase key "environment" so that a package
		 * with no product name, which becomes "Environment", is found by getProduct.
		 */
		PermsReader() {
			// Create a product with no restrictions for putting packages
			// in the Environment group.
			Product p = new Product("Environment", "[A-Za-z0-9-_]+",
					"[A-Z0-9-_]+", "LAENVNAME", "LAWDIR/system", "builtin",
					"builtin");
			products.put("environment", p);
		}

		/**
		 * Creates a bucket on first reference, using its name as its value too; startBUCKET does
		 * not replace a bucket created here, so its value stays the name.
		 */
		protected Bucket addBucket(String bucketName) {
			Bucket bucket = (Bucket) buckets.get(bucketName);
			if (bucket == null) {
				bucket = new Bucket(bucketName, bucketName);
				buckets.put(bucketName, bucket);
			}

			return bucket;
		}

		/**
		 * Clearing component makes later CHECK actions go to the package and stops later
		 * dependencies from going to this component.
		 */
		protected void endCOMPONENT() {
			pkg.addComponent(component);
			component = null;
		}

		/**
		 * The file is kept only when valid accepts its hardware string; M files are tested first,
		 * then Q, then I, and anything else goes to the plain list. Restoring scHard lets the
		 * subcomponent's hardware apply again after the file.
		 */
		protected void endFILE() {
			file.hard = hard;
			if (valid(hard)) {
				if (file.isMFile()) {
					mfiles.add(file);
				} else if (file.isQFile()) {
					qfiles.add(file);
				} else if (file.isIFile()) {
					ifiles.add(file);
				} else
					files.add(file);
			}
			hard = scHard;
		}

		protected void endINSTALLOPTION() {
			pkg.addOption(option);
			option = null;
		}

		protected void endINSTALLPACKAGE() {
			Product product = getProduct(productName);
			pkg.setProduct(product);
		}

		/**
		 * Runs only when valid accepts the current hardware string, and then copies the
		 * subcomponent's files into the component in the order plain, Q, I, M, checking each
		 * file's own hardware again.
		 */
		protected void endSUBCOMPONENT() {
			if (valid(hard)) {
				// Add the files to the component
				Iterator files_it = files.iterator();
				while (files_it.hasNext()) {
					BucketFile f = (BucketFile) files_it.next();
					if (valid(f.hard)) {
						cFiles.add(f);
					}
				}
				Iterator qfiles_it = qfiles.iterator();
				while (qfiles_it.hasNext()) {
					BucketFile f = (BucketFile) qfiles_it.next();
					if (valid(f.hard)) {
						cFiles.add(f);
					}
				}
				Iterator ifiles_it = ifiles.iterator();
				while (ifiles_it.hasNext()) {
					BucketFile f = (BucketFile) ifiles_it.next();
					if (valid(f.hard)) {
						cFiles.add(f);
					}
				}

				Iterator mfiles_it = mfiles.iterator();
				while (mfiles_it.hasNext()) {
					BucketFile f = (BucketFile) mfiles_it.next();
					if (valid(f.hard)) {
						cFiles.add(f);
					}
				}
			}
		}

		/**
		 * Lookup is case-insensitive. An unknown name yields a new default Product that is not
		 * stored, so each call returns a different object. For "A/B/C" the parent is set to
		 * getProduct("A/B"), whose parent is getProduct("A").
		 */
		private Product getProduct(String name) {
			// Lookup product
			Product product = (Product) products.get(name.toLowerCase());
			if (product == null) {
				product = new Product(name, null, "INSTANCENAME",
						"INSTANCENAME", "TMP", null, null);
			}

			// Set parent product
			int pos = name.lastIndexOf('/');
			if (pos >= 0) {
				product.setParent(getProduct(name.substring(0, pos)));
			}

			return product;
		}

		/**
		 * A non-null file-level value wins, else the subcomponent default is used, which may also
		 * be null.
		 */
		private String set(String value, String defaultValue) {
			if (value != null) {
				return value;
			} else {
				return defaultValue;
			}
		}

		/**
		 * INSTALL and REMOVE need an open component; CHECK goes to the component when one is open
		 * and otherwise to the package; STOP, SETUP and FINISH always go to the package; other
		 * types are ignored.
		 */
		protected void startACTION(String type, String command, String runas) {
			if (type.equals("INSTALL")) {
				component.setInstallCommand(command, runas);
			} else if (type.equals("REMOVE")) {
				component.setRemoveCommand(command, runas);
			} else if (type.equals("CHECK")) {
				if (component == null) {
					pkg.setCheckCommand(command, runas);
				} else {
					component.setCheckCommand(command, runas);
				}
			} else if (type.equals("STOP")) {
				pkg.setStopCommand(command, runas);
			} else if (type.equals("SETUP")) {
				pkg.setSetupCommand(command, runas);
			} else if (type.equals("FINISH")) {
				pkg.setFinishCommand(command, runas);
			}
		}

		/**
		 * The first definition of a bucket name wins; later ones, or buckets already created by
		 * addBucket, are left unchanged.
		 */
		protected void startBUCKET(String name, String value) {
			Bucket bucket = (Bucket) buckets.get(name);
			if (bucket == null) {
				buckets.put(name, new Bucket(name, value));
			}
		}

		protected void startCOMPONENT(String componentName,
				String componentSKU, String componentDesc,
				String componentVersion, String required, String interviewFile) {
			// A new list per component, so files from one component never land in another.
			cFiles = new ArrayList();
			component = new Component(componentName, componentSKU,
					componentVersion, componentDesc, required, interviewFile,
					cFiles);
		}

		/**
		 * When both an option and a component are open, each gets the dependency.
		 */
		protected void startDEPENDENCY(String sku) {
			// A dependency is added to the current option and/or
			// component.
			if (option != null) {
				option.addDependency(sku);
			}
			if (component != null) {
				component.addDependency(sku);
			}
		}

		/**
		 * Needs startSUBCOMPONENT first, which supplies the default attributes and creates the
		 * lists endFILE adds to.
		 */
		protected void startFILE(String fileName, String role,
				String bucketSource, String bucketBuild, String bucketStage,
				String bucketDeploy, String relativePathDefault,
				String relativePathBuildOnly, String relativePathStageOnly,
				String relativePathDeployOnly, String type,
				String overwritePolicy, String backupPolicy,
				String cleanupPolicy, String owner, String mode, String mode2,
				String mode3, String ntMode, String ntMode2, String ntMode3,
				String fileVersion, String fileSize, String bucketLink,
				String relativePathLink, String linkName) {
			file = new BucketFile();

			// Determine staging path.
			if (relativePathStageOnly == null) {
				relativePathStageOnly = relativePathDefault;
			}
			// An empty or "." relative path means the bucket root, so with bucketStage "stg",
			// fileName "a.jar" and relative path "lib" the stage path is "stg/lib/a.jar", and with
			// "." it is "stg/a.jar".
			if (relativePathStageOnly != null
					&& (relativePathStageOnly.equals("") || relativePathStageOnly
							.equals(".")))
				relativePathStageOnly = null;

			if (relativePathStageOnly != null) {
				file.stagePath = new StringBuffer().append(bucketStage)
						.append("/").append(relativePathStageOnly).append("/")
						.append(fileName).toString();
			} else {
				file.stagePath = new StringBuffer().append(bucketStage)
						.append("/").append(fileName).toString();
			}

			// Determine deployment path.
			if (relativePathDeployOnly == null) {
				relativePathDeployOnly = relativePathDefault;
			}
			if (relativePathDeployOnly != null
					&& (relativePathDeployOnly.equals("") || relativePathDeployOnly
							.equals("."))) {

				relativePathDeployOnly = null;
			}

			// The deploy path stays relative to the deploy bucket, which is recorded separately in
			// file.bucket, so "lib" and "a.jar" give "lib/a.jar".
			if (relativePathDeployOnly != null) {
				file.deployPath = new StringBuffer()
						.append(relativePathDeployOnly).append("/").append(
								fileName).toString();
			} else {
				file.deployPath = fileName;
			}

			// Determine mode/owner/type/overwritePolicy/backupPolicy
			// file values override subcomponent values
			if (File.separatorChar == '/') {
				file.mode = set(mode, scMode);
				file.mode2 = set(mode2, scMode2);
				file.mode3 = set(mode3, scMode3);
			} else {
				file.mode = set(ntMode, scMode);
				file.mode2 = set(ntMode2, scMode2);
				file.mode3 = set(ntMode3, scMode3);
			}
			file.owner = set(owner, scOwner);
			file.type = set(type, scType);
			file.overwritePolicy = set(overwritePolicy, scOverwritePolicy);
			file.backupPolicy = set(backupPolicy, scBackupPolicy);
			file.bucket = addBucket(bucketDeploy);
			file.scName = scName;

			// Add fields for binary versioning.
			file.version = fileVersion;
			// fileSize must hold a number; null or non-numeric text throws NumberFormatException
			// and stops the callback.
			file.fileSize = Long.parseLong(fileSize);

			// Determine link name if a link is to be created for the file.
			if (linkName != null) {
				file.bucketLink = addBucket(bucketLink);

				// Unlike the stage and deploy paths, the link path is joined with the platform
				// separator, so "bin" and "tool" give "bin/tool" on Unix and "bin\tool" on
				// Windows.
				if (relativePathLink == null || relativePathLink.equals(".")) {
					file.linkPath = linkName;
				} else {
					file.linkPath = new StringBuffer().append(relativePathLink)
							.append(File.separator).append(linkName).toString();
				}

			} else {
				file.linkPath = null;
			}

			// Saves the subcomponent's hardware and starts the file with an empty string, so
			// HARDWARE callbacks inside the file build the file's own restriction.
			scHard = hard;
			hard = "";
		}

		/**
		 * Each call appends to the current string, so two restrictions become one concatenated
		 * string.
		 */
		protected void startHARDWARE(String hard, String os) {
			// Append hardware restrictions for platform type
			// There could be more then one.
			this.hard = new StringBuffer().append(this.hard).append(hard)
					.toString();
		}

		protected void startINSTALLOPTION(String allowed, String name,
				String description, String type) {
			option = new Option(name, description, type);
		}

		protected void startINSTALLPACKAGE(String installPkgName,
				String installPkgVersion, String installPkgMarketingName,
				String installPkgSKU, String productName,
				String productBasePackage, String instanceName, String vendor,
				String internal, String releaseType, String status,
				String dependencies, String installPkgSize, String pt,
				String targetPlatform, String jarName) {
			// A missing or empty product name maps to the built-in Environment product.
			if (productName == null || productName.equals("")) {
				productName = "Environment";
			}
			this.productName = productName;
			// The productBasePackage flag may be null for existing modules.
			// In this case, set the flag based on whether dependencies exist
			// for this package or not.
			if (productBasePackage == null) {
				if (dependencies == null || dependencies.equals("")) {
					productBasePackage = "YES";
				} else {
					productBasePackage = "NO";
				}
			}
			// The new package becomes the current pkg that later component, option and action
			// callbacks attach to, and packages keeps the order packages were read in.
			pkg = new Package(installPkgName, installPkgMarketingName,
					installPkgSKU, installPkgVersion, instanceName,
					dependencies, releaseType, pt, productBasePackage
							.equals("YES"), targetPlatform, jarName);
			packages.add(pkg);
		}

		protected void startPRODUCT(String name, String instanceNamePattern,
				String instanceNamePatternISeries, String instanceNameVariable,
				String instanceInstallerDirectory, String instanceListCommand,
				String instanceEnvCommand) {
			Product p = new Product(name, instanceNamePattern,
					instanceNamePatternISeries, instanceNameVariable,
					instanceInstallerDirectory, instanceListCommand,
					instanceEnvCommand);
			// Stored under the lowercase name, so redefining a product, including "environment",
			// replaces the earlier entry.
			products.put(name.toLowerCase(), p);
		}

		protected void startSUBCOMPONENT(String subComponentName,
				String subComponentVersion, String subComponentType,
				String role, String bucketSource, String bucketBuild,
				String bucketStage, String bucketDeploy, String type,
				String overwritePolicy, String backupPolicy,
				String cleanupPolicy, String owner, String mode, String mode2,
				String mode3, String ntMode, String ntMode2, String ntMode3,
				String fileVersion, String subComponentSize) {
			// These values become the defaults that startFILE falls back to for each file
			// attribute left null.
			this.scName = subComponentName;

			if (File.separatorChar == '/') {
				scMode = mode;
				scMode2 = mode2;
				scMode3 = mode3;
			} else {
				scMode = ntMode;
				scMode2 = ntMode2;
				scMode3 = ntMode3;
			}
			this.scOwner = owner;
			this.scType = type;
			this.scOverwritePolicy = overwritePolicy;
			this.scBackupPolicy = backupPolicy;
			this.hard = "";

			// Fresh lists per subcomponent, so endSUBCOMPONENT copies only this subcomponent's
			// files.
			files = new ArrayList();
			qfiles = new ArrayList();
			ifiles = new ArrayList();
			mfiles = new ArrayList();
		}
	}

	/**
	 * Maps a bucket name to its Bucket, filled by startBUCKET and addBucket.
	 */
	protected Map buckets = new HashMap();

	protected List packages = new ArrayList();

	/**
	 * The package currently being read; PermsReader replaces it at each startINSTALLPACKAGE.
	 */
	protected Package pkg;
	protected Product product;
	protected String pt = "";

}
