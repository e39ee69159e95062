/*
 * Tracks one product being installed and its parent products, and resolves the answers,
 * environment, instance list and paths each of them needs. A Product lazily builds and caches its
 * answers, environment map and instance map, and the environment of each product starts from its
 * parent's. Paths are resolved through the shared bucket aliases and then through an interview
 * context. The main product's setInstanceName is the point where the temporary answer file, log,
 * global permissions and component state are switched to a new instance. Static helpers compare
 * dotted version strings, and a logger thread copies a child process's error stream into the
 * install log.
 */
package com.lorrovia.install;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.interview.InterviewContext;
import com.lorrovia.delivery.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

public class Installer implements Comparable {
    /**
     * Maps a bucket name to its Bucket; evalPath and setEnv read it to turn a leading name in a
     * path into a concrete path or another alias.
     */
    protected Map buckets = new HashMap();
    protected Answers configFile = null;
    protected boolean fDebug = false;
    protected GlobalPerms globalPerms = null;
    private char osLetter;
    protected Package pkg;
    protected Product product;
    private Option selectedOption = null;
    /**
     * Shared by every Product: created on first need by the main product's getAnswers and deleted
     * when that product switches instance.
     */
    protected File tmpAnswerFile = null;
    protected ZipFile zipFile = null;
    /**
     * Follows the instance name on iSeries, set by setInstanceName.
     */
    protected String libName = null;
    /**
     * When set, makeEnv copies it into each product environment as INSTALLTYPE.
     */
    protected String installType = null;

    /**
     * One product in a parent chain; answers, env and instanceMap are caches filled on first use
     * and cleared by reloadAnswers, resetEnv and resetInstanceMap.
     */
    public class Product {
        public static final String REVISION_ID = "$Id: Installer.java,v 1.76.2.16.2.29 2009/02/12 20:59:41 devuser Exp $";
        public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
        private Answers answers = null;
        private Map env;
        private String fixedInstanceName;
        private String instanceEnvCommand;
        private String instanceInstallerDirectory;
        private String instanceListCommand;
        private Map instanceMap;
        private String instanceName;
        private String instanceNamePattern;
        private String instanceNamePatternISeries;
        private String instanceNameVariable;
        private String name;
        private Product parent;

        public Product(String name, String instanceNamePattern, String instanceNamePatternISeries, String instanceNameVariable, String instanceInstallerDirectory, String instanceListCommand, String instanceEnvCommand) {
            this.name = name;
            this.instanceNamePattern = instanceNamePattern;
            this.instanceNamePatternISeries = instanceNamePatternISeries;
            this.instanceNameVariable = instanceNameVariable;
            this.instanceInstallerDirectory = instanceInstallerDirectory;
            this.instanceListCommand = instanceListCommand;
            this.instanceEnvCommand = instanceEnvCommand;
        }

        /**
         * Public entry that resolves against this product's own answers, environment and config
         * file.
         */
        public String evalPath(String path) {
            if (path == null || path.equals("")) {
                return null;
            }
            return evalPath(path, getContext(), true);
        }

        /**
         * Two passes: bucket aliases are expanded first, then a leading name that is still left is
         * treated as a variable. For example, with bucket DATA holding value LAHOME/data and
         * bucket LAHOME holding path /opt/la, "DATA/x" becomes "LAHOME/data/x", then
         * "/opt/la/data/x", which is evaluated as a file with getContext(). The context argument
         * is used only in the final directory evaluation.
         */
        String evalPath(String path, InterviewContext context, boolean useBuckets) {
            if (path == null || path.equals("")) {
                return null;
            }
            if (useBuckets) {
                // Follow bucket aliases until one with a real path is found
                while (Character.isLetter(path.charAt(0))) {
                    int pos = path.indexOf("/");
                    String key = path;
                    if (pos > 0) {
                        key = path.substring(0, pos);
                    }
                    // An unknown first segment ends alias expansion and falls through to variable
                    // handling.
                    if (!Installer.this.buckets.containsKey(key)) {
                        break;
                    }
                    Bucket bucket = (Bucket) Installer.this.buckets.get(key);
                    if (bucket.path != null) {
                        if (pos < 0) {
                            path = bucket.path;
                        } else {
                            path = String.valueOf(bucket.path) + path.substring(pos);
                        }
                        return getContext().evaluate(path, "file", null);
                    } else if (key.equals(bucket.value)) {
                        break;
                    } else if (pos < 0) {
                        path = bucket.value;
                    } else {
                        path = String.valueOf(bucket.value) + path.substring(pos);
                    }
                }
            }
            // Treat a leading name as a variable reference
            if (Character.isLetter(path.charAt(0))) {
                int pos = path.indexOf("/");
                if (pos < 0) {
                    path = "%" + path + '%';
                } else {
                    path = "%" + path.substring(0, pos) + '%' + path.substring(pos);
                }
            }
            path = context.evaluate(path, "directory", null);
            return path;
        }

        /**
         * Sets in the environment the variable named by the first segment of the installer
         * directory, such as LASYSDIR from "LASYSDIR/sub", taking its value from the answers or,
         * failing that, from the bucket path.
         */
        public void fixEnv() {
            getEnv();
            getAnswers();
            if (instanceInstallerDirectory != null && !instanceInstallerDirectory.equals("")) {
                // 47 is the character '/'.
                int pos = instanceInstallerDirectory.indexOf(47);
                if (pos > 0) {
                    setEnv(env, answers, instanceInstallerDirectory.substring(0, pos));
                } else {
                    setEnv(env, answers, instanceInstallerDirectory);
                }
            }
        }

        public String getAnswer(String name) {
            return answers.getAnswer(name);
        }

        public String getAnswer(String name, String defaultAnswer) {
            return answers.getAnswer(name, defaultAnswer);
        }

        /**
         * Always uses the installer's main product's system directory, not this product's.
         */
        protected String getAnswerFileName() {
            return Util.fixPath(String.valueOf(Installer.this.product.getSysDir()) + "/install.cfg");
        }

        /**
         * Resolves the config directory for an instance that may not be the current one, using a
         * fresh empty Answers and that instance's environment. Bucket paths are reset first so
         * values cached for another instance are not reused. Returns null when the directory does
         * not exist.
         */
        protected String getAnswerFileName(String instanceName) {
            String cfgDir = instanceInstallerDirectory;
            if (cfgDir == null || cfgDir.equals("")) {
                cfgDir = "LASYSDIR";
            }
            Answers answers = new Answers();
            Installer.this.resetBucketPaths();
            cfgDir = evalPath(cfgDir, new InterviewContext(answers, makeEnv(instanceName, answers), null), true);
            if (cfgDir == null || !new File(cfgDir).isDirectory()) {
                return null;
            }
            return String.valueOf(cfgDir) + "/install.cfg";
        }

        /**
         * Three cases. An existing instance loads its install.cfg and exits when it is missing.
         * The main product with no existing instance uses the shared temporary answer file in the
         * current directory. Any other product gets empty answers. All three then get the instance
         * name variable and BACKUPDIR from the config file.
         */
        public Answers getAnswers() {
            if (answers != null) {
                return answers;
            }
            if (instanceNameExists(instanceName)) {
                String answerFile = getAnswerFileName(instanceName);
                if (answerFile == null || !new File(answerFile).exists()) {
                    Installer.this.showErrorAndExit(String.valueOf(Installer.this.product.getName()) + instanceName + " does not exist - config file required");
                }
                if (Installer.this.fDebug) {
                    Installer.this.showDetail("Load answers from " + answerFile);
                }
                answers = new Answers(answerFile, Util.isRootUser());
                try {
                    answers.load();
                } catch (IOException e) {
                }
            } else if (this == Installer.this.product) {
                try {
                    if (Installer.this.tmpAnswerFile == null) {
                        Installer.this.tmpAnswerFile = File.createTempFile("tmp", null, new File("."));
                    }
                    answers = new Answers(Installer.this.tmpAnswerFile.getCanonicalPath(), true);
                    answers.load();
                } catch (IOException e) {
                    Installer.this.showErrorAndExit(e.getMessage());
                }
            } else {
                answers = new Answers();
            }
            answers.putValue(instanceNameVariable, instanceName);
            if (!(Installer.this.configFile == null || Installer.this.configFile.getAnswer("BACKUPDIR") == null)) {
                answers.putValue("BACKUPDIR", Installer.this.configFile.getAnswer("BACKUPDIR"));
            }
            return answers;
        }

        protected String getBackupDirectory() {
            // BACKUPDIR goes through bucket and variable expansion, and an empty result falls back
            // to <sysdir>/backup.
            String backupDir = evalPath("BACKUPDIR", new InterviewContext(getAnswers(), getEnv(), null), true);
            if (backupDir == null || backupDir.equals("")) {
                return String.valueOf(getSysDir()) + File.separator + "backup";
            }
            return backupDir;
        }

        /**
         * Builds <backupdir>/install-<installId>/<sku>.zip.
         */
        protected String getBackupFileName(String installId, String sku) {
            return String.valueOf(String.valueOf(String.valueOf(getBackupDirectory()) + File.separator + "install-") + installId + File.separator) + sku + ".zip";
        }

        /**
         * Builds a new context on every call, combining the current answers, env and config file.
         */
        public InterviewContext getContext() {
            return new InterviewContext(getAnswers(), getEnv(), Installer.this.configFile);
        }

        /**
         * Built from the answers field as it currently stands, which may still be null.
         */
        public Map getEnv() {
            if (env == null) {
                env = makeEnv(instanceName, answers);
            }
            return env;
        }

        public String getFixedInstanceName() {
            return fixedInstanceName;
        }

        protected File getGlobalPermsFile() {
            return new File(String.valueOf(String.valueOf(getSysDir()) + File.separator) + "GlobalPerms");
        }

        /**
         * Filled once by Config, which runs the instance list command with the parent's
         * environment. resetInstanceMap clears it.
         */
        public Map getInstanceMap() {
            if (instanceMap == null) {
                instanceMap = new HashMap();
                Config.getProductInstancesMap(getName(), instanceMap, instanceListCommand, Installer.this.zipFile, getParentEnv());
            }
            return instanceMap;
        }

        public String getInstanceName() {
            return instanceName;
        }

        public String getLogFileName() {
            return String.valueOf(getSysDir()) + File.separator + "install.log";
        }

        public String getName() {
            // Keeps only the part after the last '/', so "a/b" gives "b". A name whose only '/' is
            // at index 0 is returned unchanged.
            int pos = name.lastIndexOf(47);
            if (pos > 0) {
                return name.substring(pos + 1);
            }
            return name;
        }

        public String getNameAndInstance() {
            return String.valueOf(getName()) + " " + getInstanceName();
        }

        public Product getParent() {
            return parent;
        }

        /**
         * With a parent, the parent's cached map itself is returned, so entries makeEnv adds also
         * appear in the parent's env. Without one, the process environment is used.
         */
        private Map getParentEnv() {
            if (parent != null) {
                return parent.getEnv();
            }
            Map env = Util.getEnv();
            if (Util.getOsLetter() != 'Q') {
                // Drop inherited product directory variables
                Iterator i = env.keySet().iterator();
                while (i.hasNext()) {
                    String name = (String) i.next();
                    // Removed so that product directories inherited from the calling shell do not
                    // override the ones resolved for the instance.
                    if (name.matches("LA.*DIR") || name.equals("GENDIR")) {
                        i.remove();
                    }
                }
            }
            return env;
        }

        /**
         * Ordered from the top-level parent down to this product, e.g. [parent, child].
         */
        public List getProductList() {
            List list;
            if (parent != null) {
                list = parent.getProductList();
            } else {
                list = new ArrayList();
            }
            list.add(this);
            return list;
        }

        /**
         * Falls back to the LASYSDIR alias when no installer directory is configured.
         */
        public String getSysDir() {
            String sysDir = instanceInstallerDirectory;
            if (sysDir == null || sysDir.equals("")) {
                sysDir = "LASYSDIR";
            }
            return evalPath(sysDir, new InterviewContext(getAnswers(), getEnv(), null), true);
        }

        public boolean instanceExists() {
            return instanceNameExists(instanceName);
        }

        public boolean instanceNameExists(String instanceName) {
            return instanceName != null && getInstanceMap().containsKey(instanceName);
        }

        /**
         * When a name differs from an existing instance only in case, interactive mode switches to
         * the existing spelling and non-interactive mode exits. If several names match, the last
         * one seen wins.
         */
        protected String fixInstanceName(String instanceName, boolean fInteractive) {
            if (instanceName != null) {
                Set instances = getInstanceMap().keySet();
                Iterator i = instances.iterator();
                while (i.hasNext()) {
                    String name = (String) i.next();
                    if (name.equalsIgnoreCase(instanceName) && !name.equals(instanceName)) {
                        if (!fInteractive) {
                            Installer.this.showErrorAndExit(String.valueOf(instanceName) + " is a case variant of an existing instance, " + name + ". Please, use the correct instance name.");
                        }
                        System.out.println("Using existing instance name = " + name);
                        instanceName = name;
                    }
                }
            }
            return instanceName;
        }

        /**
         * Returns true for a new name with existing=false. For a known name, it returns true only
         * with existing=true and only when its install.cfg is found. It returns false for a name
         * that fails the pattern.
         */
        public boolean isValidInstance(String instanceName, boolean existing) {
            if (!isValidInstanceName(instanceName)) {
                return false;
            }
            if (!instanceNameExists(instanceName)) {
                return !existing;
            }
            String answerFile = getAnswerFileName(instanceName);
            if (answerFile == null || !new File(answerFile).exists()) {
                return false;
            }
            return existing;
        }

        public boolean isValidInstanceName(String instanceName) {
            // With no pattern configured, every name is accepted, including null and empty.
            if (instanceNamePattern == null && instanceNamePatternISeries == null) {
                return true;
            }
            if (instanceName == null || instanceName.equals("")) {
                return false;
            }
            // The iSeries pattern is used only on iSeries and only when it is set; otherwise the
            // general pattern applies.
            if (!Installer.this.isISeries() || instanceNamePatternISeries == null) {
                return instanceName.matches(instanceNamePattern);
            }
            return instanceName.matches(instanceNamePatternISeries);
        }

        /**
         * An existing instance gets the environment Config reports for it. A new instance of the
         * main product gets JAVA_HOME, taken from the answers, then the environment, then the
         * running JVM. Every product then gets its instance variable, config directory and install
         * type.
         */
        private Map makeEnv(String instanceName, Answers answers) {
            Map env = getParentEnv();
            if (instanceNameExists(instanceName)) {
                Map envMap = getInstanceMap();
                Config.getProductInstanceEnvValue(envMap, instanceName, "NOTHING");
                env.putAll((Map) envMap.get(instanceName));
            } else if (this == Installer.this.product) {
                String javaHome = answers.getAnswer("JAVA_HOME");
                if (javaHome == null) {
                    javaHome = (String) env.get("JAVA_HOME");
                }
                if (javaHome == null) {
                    javaHome = System.getProperty("java.home");
                }
                env.put("JAVA_HOME", javaHome);
                // Prepend the first existing JVM library directory to PATH
                String[] locations = {"/jre/bin/server", "/jre/bin/server", "/bin/client", "/bin/server"};
                for (int i = 0; i < locations.length; i++) {
                    File javaBin = new File(String.valueOf(javaHome) + locations[i]);
                    if (javaBin.isDirectory()) {
                        StringBuffer path = new StringBuffer(javaBin.getPath());
                        path.append(File.pathSeparator);
                        path.append(env.get("PATH"));
                        env.put("PATH", path.toString());
                        break;
                    }
                }
            }
            env.put(instanceNameVariable, instanceName);
            env.put("INSTALLER.CONFIGDIR", Config.getProductConfigurationDirectory(getName(), env));
            if (Installer.this.installType != null) {
                env.put("INSTALLTYPE", Installer.this.installType);
            }
            return env;
        }

        public Answers reloadAnswers() {
            answers = null;
            return getAnswers();
        }

        /**
         * Clears the cached env from the main product up the parent chain, stopping after this
         * product. If this product is not on that chain, every product on it is cleared.
         */
        public void resetEnv() {
            for (Product p = Installer.this.product; p != null; p = p.parent) {
                p.env = null;
                if (p == this) {
                    return;
                }
            }
        }

        /**
         * Same walk as resetEnv, also dropping the cached instance lists so they are queried
         * again.
         */
        public void resetInstanceMap() {
            for (Product p = Installer.this.product; p != null; p = p.parent) {
                p.instanceMap = null;
                p.env = null;
                if (p == this) {
                    return;
                }
            }
        }

        /**
         * An answer takes priority over the bucket path, and the variable is left untouched when
         * neither gives a value.
         */
        void setEnv(Map env, Answers answers, String name) {
            Bucket bucket;
            String value = answers.getAnswer(name);
            if (value == null && (bucket = (Bucket) Installer.this.buckets.get(name)) != null && bucket.path != null) {
                value = getContext().evaluate(bucket.path, "file", null);
            }
            if (value != null) {
                env.put(name, value);
            }
        }

        void setFixedInstanceName(String instanceName) {
            fixedInstanceName = instanceName;
        }

        /**
         * Setting the same name again only refreshes libName and reports whether the instance
         * exists. Any other name resets env and closes the log. For the main product it then also
         * replaces the temporary answers, reloads the answers and global permissions, and resets
         * every component. Returns whether the instance already existed.
         */
        public boolean setInstanceName(String newInstanceName) {
            if (instanceName != null && instanceName.equals(newInstanceName)) {
                if (Installer.this.isISeries()) {
                    Installer.this.libName = newInstanceName;
                }
                return instanceNameExists(newInstanceName);
            }
            resetEnv();
            Installer.this.closeLog();
            instanceName = newInstanceName;
            if (Installer.this.isISeries()) {
                Installer.this.libName = newInstanceName;
            }
            if (this != Installer.this.product) {
                return instanceNameExists(instanceName);
            }
            if (Installer.this.tmpAnswerFile != null) {
                Installer.this.tmpAnswerFile.delete();
                Installer.this.tmpAnswerFile = null;
            }
            // A blank name leaves the main product with empty answers and fresh global permissions
            // and reports no existing instance.
            if (instanceName == null || instanceName.trim().length() == 0) {
                answers = new Answers();
                Installer.this.globalPerms = Installer.this.getGlobalPerms(true);
                return false;
            }
            boolean envExists = instanceNameExists(instanceName);
            if (!isValidInstance(instanceName, envExists)) {
                Installer.this.showErrorAndExit(String.valueOf(instanceName) + " is not compatible");
            }
            answers = null;
            getAnswers();
            // Only an existing instance needs the log lock; openLog returning false means another
            // install holds it.
            if (!envExists || Installer.this.openLog()) {
                Installer.this.globalPerms = Installer.this.getGlobalPerms(!envExists);
                GlobalPerms.Info info = Installer.this.globalPerms.getPackageInfo(Installer.this.pkg.getName());
                Installer.this.selectedOption = null;
                Iterator i = Installer.this.getComponents().iterator();
                while (i.hasNext()) {
                    Component c = (Component) i.next();
                    // No recorded info for this package means the instance has no prior install of
                    // it, so component config is dropped before the reset.
                    if (info == null) {
                        c.removeConfig();
                    }
                    c.reset();
                }
                return envExists;
            }
            Installer.this.showErrorAndExit("Another instance of install is running");
            return false;
        }

        void setParent(Product parent) {
            this.parent = parent;
        }
    }

    /**
     * Copies each line of a child process's error stream both to the install log and to the error
     * display until the stream ends.
     */
    protected static class StderrLogger extends Thread {
        public static final String REVISION_ID = "$Id: Installer.java,v 1.76.2.16.2.29 2009/02/12 20:59:41 devuser Exp $";
        public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
        private Installer installer;
        private BufferedReader reader;

        public StderrLogger(Installer installer, InputStream stream) {
            // When the OS letter is 'Q' and the VM is not Classic VM, the stream is decoded as
            // EBCDIC, falling back to the default charset when that encoding is unavailable.
            if (Util.getOsLetter() == 'Q' && !System.getProperty("java.vm.name").matches("Classic VM")) {
                try {
                    this.reader = new BufferedReader(new InputStreamReader(stream, "IBM037"));
                    this.installer = installer;
                } catch (UnsupportedEncodingException e) {
                    this.reader = new BufferedReader(new InputStreamReader(stream));
                    this.installer = installer;
                }
            } else {
                this.reader = new BufferedReader(new InputStreamReader(stream));
                this.installer = installer;
            }
        }

        public void run() {
            try {
                String line = null;
                while ((line = this.reader.readLine()) != null) {
                    this.installer.putLog(line);
                    this.installer.showError(line);
                }
            } catch (IOException e) {
                // stream ended or broke; drained and closed below
            } finally {
                // Drain whatever is left so the writing process does not block
                try {
                    // Reading to the end keeps the writing process from blocking on a full pipe.
                    while (this.reader.read() != -1) {
                    }
                } catch (Throwable e1) {
                }
                try {
                    this.reader.close();
                } catch (Throwable e1) {
                }
            }
        }
    }

    /**
     * Only the text before the first space is compared, in dot-separated parts. Numeric parts give
     * 1 when v2's is larger and -1 when v1's is: "1.2.10" against "1.2.9" gives -1. Other parts
     * use String.compareTo of v1's against v2's. When the shared parts match, the result is v2's
     * part count minus v1's, so "1.2" against "1.2.0" gives 1.
     */
    static int compareVersions(String v1, String v2) {
        String leftBase = v1.split(" ")[0];
        String rightBase = v2.split(" ")[0];
        String[] leftVersion = leftBase.split("[. ]");
        String[] rightVersion = rightBase.split("[. ]");
        int vCompare = 0;
        for (int i = 0; vCompare == 0 && i < rightVersion.length && i < leftVersion.length; i++) {
            if (leftVersion[i].matches("^[0-9]+$") && rightVersion[i].matches("^[0-9]+$")) {
                long diff = Long.parseLong(rightVersion[i]) - Long.parseLong(leftVersion[i]);
                vCompare = diff < 0 ? -1 : diff > 0 ? 1 : 0;
            } else {
                vCompare = leftVersion[i].compareTo(rightVersion[i]);
            }
        }
        if (vCompare == 0) {
            vCompare = rightVersion.length - leftVersion.length;
        }
        return vCompare;
    }

    public boolean patchVersionSameAsBasePkg(String v1, String v2) {
        // An empty second version or the unreplaced @PRODNUM@ placeholder counts as a match.
        if (v2 == null || v2.equals("") || v2.matches("@PRODNUM@.*")) {
            return true;
        }
        int vCompare = 0;
        String leftBase = v1.split(" ")[0];
        String rightBase = v2.split(" ")[0];
        String[] leftVersion = leftBase.split("[. ]");
        String[] rightVersion = rightBase.split("[. ]");
        // Compare the shorter length, or all but the last part when equally long
        int len;
        // Examples: "1.4" against "1.4.2" compares 2 parts and is true; "1.4.2" against "1.4.3"
        // compares 2 parts and is true; "1.5" against "1.4.2" is false. Single-part versions of
        // equal length compare nothing and give true.
        if (rightVersion.length > leftVersion.length) {
            len = leftVersion.length;
        } else if (leftVersion.length > rightVersion.length) {
            len = rightVersion.length;
        } else {
            len = rightVersion.length - 1;
        }
        int j = 0;
        while (vCompare == 0 && j < len) {
            if (leftVersion[j].matches("^[0-9]+$") && rightVersion[j].matches("^[0-9]+$")) {
                long diff = Long.parseLong(rightVersion[j]) - Long.parseLong(leftVersion[j]);
                vCompare = diff < 0 ? -1 : diff > 0 ? 1 : 0;
            } else {
                vCompare = leftVersion[j].compareTo(rightVersion[j]);
            }
            j++;
        }
        if (vCompare != 0) {
            return false;
        }
        return true;
    }

    static String timeStamp() {
        // Uses the local time, 24-hour, with dots in place of colons, e.g. yyyy.MM.dd HH.mm.ss.
        return new SimpleDateFormat("yyyy.MM.dd HH.mm.ss").format(new Date());
    }

    /**
     * A config file that cannot be loaded leaves configFile null, so the code reading it
     * afterwards must treat it as absent.
     */
    public Installer(String cfgFileName, boolean fDebug) {
        this.fDebug = fDebug;
        this.osLetter = Util.getOsLetter();
        if (cfgFileName != null) {
            this.configFile = new Answers(cfgFileName, true);
            try {
                this.configFile.load();
            } catch (IOException e) {
                this.configFile = null;
            }
        }
    }
}
