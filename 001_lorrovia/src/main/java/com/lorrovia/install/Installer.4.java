package com.lorrovia.install;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.interview.InterviewContext;
import com.lorrovia.delivery.interview.InterviewType;
import com.lorrovia.delivery.secure.PasswordGetter;
import com.lorrovia.delivery.secure.PasswordGetterConsole;
import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.TextUtil;
import com.lorrovia.delivery.util.Util;
import com.lorrovia.install.scripting.InstallLogger;
import com.lorrovia.install.scripting.Interpreter;
import com.lorrovia.install.scripting.InterpreterException;
import com.lorrovia.install.scripting.InterpreterType;
import com.lorrovia.install.scripting.NewInterpreter;
import com.lorrovia.install.scripting.UnimplementedInterpreterException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipFile;

/**
 * The main class the performs setup for installer processes
 */
public class Installer implements InstallLogger, Comparable<Object> {

	protected Map<String, Bucket> buckets = new TreeMap<String, Bucket>();
	protected Answers configFile = null;
	protected boolean fDebug = false;

	protected GlobalPerms globalPerms = null;

	private char osLetter;

	protected Package pkg;
	protected Product product;
	private Option selectedOption = null;
	protected File tmpAnswerFile = null;
	protected ZipFile zipFile = null;

	protected String libName = null;
	protected InstallTypes installType = null;	

	protected Interpreter interpreter = null;
	protected String requiredPrivilege = "MEDIUM";

	protected String password;

	private PasswordGetter passwordGetter = new PasswordGetterConsole();

	private boolean setupMode = false;

	/**
	 * Used to store a directory path and look up the end path from a variable 
	 */
	protected static class Bucket {
						
		private long bytes;
		private int count;
		private String path;
		// normalized value
		private String value;
		// bucket name
		private String variable;
						
		Bucket(String name, String value) {

			variable = name;
			this.value = value;
			path = null;
		}
		

		void addData(long bytes) {

			this.bytes += bytes;
			count++;
		}
		
		/*
		 * Add bucket directory files
		 * @param add byte count
		 * @param add file count
		 */
		void addData(long bytes, int count) {

			this.bytes += bytes;
			this.count += count;
		}

		// construct full path from relative values
		String makePath(String path) {

			return Util.fixPath(this.path + "/" + path);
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

			this.bytes = 0L;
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

	/*
	 * The Product class is built up from the top level group to the specific leaf levels
	 * The lowest level is the product specific instance data 
	 */
	public class Product {
		
		private Answers answers = null;
		private Map<String, String> environment = null;
		private String fixedInstanceName;
		private String instanceInstallerDirectory;	// variable naming the system directory
		private ActionCommand instanceListCommand;
		private Map<String, Map<String, String>> instanceMap;
        private String instanceName;
        private String instanceNamePattern;
        private String instanceNamePatternISeries;
        private String instanceNameVariable;
        private String instanceDefaultName;			// instance default name
		private String name;
		private Product parent;

		public Answers getAnswers() {
			
			if (answers != null) {
				return answers;
			}

			if (instanceNameExists(instanceName)) {

				String answerFile = getAnswerFileName(instanceName);

				if (answerFile == null || !new File(answerFile).exists()) {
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

	    			answers = new Answers(answerFile, assignToOwner, password);

    				answers.load();

					int retry = 0;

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

								}

							}

							if (retry > passwordGetter.getPermittedRetries()) {

								showErrorAndExit(TextUtil.capWords("passkey") + " for instance '" + product.getInstanceName() + "' has been requested too many (" + Integer.toString(retry) + ") times");

							}

							if (password == null) {

								password = passwordGetter.read();
							} else {

								password = passwordGetter.read(null, "Incorrect passkey for instance '" + product.getInstanceName()  + "' please try again ");
								
							}

						}

					    // retry answer load
		    			answers = new Answers(answerFile, assignToOwner, password);

	    				answers.load();

					} while (password != null);


				} catch (IOException e) {
					// ignore 
				} catch (InterpreterException e) {
					// ignore 
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}

			} else {
				
				if (this == product) {

					try {
						// make temp file for new product
						if (tmpAnswerFile == null) {
				        	tmpAnswerFile = File.createTempFile("tmp", null, null);
						} 
						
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
	
			return new File(new File(getBackupDirectory(), "install-" + installId), sku + ".zip").getAbsolutePath();
		}

			
		protected String getBackupType() {
			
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
			
			return new InterviewContext(getAnswers(), getProcessEnvironment(), configFile);
		}
		
		public Map<String, String> getProcessEnvironment() {
			if (environment == null) {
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
            if (instanceDefaultName == null || instanceDefaultName.length() < 1 || !(isValidInstanceName(instanceDefaultName))) {
            	return "";
            }
            if (!(instanceNameExists(instanceDefaultName))) {
                return instanceDefaultName;
            }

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
	
			if (Installer.this.isISeries()) {
				
				return (instanceNamePatternISeries == null) || instanceName.matches(instanceNamePatternISeries);
			} else {
				return (instanceNamePattern == null) || instanceName.matches(instanceNamePattern);
			}
		}
				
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

			env.put(instanceNameVariable, instanceName);
			env.put("INSTALLER.CONFIGDIR",Config.getProductConfigurationDirectory(getName()));
			// add installation type to environment
			if (installType != null) {
				env.put("INSTALLTYPE", installType.name());
			}
			return env;
		}
		
		public Answers reloadAnswers() {

			answers = null;
			return getAnswers();
		}
		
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

		public void resetInstanceMap() {
			
			for (Product p = product; p != null; p = p.parent) {
				p.instanceMap = null;
				p.environment = null;
				
				if (p == this) {
					
					break;
				}
			}
		}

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

				globalPerms = getGlobalPerms(true);

				return false;
			}

			boolean envExists = instanceNameExists(instanceName);
	
			if (!isValidInstance(instanceName, envExists)) {

				showErrorAndExit( instanceName + " is not compatible");
			}
			
			answers = null;

			getAnswers();

			if (envExists && !openLog()) {
				
				showErrorAndExit("Another instance of install is running");
				return false; 
			}
			
			globalPerms = getGlobalPerms(!envExists);
			
			GlobalPerms.Info info = globalPerms.getPackageInfo(pkg.getName());
			
			selectedOption = null;

			for (Component c : getComponents()) {
				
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

	protected Installer() {
		
		try {
			interpreter = NewInterpreter.create(InterpreterType.NATIVESHELL);
		} catch (InterpreterException e) {

			e.printStackTrace();
		}

		fDebug = false;
		osLetter = OsUtil.getOsLetter();    				
	}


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
}
