package com.lorrovia.config.interview;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.util.Util;
import com.lorrovia.grid.ui.framework.UIInputValidationException;
import com.lorrovia.grid.ui.framework.UIRequest;
import com.lorrovia.grid.ui.meta.widget.CardPanel;
import com.lorrovia.grid.ui.meta.widget.CheckBox;
import com.lorrovia.grid.ui.meta.widget.ComboBox;
import com.lorrovia.grid.ui.meta.widget.HorizontalPanel;
import com.lorrovia.grid.ui.meta.widget.Label;
import com.lorrovia.grid.ui.meta.widget.Panel;
import com.lorrovia.grid.ui.meta.widget.TextField;
import com.lorrovia.grid.ui.meta.widget.VerticalPanel;
import com.lorrovia.grid.ui.meta.widget.WizardPage;
import com.lorrovia.grid.ui.meta.widget.iface.Param;
import com.lorrovia.grid.ui.meta.widget.iface.WizardState;
import com.lorrovia.install.scripting.Interpreter;
import com.lorrovia.install.scripting.NewInterpreter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The framework for processing an interview. Provides convenience operations and holds the answers.
 */
public abstract class InterviewFramework {

    /**
     * end of line constant
     */
    public final static String EOL = System.getProperty("line.separator");

    /**
     * holds all the answers. needs to be static so it can be retained across steps in the wizard.
     */
    protected final static Answers answers = new Answers();

    /**
     * prefix added to the tag for Param of the control implementing the tag. basically appended with a .
     */
    protected static String prefix = "";

    /**
     * the max number of times we'll try to delete a file.
     */
    private static final int MAX_DELETE_RETRIES = 10;

    /**
     * the number of millis to wait between retries
     */
    private static final long MILLIS_BETWEEN_DELETE_RETRIES = 200;

    /**
     * Load the given file into the answers, and add each existing property as a parater to the wizard. convenience
     * call.
     * 
     * @param page the WizardPage instance being loaded into the wizard
     * @param file the file containing the answers to load
     * @return the Answers object that wraps loading the given file
     * @throws IOException if loading the property file failed.
     */
    protected static Answers loadAnswers(WizardPage page, File file) throws IOException {

        // answers is static and shared, so this changes the file name for every caller and step,
        // not only this page.
        answers.setFileName(file.getAbsolutePath());

        // A read failure surfaces as UIInputValidationException, not as the declared IOException.
        try {
            answers.load();
        } catch (IOException e1) {
            throw new UIInputValidationException("", "Read Config", "Could not read " + file.getAbsolutePath());
        }

        // Each loaded property becomes a page parameter under its key exactly as stored, without
        // the prefix. A key or value that is not a String fails the cast.
        for (Map.Entry<Object, Object> e : answers.getProperties().entrySet()) {
            page.addParameters(new Param((String)e.getKey(), (String)e.getValue()));
        }

        return answers;

    }

    /**
     * Calculate a parameter name, embedding the name into the document tree of the wizard. convenience call.
     *
     * @param name the short name
     * @return the joined name to be used as parameter name.
     */
    private static String makeParameterName(String name) {
        // A null or empty prefix gives the bare name. Otherwise prefix "db" and name "port" give
        // "db.port".
        if (prefix != null && prefix.length() > 0) {
            return prefix + "." + name;
        } else {
            return name;
        }
    }

    /**
     * Return the hostname of the system or null if the hostname could not be determined.
     *
     * @return the hostname or null
     */
    protected static String getHostname() {
        // Callers must handle null when the local host cannot be resolved.
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Return the fully qualified hostname of the system or null if the name could not be determined.
     *
     * @return the fully qualified hostname or null
     */
    protected static String getFullHostname() {
        // Callers must handle null when the local host cannot be resolved.
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Try a few times to delete the file, waiting a little between the attempts.
     *
     * @param f the file handle to delete.
     * @return true if it finally died, false if not.
     */
    protected static boolean deleteFile(File f) {

        // Makes at most 10 attempts with a 200 ms wait after each failed one, so it gives up after
        // about 2 s. A file that is already absent counts as deleted.
        for (int count = 0; count < MAX_DELETE_RETRIES; count++) {
            if (f.exists()) {
                // A successful delete() is only accepted once exists() agrees.
                if (f.delete() && !f.exists()) {
                    return true;
                }

                try {
                    Thread.sleep(MILLIS_BETWEEN_DELETE_RETRIES);
                } catch (InterruptedException e) {
                    // count increments and this is checked in the loop...
                }
            }
        }

        // A final check catches a file that disappeared during the last wait.
        return !f.exists();
    }

    /**
     * Return the value associated to the given tag. This method defines the order of search for the effective value:
     * the wizard state, then the environment, then the passed defaultValue.
     *
     * @param state the meta information of the controls
     * @param panel the container panel for the control with the tag, or null
     * @param tag the tag to search
     * @param defaultValue the default value for the found tag
     * @return the value associated with the given tag.
     */
    private static String getValueForTag(WizardState state, Panel panel, String tag, String defaultValue) {
        // Search order is the prefixed state parameter, the bare state parameter, the prefixed
        // environment variable, the bare environment variable, then defaultValue. An empty string
        // counts as absent, so an explicitly empty answer falls through to later sources.
        String value;
        value = state.getParameter(makeParameterName(tag), null);
        if (value == null || value.length() == 0) {
            value = state.getParameter(makeParameterName(tag), null);
        }
        if (value == null || value.length() == 0) {
            value = state.getParameter(tag, null);
        }
        if (value == null || value.length() == 0) {
            value = Util.getEnv(makeParameterName(tag));
        }
        if (value == null || value.length() == 0) {
            value = Util.getEnv(tag);
        }
        if (value == null || value.length() == 0) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Set the value for the scoping prefix of the panel hierarchy.
     *
     * @param prefix the scoping prefix
     */
    protected static void setPrefix(final String prefix) {
        // The prefix is static and shared by all subclasses. Names are computed when a control is
        // created, so set the prefix before building the controls it should scope.
        InterviewFramework.prefix = prefix;
    }

    protected static String getPrefix() {
        return prefix;
    }

    /**
     * Create a combo box with one item for every card. Show one card at a time in the card panel depending on the value
     * of the combo box. The combo box value is stored as parameter in the page. The card panel is returned. The card
     * panel will always be the last element in the page.
     *
     * @param page the page to add to
     * @param state the state if a prior selected value should be displayed
     * @param tag the tag of the combo box parameter
     * @param title the text, which will be the combo box label and the card panel label
     * @param tooltip the tooltip set to the combo box
     */
    protected static CardPanel addComboboxControlledCardPanel(WizardPage page,
                                                              WizardState state,
                                                              String tag,
                                                              String title,
                                                              String tooltip,
                                                              Map<String, String> items) {
        // No cards are added here. The caller adds them to the returned CardPanel, keyed by the
        // same item keys. Items appear in the iteration order of the given map.
        String name = makeParameterName(tag);
        // Create a horizontal panel at the top with the combo box controlling the card panel
        HorizontalPanel panel = new HorizontalPanel();
        ComboBox cb = new ComboBox();
        cb.setId(makeParameterName(tag));
        if (tooltip != null) {
            cb.setToolTip(tooltip);
        }
        panel.add(cb);

        panel.add(new Label(title));
        page.add(panel);

        for (Map.Entry<String, String> item : items.entrySet()) {
            cb.addItem(item.getKey(), item.getValue());
        }

        // With no stored value the selection is "", which matches no item unless one has that key.
        cb.setSelectedItem(getValueForTag(state, null, tag, ""));
        page.addParameters(new Param(name, cb));

        // the card panel will be shown underneath the horizontal panel
        CardPanel cp = new CardPanel();
        cp.setTitle(title);
        cp.setBorder(true);
        cp.setIgnoreInvisible(true);
        cp.setController(cb);
        page.add(cp);
        return cp;
    }

    /**
     * Create a combo box with one item for every card. Show one card at a time in the card panel depending on the value
     * of the combo box. The value itself it stored as parameter in the page. The card panel is created with the given
     * title. One panel per item is returned for populating.<br>
     * <p/>
     * The panel are supposed to added outside and can be controlled with setIgnoreInvisible(true).
     *
     * @param page the page to add to
     * @param state the state if a prior selected value should be displayed
     * @param panel the panel to add to
     * @param tag the tag of the combo box parameter
     * @param defaultValue the default value of the combo box
     * @param title the text, which will be the combo box label and the card panel title
     * @param tooltip the tooltip set to the combo box
     * @param items the list of items of the combo box. the key is the represented value and the value is the caption
     * @return the map of panels with their represented keys
     */
    protected static Map<String, Panel> addComboboxControlledCardPanel(WizardPage page,
                                                                       WizardState state,
                                                                       Panel panel,
                                                                       String tag,
                                                                       String defaultValue,
                                                                       String title,
                                                                       String tooltip,
                                                                       Map<String, String> items) {
        // Both the combo box and the card panel go into the given panel, not directly into the
        // page.
        String name = makeParameterName(tag);
        // Create a horizontal panel at the top with the combo box controlling the card panel
        HorizontalPanel panel1 = new HorizontalPanel();
        ComboBox cb = new ComboBox();
        cb.setId(name);
        if (tooltip != null) {
            cb.setToolTip(tooltip);
        }
        panel1.add(cb);
        panel1.add(new Label(title));
        panel.add(panel1);
        // the card panel will be shown underneath the horizontal panel
        CardPanel cp = new CardPanel();
        cp.setTitle(title);
        cp.setBorder(true);
        cp.setIgnoreInvisible(true);
        cp.setController(cb);
        panel.add(cp);
        // A HashMap, so the returned panels do not keep the item order.
        Map<String, Panel> panels = new HashMap<String, Panel>();
        // fill the combo box and the cards from the same items
        for (Map.Entry<String, String> e : items.entrySet()) {
            panels.put(e.getKey(), new VerticalPanel());
            cb.addItem(e.getKey(), e.getValue());
            cp.addCard(e.getKey(), panels.get(e.getKey()));
        }

        // This passes the already prefixed name, so the lookup tries prefix.prefix.tag first and
        // then prefix.tag. With an empty prefix both are just the tag. Selection happens after the
        // items are added, so a stored key can match one.
        cb.setSelectedItem(getValueForTag(state, panel, name, defaultValue));
        page.addParameters(new Param(name, cb));
        return panels;
    }

    /**
     * The initial check state comes only from defaultValue, because state is not consulted here,
     * unlike addCheckboxQuestion. Cards are keyed "false" and "true".
     */
    protected static Panel[] addCheckboxControlledCardPanel(WizardPage page,
                                                            WizardState state,
                                                            Panel panel,
                                                            String tag,
                                                            boolean defaultValue,
                                                            String title,
                                                            String tooltip) {
        String name = makeParameterName(tag);

        // create a card panel. the controlling check box is placed above it.
        CardPanel cp = new CardPanel();
        Panel[] panels = new Panel[] {new VerticalPanel(), new VerticalPanel(),};

        cp.setTitle(title);
        cp.setBorder(true);
        cp.setIgnoreInvisible(true);

        CheckBox cb = new CheckBox(title, defaultValue);
        if (tooltip != null) {
            cb.setToolTip(tooltip);
        }
        panel.add(cb);
        cp.setController(cb);
        panel.add(cp);
        page.addParameters(new Param(name, cb));
        cp.addCard("false", panels[0]);
        cp.addCard("true", panels[1]);
        // the first panel is shown when unchecked, the second when checked.
        return panels;
    }

    /**
     * Convenience routine to add a checkbox question to the page. Convenience call. The key of the created parameter is
     * formed as prefix + tag.
     *
     * @param page the page to add the checkbox question to
     * @param state the state if a prior given value should be used as default value
     * @param panel the panel to add the checkbox question to
     * @param tag the tag under which the value can be found
     * @param defaultValue the default value of the checkbox question
     * @param description the text displayed on the right side of the checkbox
     * @param help the tooltip to the checkbox
     */
    protected static void addCheckboxQuestion(WizardPage page,
                                              WizardState state,
                                              Panel panel,
                                              String tag,
                                              boolean defaultValue,
                                              String description,
                                              String help) {
        String name = makeParameterName(tag);
        // The boolean default is turned into text so it can pass through the string lookup. Any
        // stored value other than "true" (ignoring case) leaves the box unchecked.
        final String dflt = defaultValue ? "TRUE" : "FALSE";
        HorizontalPanel hp = (HorizontalPanel)panel.add(new HorizontalPanel());
        CheckBox cb = (CheckBox) hp.add(new CheckBox(description, help,
                                                     getValueForTag(state, panel, tag, dflt).equalsIgnoreCase("TRUE")));
        page.addParameters(new Param(name, cb));

    }

    /**
     * Convenience routine to ask some name to the user. The user is asked to enter a value. Tag, key and description
     * are not the same. The tag will be used for storing the value. The default will be replaced by the prior entered
     * value. The description will be displayed along side the textfield. The help can be empty or contain a tooltip
     * text. The key is formed as prefix + tag.
     *
     * @param page the page where this element will be added to
     * @param state the wizard state. used for finding already existing properties/parameters
     * @param panel the panel this element will be added to
     * @param tag the tag used as lookup key in the wizard page storage as well as in the answer storage
     * @param defaultValue the default value for the name
     * @param description short description shown along the textfield. Describes what the user will enter
     * @param help more detailed help, maybe as tooltip help button.
     */
    protected static void addNameQuestion(WizardPage page,
                                          WizardState state,
                                          Panel panel,
                                          String tag,
                                          String defaultValue,
                                          String description,
                                          String help) {
        String name = makeParameterName(tag);
        HorizontalPanel hp = (HorizontalPanel)panel.add(new HorizontalPanel());
        TextField tf = (TextField)hp.add(new TextField(getValueForTag(state, panel, tag, defaultValue), 20));

        hp.add(new Label(description));
        if (help != null) {
            tf.setToolTip(help);
        }
        page.addParameters(new Param(name, tf));
    }

    /**
     * Convenience routine to ask some name to the user. The user is asked to enter a value. Tag, key and description
     * are not the same. The tag will be used for storing the value. The default will be replaced by the prior entered
     * value. The description will be displayed along side the textfield. The help can be empty or contain a tooltip
     * text. The key is formed as prefix + tag.
     *
     * @param page the page where this element will be added to
     * @param state the wizard state. used for finding already existing properties/parameters
     * @param panel the panel this element will be added to
     * @param tag the tag used as lookup key in the wizard page storage as well as in the answer storage
     * @param defaultValue the default value for the name
     * @param description short description shown along the textfield. Describes what the user will enter
     * @param help more detailed help, maybe as tooltip help button.
     * @param regexp the regular expression to validate the input value
     * @param validationFailedMessage the message to be shown if the validation fails
     */
    protected static void addNameQuestion(WizardPage page,
                                          WizardState state,
                                          Panel panel,
                                          String tag,
                                          String defaultValue,
                                          String description,
                                          String help,
                                          String regexp,
                                          String validationFailedMessage) {
        String name = makeParameterName(tag);
        HorizontalPanel hp = (HorizontalPanel)panel.add(new HorizontalPanel());
        TextField tf = (TextField)hp.add(new TextField(getValueForTag(state, panel, tag, defaultValue), 20));
        // This is the only name question that validates its input against a pattern.
        tf.setRegularExpressionValidation(regexp, validationFailedMessage);
        hp.add(new Label(description));
        if (help != null) {
            tf.setToolTip(help);
        }
        page.addParameters(new Param(name, tf));
    }

    /**
     * Save the properties of the page to the Answers and save it.
     *
     * @param request the request holding the parameters to save
     * @param file the file to save the answers as properties to
     */
    protected void saveAnswers(UIRequest request, File file) {

        // Only the key set comes from the request parameters. Each value is read from the action
        // parameters.
        Map<String, String> parameters = new HashMap<String, String>();
        for (Map.Entry<String, String> e : request.getRequestParameters().entrySet()) {
            parameters.put(e.getKey(), request.getActionParameter(e.getKey()));
        }

        // A fresh Answers is used, not the shared static one, so this save does not update the
        // static answers. Loading first keeps entries that are not on this page.
        Answers lcl_answers = new Answers();
        lcl_answers.setFileName(file.getAbsolutePath());

        try {
            lcl_answers.load(); //To preserve the existing entries.
            for (Map.Entry<String, String> e : parameters.entrySet()) {
                String name = e.getKey();
                //A value of the form %<name>% takes the value of another variable.
                String value = valueOfStructuredKey(name, parameters);
                // Empty or unresolved values are skipped, so an existing entry in the file is kept
                // rather than cleared.
                if (value != null && value.length() > 0) {
                    name = keyOfStructuredKey(name);
                    lcl_answers.putPlainValue(name, value);
                }
            }
            lcl_answers.save();
        } catch (IOException e) {
            // Both a load failure and a save failure are reported as "Could not save".
            throw new UIInputValidationException("", "Save Config", "Could not save " + file.getPath());
        }
    }

    /**
     * The starting key is marked visited so that a value referring back to its own key stops at
     * once.
     */
    private String valueOfStructuredKey(String key, Map<String, String> parameters) {
        Set<String> visited = new HashSet<String>();
        visited.add(key);
        return valueOfStructuredKey(key, parameters, visited);
    }

    /**
     * A value "%x%" is replaced by the value of prefix.x, found in the parameters, then the static
     * answers, then the environment. Example: prefix "db" with {"db.url": "%host%", "db.host":
     * "h1"} resolves db.url to "h1". lastIndexOf makes "%a%b%" refer to "a%b". A value with only a
     * leading '%' is returned unchanged. A reference cycle stops at the first repeated name and
     * leaves that literal "%...%" text as the value.
     */
    private String valueOfStructuredKey(String key, Map<String, String> parameters, Set<String> visited) {
        String value = parameters.get(key);
        String base;
        while (value != null && value.startsWith("%")) {
            int end = value.lastIndexOf("%");
            if (end <= 0) break;
            base = makeParameterName(value.substring(1, end));
            if (!visited.add(base)) break;
            value = valueOfStructuredKey(base, parameters, visited);
            if (value == null || value.length() == 0) value = answers.getAnswer(base);
            if (value == null || value.length() == 0) value = Util.getEnv(base);
        }
        return value;
    }

    private String keyOfStructuredKey(String name) {
        String comp;
        comp = name;
        return comp;
    }

    /**
     * Store that the given step is done and the next step can be invoked. The future invocations will skip completed
     * steps. the completeness is identified by the step name and a substep number. The storage is file based, such that
     * it is persistent beyond the interview run.
     *
     * @param stepStateFile the file storing the state
     * @param step the step name
     * @param substep the step substep number
     */
    protected void markStepDone(File stepStateFile, String step, int substep) throws IOException {
        // Step and substep are joined without a separator: ("init", 2) gives "init2", and ("a",
        // 11) and ("a1", 1) both give "a11".
        String stepDescription = String.format("%s%d", step, substep);
        List<String> lines = new ArrayList<String>();
        if (stepStateFile.exists()) {
            BufferedReader input = new BufferedReader(new FileReader(stepStateFile));
            try {
                String line = null;
                while ((line = input.readLine()) != null) {
                    // Matching ignores case. If the step is already recorded, the file is left
                    // untouched.
                    if (line.equalsIgnoreCase(stepDescription)) {
                        return; // the line is already in, no need to add it again.
                    } else {
                        lines.add(line);
                    }
                }
            } finally {
                input.close();
            }
        }
        // default case: the line is not in the file, append the line and write the file.
        lines.add(stepDescription);
        Writer output = null;
        try {
            // FileWriter truncates the file, so all earlier lines are written back before the new
            // one, using the platform line separator.
            output = new BufferedWriter(new FileWriter(stepStateFile));
            for (String line : lines) {
                output.write(line + EOL);
            }
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Determine if the given step is done. Uses markStepDone as the write operation.
     *
     * @param stepStateFile File to save current state based on step
     * @param step name of the step which is supposed to be done.
     * @param substep a substep counter which can be used for referring groups of the step.
     * @return true if the step is done
     */
    protected boolean isStepDone(File stepStateFile, String step, int substep) {
        // A missing file or a read error reports the step as not done, so the step runs again.
        String stepDescription = String.format("%s%d", step, substep);
        if (stepStateFile.exists()) {
            try {
                BufferedReader input = new BufferedReader(new FileReader(stepStateFile));
                try {
                    String line = null;
                    while ((line = input.readLine()) != null) {
                        if (line.equalsIgnoreCase(stepDescription)) {
                            return true;
                        }
                    }
                } finally {
                    input.close();
                }
                return false;
            } catch (IOException ex) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Convenience routine to copy a file. For idempotency issues the target (dst) will be removed if
     * it exists. It returns the number of bytes copied.
     *
     * @param src the source file to copy, which must exist
     * @param dst the target file to copy the source into. removed if existing
     * @return the number of copied bytes or 0 if the source file was not found
     */
    protected long copyFile(File src, File dst) throws IOException {
        // The source is opened before dst is deleted. A missing source therefore returns 0 and
        // leaves dst in place. An empty source also returns 0.
        InputStream fis = null;
        try {
            fis = new FileInputStream(src);
            deleteFile(dst);
            return Util.copyFile(fis, dst);
        } catch (FileNotFoundException e) {
            return 0;
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Convenience routine to invoke a script and collect the output. If the script is not available/installed, or the
     * exit code is not equal zero, the method returns false. It is also valid to get a success code and return an empty
     * output.
     *
     * @param script the script to invoke
     * @param parameters the list of parameters to send to the script
     * @param scriptOutput the list collecting the output of the script, or null
     * @return the successful execution of the script
     */

    protected boolean executeScript(File script, List<String> parameters, List<String> scriptOutput) {
        // Callers cannot tell a missing script from a failed run. Both give false.
        if (script == null || !script.isFile()) {
            // the script does not exist or is not a file, which is considered as an error.
            return false;
        }

        // The interpreter gets its own copy of the arguments. parameters must not be null, because
        // the ArrayList copy constructor throws on null.
        List<String> items = new ArrayList<String>(parameters);

        // Output is collected into a throwaway list when the caller does not want it.
        if (scriptOutput == null) {
            scriptOutput = new ArrayList<String>();
        }
        try {
            Interpreter interpreter = NewInterpreter.create(script);
            // Success means exit code 0 exactly. The script runs with the environment from
            // Util.getEnv(). Any exception is printed to standard output and reported as failure.
            return interpreter.runCommand(items, Util.getEnv(), null, scriptOutput, Util.convertISeries(true)) == 0;
        } catch (Exception e) {
            System.out.println("Command \"" + script.getName() + "\" failed: " + e.getMessage());
            return false;
        }
    }

    private String convertDefaultValue(WizardPage page, String theValue) {
        String retValue = theValue;
        return retValue;
    }

    /**
     * Adds only a parameter under the prefixed name with a fixed value, with no visible control.
     */
    protected void addNameSet(WizardPage page, String tag, String value) {
        String name = makeParameterName(tag);
        page.addParameters(new Param(name, convertDefaultValue(page, value)));
    }

    /**
     * Adds only a parameter under the prefixed name with a fixed value, with no visible control.
     */
    protected void addOptionSet(WizardPage page, String tag, String value) {
        String name = makeParameterName(tag);
        page.addParameters(new Param(name, convertDefaultValue(page, value)));
    }

    /**
     * Convenience routine to ask some name to the user. The user is asked to enter a value. Tag, key and description
     * are not the same. The tag will be used for storing the value. The default will be replaced by the prior entered
     * value. The description will be displayed along side the textfield. The help can be empty or contain a tooltip
     * text. The key is formed as prefix + tag.
     *
     * @param page the page where this element will be added to
     * @param state the wizard state. used for finding already existing properties/parameters
     * @param panel the panel this element will be added to
     * @param tag the tag used as lookup key in the wizard page storage as well as in the answer storage
     * @param defaultValue the default value for the name
     * @param description short description shown along the textfield. Describes what the user will enter
     * @param help more detailed help, maybe as tooltip help button.
     */
    protected void addNameOrQualifiedNameQuestion(WizardPage page,
                                                  WizardState state,
                                                  Panel panel,
                                                  String tag,
                                                  String defaultValue,
                                                  String description,
                                                  String help) {
        String name = makeParameterName(tag);
        HorizontalPanel hp = (HorizontalPanel)panel.add(new HorizontalPanel());

        TextField tf = (TextField)hp.add(new TextField(getValueForTag(state, panel, tag, defaultValue), 20));

        hp.add(new Label(description));
        if (help != null) {
            tf.setToolTip(help);
        }
        page.addParameters(new Param(name, tf));
    }

    /**
     * Creates or replaces a parameter <tt>key</tt>+tag with the provided default value.
     *
     * @param  page the UI component to add parameters to
     * @param  state the object holding parameter values
     * @param  panel the UI component to add the controls to
     * @param  tag the key that is checked for during parameter lookup
     * @param  defaultValue the value to use if the parameter was not found
     * @param  description the control label text
     * @param  help the control tool tip
     */
    protected void addNumberQuestion(WizardPage page,
                                     WizardState state,
                                     Panel panel,
                                     String tag,
                                     String defaultValue,
                                     String description,
                                     String help) {
        String name = makeParameterName(tag);
        HorizontalPanel hp = (HorizontalPanel)panel.add(new HorizontalPanel());
        // A null default becomes "0". A stored or default value that does not parse as an int also
        // shows 0. The field accepts the full int range.
        if (defaultValue == null) {
            defaultValue = "0";
        }
        int value = 0;
        try {
            value = Integer.parseInt(getValueForTag(state, panel, tag, defaultValue));
        } catch (NumberFormatException e) {
            value = 0;
        }

        TextField tf = (TextField)hp.add(TextField.createNumeric(value, Integer.MIN_VALUE, Integer.MAX_VALUE, 20));

        hp.add(new Label(description));
        if (help != null) {
            tf.setToolTip(help);
        }
        page.addParameters(new Param(name, tf));
    }

    /**
     * Creates or replaces a parameter <tt>key</tt>+tag with the provided default value.
     *
     * @param  page the UI component to add parameters to
     * @param  state the object holding parameter values
     * @param  panel the UI component to add the controls to
     * @param  tag the key that is checked for during parameter lookup
     * @param  defaultValue the value to use if the parameter was not found
     * @param  description the control label text
     * @param  help the control tool tip
     */
    protected void addNumberQuestion(WizardPage page,
                                     WizardState state,
                                     Panel panel,
                                     String tag,
                                     int defaultValue,
                                     String description,
                                     String help) {
        addNumberQuestion(page, state, panel, tag, Integer.toString(defaultValue), description, help);
    }

    /**
     * Convenience routine to ask some port number to the user. The user is asked to enter a value. Tag, key and
     * description are not the same. The tag will be used for storing the value. The default will be replaced by the
     * prior entered value. The description will be displayed along side the textfield. The help can be empty or contain
     * a tooltip text. The key is formed as prefix + tag.
     *
     * @param page the page where this element will be added to
     * @param state the wizard state. used for finding already existing properties/parameters
     * @param panel the panel this element will be added to
     * @param tag the tag used as lookup key in the wizard page storage as well as in the answer storage
     * @param defaultValue the default value for the port
     * @param description short description shown along the textfield. Describes what the user will enter
     * @param help more detailed help, maybe as tooltip help button.
     */
    protected void addPortNumberQuestion(WizardPage page,
                                         WizardState state,
                                         Panel panel,
                                         String tag,
                                         String defaultValue,
                                         String description,
                                         String help) {
        String name = makeParameterName(tag);
        HorizontalPanel hp = (HorizontalPanel)panel.add(new HorizontalPanel());

        TextField tf = (TextField)hp.add(TextField.createPortNumber());

        // The text is taken from the lookup as is and is not parsed, unlike addNumberQuestion.
        tf.setText(getValueForTag(state, panel, tag, defaultValue));
        tf.setMaxLength(6);
        hp.add(new Label(description));
        if (help != null) {
            tf.setToolTip(help);
        }
        page.addParameters(new Param(name, tf));
    }

    /**
     * Creates or replaces a parameter <tt>key</tt>+tag with the provided default value.
     *
     * @param  page the UI component to add parameters to
     * @param  state the object holding parameter values
     * @param  panel the UI component to add the controls to
     * @param  tag the key that is checked for during parameter lookup
     * @param  defaultValue the value to use if the parameter was not found
     * @param  description the control label text
     * @param  help the control tool tip
     */
    protected void addPortNumberQuestion(WizardPage page,
                                         WizardState state,
                                         Panel panel,
                                         String tag,
                                         int defaultValue,
                                         String description,
                                         String help) {
        addPortNumberQuestion(page, state, panel, tag, Integer.toString(defaultValue), description, help);
    }

    /**
     * Convenience routine to ask some password to the user. The user is asked to enter a password. Tag, key and
     * description are not the same. The tag will be used for storing the value. The default will be replaced by the
     * prior entered value. The description will be displayed along side the textfield. The help can be empty or contain
     * a tooltip text. The key is formed as prefix + tag.
     *
     * @param page the page where this element will be added to
     * @param state the wizard state. used for finding already existing properties/parameters
     * @param panel the panel this element will be added to
     * @param tag the tag used as lookup key in the wizard page storage as well as in the answer storage
     * @param defaultValue the default value for the name
     * @param description short description shown along the textfield. Describes what the user will enter
     * @param help more detailed help, maybe as tooltip help button.
     */
    protected void addPasswordQuestion(WizardPage page,
                                       WizardState state,
                                       Panel panel,
                                       String tag,
                                       String defaultValue,
                                       String description,
                                       String help) {
        String name = makeParameterName(tag);
        HorizontalPanel hp = (HorizontalPanel)panel.add(new HorizontalPanel());
        // As with the other questions, the initial text may come from the wizard state or the
        // environment.
        TextField tf = (TextField)hp.add(new TextField(getValueForTag(state, panel, tag, defaultValue), 20));
        hp.add(new Label(description));
        tf.setPasswordField(true);
        if (help != null) {
            tf.setToolTip(help);
        }
        page.addParameters(new Param(name, tf));
    }

    /**
     * Convenience routine to choose from a set of options. The question is being asked and the available options are
     * displayed as combo box along with the title of the control. If a parameter is found, it is used as the selected
     * value for the given tag. Otherwise, the default value is used.
     *
     * @param page the page where this element will be added to
     * @param state the wizard state. used for finding already existing properties/parameters
     * @param panel the panel this element will be added to
     * @param tag the tag used as lookup key in the wizard page storage as well as in the answer storage
     * @param defaultValue the value selected if no parameter was found
     * @param title the title for the combo box
     * @param help more detailed help, maybe as tooltip help button.
     * @param items the options to choose from
     */
    protected void addOptionQuestion(WizardPage page,
                                     WizardState state,
                                     Panel panel,
                                     String tag,
                                     String defaultValue,
                                     String title,
                                     String help,
                                     Map<String, String> items) {
        String name = makeParameterName(tag);
        HorizontalPanel hp = (HorizontalPanel)panel.add(new HorizontalPanel());
        ComboBox cb = (ComboBox)hp.add(new ComboBox());
        // The id is the bare tag, while the parameter uses the prefixed name. The combo box
        // helpers above use the prefixed name for both.
        cb.setId(tag);
        hp.add(new Label(title));
        for (Map.Entry<String, String> e : items.entrySet()) {
            cb.addItem(e.getKey(), e.getValue());
        }

        cb.setSelectedItem(getValueForTag(state, panel, tag, defaultValue));

        if (help != null) {
            cb.setToolTip(help);
        }
        page.addParameters(new Param(name, cb));
    }

    /**
     * Reset the name prefix for new elements in the UI tree.
     */
    protected void resetPrefix() {
        // This clears the static prefix shared by every subclass, even though it is called on an
        // instance.
        prefix = "";
    }

    /**
     * Writes to both maps so later reads through getActionParameter or getRequestParameters see
     * the same value.
     */
    protected void setParameter(UIRequest request, String key, String value) {
        request.getActionParameters().put(key, value);
        request.getRequestParameters().put(key, value);
    }

    /**
     * The source value is read from the action parameters. A value present only in the request
     * parameters is not copied.
     */
    protected void copyParameter(UIRequest request, String key, String source) {
        setParameter(request, key, request.getActionParameter(source));
    }


}
