package com.lorrovia.install;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.interview.InterviewContext;
import com.lorrovia.delivery.interview.InterviewType;
import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.Util;
import com.lorrovia.install.scripting.InstallLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Installer implements InstallLogger, Comparable<Object> {
	protected Map<String,Bucket> buckets = new TreeMap<String,Bucket>();
	protected List<Package> packages = new ArrayList<Package>();
	protected Package pkg;
	protected Product product;
	protected String pt = "";
	protected String requiredPrivilege = "MEDIUM";
	protected String password;
	
	/**
	 * A named location for installed files, tracking the bytes and file count assigned to it.
	 */
	protected static class Bucket {
		private long bytes;
		private int count;
        private String path;
		private String value;
		private String variable;

		Bucket(String name, String value) {
			variable = name;
			this.value = value; 
			path = null;
		}
		
		void addData(long bytes) {
			this.bytes += bytes;
			this.count++;
		}

		void addData(long bytes, int count) {
			this.bytes += bytes;
			this.count += count;
		}
		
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
		public void clear() {
			bytes = 0;
			count = 0;
		}
		public void setPath(String path) {
			this.bytes = 0;
			this.count = 0;
			this.path = path;
		}
		public String getValue() {
			return value;
		}
		public String toString() {
			return "[" + variable + "=" + value + "=>" + path + "]";
		}
	}

	/**
	 * Class to collect the package description into local datastructures
	 */
	private class PermsReader extends InstallPermsReader {
		private List<BucketFile> cFiles = null;
		private Component component;
		private BucketFile file = null;
		private List<BucketFile> files = null;
		private List<BucketFile> qfiles = null;
		private List<BucketFile> ifiles = null;
		private List<BucketFile> mfiles = null;
		private String hard;
		private Option option;
		private String productName;
		private Map<String,Product> products;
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
		private Map<String, String> scList;
		
		PermsReader() {
			products = new HashMap<String,Product>();
			Product p = new Product("Environment","[A-Za-z0-9-_]+","[A-Z0-9-_]+","LAENVNAME","LAWDIR/system","builtin",null,null,"builtin",null,null,null);
			products.put("environment",p);
		}
		
		protected Bucket addBucket(String bucketName) {
			Bucket bucket = buckets.get(bucketName);
			if (bucket == null) {
				bucket = new Bucket(bucketName,bucketName);
				buckets.put(bucketName,bucket);
			}
			return bucket;
		}

		protected void endCOMPONENT() {
			if (checkTargetPlatform(component.targetPlatform)) {
				component.setSubCompList(scList);
				pkg.addComponent(component);
			}
			scList = null;
			component = null;
		}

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
			Product product = getProduct(productName);
			pkg.setProduct(product);
		}

		protected void endSUBCOMPONENT() {
			if (!checkTargetPlatform(targetPlatform)) {
				targetPlatform = "";
				return;
			}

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
		
		private Product getProduct(String name) {
			Product product = products.get(name.toLowerCase());
			if (product == null) {
				product = new Product(name,null,"INSTANCENAME","INSTANCENAME","TMP",null,null,null,null,null,null,null);
			}
			int pos = name.lastIndexOf('/');
			if (pos >= 0) product.setParent(getProduct(name.substring(0,pos)));
			return product;
		}
		
		private String set(String value, String dfl) {
			if (value != null) return value;
			return dfl;
		}
		
		protected void startACTION(String type,String command,String runas,String interpreterName,String interpreterVersion) {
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
			Bucket bucket = buckets.get(name);
			if (bucket == null) {
				buckets.put(name, new Bucket(name,value));
			}
		}

		protected void startCOMPONENT(
				String componentName, String componentSKU, String componentDesc, String componentVersion, 
				String required, String interviewFile, String interviewVersion, String targetPlatform ) {
			cFiles = new ArrayList<BucketFile>();
			scList = new HashMap<String,String>();
			component = new Component(componentName,componentSKU, componentVersion, componentDesc, required, interviewFile, cFiles, interviewVersion,targetPlatform);
		}

		protected void startDEPENDENCY(String sku) {
			if (option!=null)
				option.addDependency(sku);
			if (component!=null)
				component.addDependency(sku);
		}
		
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
			file.fileSize = Long.parseLong(fileSize);
			if (linkName != null) {
				file.bucketLink = addBucket(bucketLink);
				if (relativePathLink != null && !relativePathLink.equals("."))
					file.linkPath = relativePathLink + File.separator + linkName;
				else 
					file.linkPath = linkName;
			} else {
				file.linkPath = null;
			}
			scHard = hard;
			hard = "";
		}
		
		protected void startHARDWARE(String hard, String os) {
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
			if (productName == null || productName.equals("")) productName = "Environment";
			this.productName = productName;
			if (productBasePkg == null || productBasePkg.equals("")) productBasePkg = "YES";
			if (requiredPrivilege == null || requiredPrivilege.trim().length() == 0) {
				requiredPrivilege = "MEDIUM";
			}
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
		private Answers answers = null;
		private Map<String,String> environment = null;
		private String fixedInstanceName;
		private ActionCommand instanceEnvCommand;
		private String instanceInstallerDirectory;
		private ActionCommand instanceListCommand;
		private Map<String,Map<String, String>> instanceMap;
		private String instanceName;
		private String instanceNamePattern;
		private String instanceNamePatternISeries;
		private String instanceNameVariable;
		private String instanceDefaultName;
		private String name;
		private Product parent;
		
		public Product(String name, String instanceNamePattern, String instanceNamePatternISeries,	String instanceNameVariable,String instanceInstallerDirectory,
				String instanceListCommand,String instanceListInterpreter,String instanceListInterpreterVersion,String instanceEnvCommand,String instanceEnvInterpreter, String instanceEnvInterpreterVersion, String instanceDefaultName){
			this.name = name;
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
			
			if (instanceListCommand != null && instanceListCommand.length() > 0) {
				this.instanceListCommand = new ActionCommand(instanceListCommand,null,instanceListInterpreter,instanceListInterpreterVersion, ActionCommand.ActionType.LIST_INSTANCE) ;
			}
			
			if (instanceEnvCommand!=null && instanceEnvCommand.length()>0) {
				this.instanceEnvCommand = new ActionCommand(instanceEnvCommand,null,instanceEnvInterpreter,instanceEnvInterpreterVersion, ActionCommand.ActionType.LIST_ENV) ;
			}
			
			this.instanceDefaultName = instanceDefaultName;
		}
		public String evalPath(String path) {
			if (path == null || path.equals("")) return null;
			return evalPath(path, getContext(), true);
		}
		String evalPath(String path, InterviewContext context, boolean useBuckets) {
			if (path == null || path.equals("")) return null;
			if (useBuckets)
				for( ; ; ) {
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
						return getContext().evaluate(path,new InterviewType("file"),null);
					}
	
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
			return new File(Installer.this.product.getSysDir(),"install.cfg");
		}
		protected String getAnswerFileName() {
			return getAnswerFile().getAbsolutePath();
		}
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
	}

}
