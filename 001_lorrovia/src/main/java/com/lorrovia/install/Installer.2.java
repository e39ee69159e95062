package com.lorrovia.install;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.util.FileUtil;
import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.TextUtil;
import com.lorrovia.delivery.util.Util;
import com.lorrovia.install.scripting.InstallLogger;
import com.lorrovia.install.scripting.Interpreter;
import com.lorrovia.install.scripting.InterpreterType;
import com.lorrovia.install.scripting.NewInterpreter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Installer implements InstallLogger, Comparable<Object> {

	protected Answers configFile = null;

	protected GlobalPerms globalPerms = null;

	protected InstallTypes installType = null;

	protected Interpreter interpreter = null;

	protected PrintStream log = null;

	protected Product product;

	protected String pt = "";

	protected String requiredPrivilege = "MEDIUM";

	protected class Component implements InstallComponent {

		private ActionCommand checkCommand;

		private List<BucketFile> files;

		private ActionCommand installCommand;

		private ActionCommand removeCommand;

		private Set<String> oldFiles;

		private String action;

		private String[] actions;

		private int index = 0;

		private String name;

		private String required;

		private String sku;

		private String version;

		public boolean isConfigured() {
			String tag;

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

		public boolean isNoOpRequested() {
			return (getAction().equals("No Change") || getAction().equals("Omit"));
		}

		@Override
		public boolean isRequired() {
			return "yes".equalsIgnoreCase(required);
		}

		public boolean isWanted(boolean dflt) {
			String v = product.getAnswer("COMPONENT." + sku);
			if (v == null && configFile != null)
				v = configFile.getAnswer("COMPONENT." + sku);
			if (v == null)
				return dflt;
			else
				return v.equalsIgnoreCase("TRUE");
		}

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
			List<String> log = new ArrayList<String>();
			long ret = 0;
			try{
				if(!OsUtil.isWin()){
					File sysLink = new File(linkPath);
					File lnkDir= new File(sysLink.getParent());
					if (!lnkDir.exists()) {
						lnkDir.mkdir();
					}
					showDetailAndLog("Creating symbolic link: " + linkPath + " -> " + toPath);
					Interpreter interpreter = NewInterpreter.create(InterpreterType.NATIVESHELL);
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

		public void removeConfig(Answers answers) {
			answers.removeAnswers("COMPONENT\\." + sku.toUpperCase());
			answers.removeAnswers("COMPONENT\\." + sku.toUpperCase() + "\\..*");
		}

		public void reset() {
			actions = null;
			setup();
		}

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
			Answers answers = product.getAnswers();
			String tag = "COMPONENT." + sku + ".CHANGED";
			answers.putPlainValue(tag, value ? "TRUE" : "FALSE");
		}

		public void setCheckCommand(String command, String runas, String interpreterName, String interpreterVersion) {
			checkCommand = new ActionCommand(command, runas, interpreterName, interpreterVersion, ActionCommand.ActionType.CHECK);
		}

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
			if (actions == null)
				actions = requiredAddActions;
		}

		public void setWanted(boolean value) {
			String tag = "COMPONENT." + sku;
			product.getAnswers().putPlainValue(tag, value ? "TRUE" : "FALSE");
		}

	}

	protected static class FileAccess {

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
				return new FileInputStream(Util.fixPath(path + "/" + relativePath));
			}
			else if (zip != null) {
				ZipEntry entry = zip.getEntry(relativePath);
				if (entry == null)
					throw new FileNotFoundException(relativePath);
				return zip.getInputStream(entry);
			}
			return null;
		}

	}

	protected static class Option implements InstallOption {

		final static String CUSTOM = "CUSTOM";

		final static String DELETE = "DELETE";

		final static String INSTALL = "INSTALL";

		final static String UPDATE = "UPDATE";

		final static String REMOVE = "REMOVE";

		final static String RELOAD = "RELOAD";

		final static String RESTART = "RESTART";

		final static String REVERT = "REVERT";

		final static String NONE = "NONE";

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

	public static class Package {

		private List<Component> components = new ArrayList<Component>();

		private ActionCommand checkCommand;

		private String dependencies;

		private String description;

		private ActionCommand finishCommand;

		private String instanceName;

		private boolean isProductBase;

		private String jarName;

		private String name;

		private List<Option> options = new ArrayList<Option>();

		private Product product;

		protected String releaseType;

		private ActionCommand setupCommand;

		private String sku;

		private ActionCommand stopCommand;

		private String targetPlatform;

		private String version;
		
		private String marketingVersion;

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

}
