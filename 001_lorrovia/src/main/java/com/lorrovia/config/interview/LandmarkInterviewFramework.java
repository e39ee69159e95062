package com.lorrovia.config.interview;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.util.Util;
import com.lorrovia.grid.ui.framework.UIRequest;
import com.lorrovia.grid.ui.meta.widget.WizardPage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This is an abstract base class for Landmark interview frameworks.
 */
public abstract class LandmarkInterviewFramework extends InterviewFramework {

    // Some common paths used for interviews
    protected static final File installToolsDir = new File(Util.getEnv("LAENVDIR"), "install");
    /**
     * These paths are fixed when the class is first loaded, so later changes to LAENVDIR or
     * LASYSDIR are not seen here.
     */
    protected static final File commonAnswerFile = new File(Util.getEnv("LASYSDIR"), "install.cfg");

    /**
     * The $LASRCDIR value for this system.
     */
    protected final static File sourceDir = new File(Util.getEnv("LASRCDIR"));

    /**
     * This is the range of database types supported by our interviews.
     */
    protected static enum DatabaseType {
        IBM("IBM DB2"),
        IBM390("IBM DB2 on zSeries"),
        IBM400("IBM DB2 on iSeries"),
        ORA10("Oracle 10g"),
        ORA11("Oracle 11g"),
        MSF2005("SQL Server 2005"),
        MSF2008("SQL Server 2008");

        /**
         * The user level description of the database type.
         */
        private String description;

        /**
         * Constructor.
         */
        DatabaseType(String description) { this.description = description; }

        /**
         * Return this type's user level description.
         */
        public String description() { return description; }
    }

    /**
     * This is our database type map (code to description).
     */
    private final static Map<String, String> dbTypeMap = new LinkedHashMap<String, String>();
    static {
        // The LinkedHashMap keeps enum declaration order, so the map lists types as declared
        // above, keyed by constant name; for example "ORA11" maps to "Oracle 11g".
        for (DatabaseType dbtype : DatabaseType.values()) {
            dbTypeMap.put(dbtype.name(), dbtype.description());
        }
    }

    /**
     * Our map of supported database types.
     */
    protected Map<String, String> supportedDatabaseTypeMap() {
        // This returns the single static map, not a copy, so every framework instance shares the
        // same entries.
        return dbTypeMap;
    }

    /**
     * Convenience method for loading answers from the common answer file.
     */
    protected static Answers loadAnswers(WizardPage page) throws IOException {
        return loadAnswers(page, commonAnswerFile);
    }

    /**
     * Convenience method for saving answers to the common answer file.
     */
    protected void saveAnswers(UIRequest request) {
        saveAnswers(request, commonAnswerFile);
    }

    /**
     * Get this system's installation tools directory.
     */
    protected static File getInstallToolsDir() {
        return installToolsDir;
    }

    /**
     * Get this system's common answer file.
     */
    protected static File getCommonAnswerFile() {
        return commonAnswerFile;
    }

    /**
     * Optional: check if given step has been completed.
     *
     * @param prodline
     *            the product line of the step
     * @param step
     *            the step code
     * @param substep
     *            an optional substep code, can be negative if no substep
     * @return <tt>true</tt> if the step/substep is completed, <tt>false</tt> otherwise.
     */
    protected boolean isStepDone(String prodline, String step, int substep) {

        // Read the step state file
        File prodlineInstallDir = new File(new File(sourceDir, prodline), "install");
        // The state file is <LASRCDIR>/<prodline>/install/configSteps.txt. markStepDone builds the
        // same path, so a mark written there is read back here.
        File stepStateFile = new File(prodlineInstallDir, "configSteps.txt");
        return isStepDone(stepStateFile, step, substep);
    }

    /**
     * Optional: mark a step as being complete.
     *
     * @param prodline
     *            the product line of the step
     * @param step
     *            the step code
     * @param substep
     *            an optional substep code, can be negative if no substep
     */
    protected void markStepDone(String prodline, String step, int substep) throws IOException {

        // Write the step state file
        File prodlineInstallDir = new File(new File(sourceDir, prodline), "install");
        // This must stay identical to the path in isStepDone, or completed steps would never be
        // seen as done.
        File stepStateFile = new File(prodlineInstallDir, "configSteps.txt");
        markStepDone(stepStateFile, step, substep);
    }

    /**
     * {@inheritDoc}
     */
    protected Map<String, String> stripPrefix(UIRequest request) {
        // Keys that start with the prefix lose the prefix plus one separator character. Other keys
        // are copied unchanged. Values are always re-read with getActionParameter rather than
        // taken from the entry.
        Map<String, String> parameters = new HashMap<String, String>();
        String prefix = getPrefix();
        // A null or empty prefix copies every key unchanged.
        if (prefix == null || prefix.length() == 0) {
            for (Map.Entry<String, String> e : request.getRequestParameters().entrySet()) {
                parameters.put(e.getKey(), request.getActionParameter(e.getKey()));
            }
        } else {
            // The extra 1 skips the separator after the prefix; with prefix "db", key "db.HOST"
            // becomes substring(3), which is "HOST".
            int prefixLength = prefix.length() + 1;
            for (Map.Entry<String, String> e : request.getRequestParameters().entrySet()) {
                if (e.getKey().startsWith(prefix)) {
                    parameters.put(e.getKey().substring(prefixLength), request.getActionParameter(e.getKey()));
                } else {
                    parameters.put(e.getKey(), request.getActionParameter(e.getKey()));
                }
            }
        }

        return parameters;
    }
}
