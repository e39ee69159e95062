/*
 * Drives a console install of one package from a jar, asking the user questions when fInteractive
 * is true and otherwise taking defaults. install() runs the steps in a fixed order: load the jar
 * and check the platform, pick a package and the instance names, check deliverables and install
 * options, check required prerequisites, choose an install type and (for a custom install)
 * components, check optional prerequisites, run the interview, then show a summary and optionally
 * install. Every prompt goes through makeChoice, which in batch mode only echoes the default.
 * Errors end the process through showErrorAndExit and exit, which may first offer to save the
 * answers.
 */
package com.lorrovia.install;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.util.CancelException;
import com.lorrovia.delivery.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Installer that runs from a script.
 *
 */
public class BatchInstaller extends Installer {
	public static final String REVISION_ID = "$Id: BatchInstaller.java,v 1.18.2.3.2.6 2007/02/08 22:14:22 devone Exp $";
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	/**
	 * When false, makeChoice prints each question with its default and returns it, and the other
	 * steps choose defaults or exit instead of prompting.
	 */
	protected boolean fInteractive = false;
    /**
     * Passed unchanged to Interview.interview in config.
     */
    private boolean skipOptional = false;

    public BatchInstaller(String cfgFile, boolean fDebug,
    		boolean skipOptional, boolean fInteractive) {
        super(cfgFile, fDebug);
        this.skipOptional = skipOptional;
        this.fInteractive = fInteractive;
    }

    /**
     * Choose a package, prompting the user when interactive, and return its SKU.
     *
     * @return the SKU of the chosen package
     */
    protected String askForPackage() {
        // A single package is returned without prompting and without checking its deliverables.
        if (packages.size() == 1) {
            return ((Package)packages.get(0)).getSku();
        }

        String[] pkgNames = new String[packages.size()];
        int defaultSelection = -1;
        for (int i = 0; i < packages.size(); ++i) {
        	Package p = (Package) packages.get(i);
        	// Packages without deliverables still get a label so that pkgNames indices match
        	// packages; the default is the first package with deliverables, e.g. with three
        	// packages where only the second has any, defaultSelection becomes 1.
        	if (p.hasDeliverables(false)) {
                pkgNames[i] = new StringBuffer()
                .append(p.getDescription())
                .append(" (").append(p.getSku()).append(")").toString();
                if (defaultSelection < 0) defaultSelection = i;
        	} else {
        		pkgNames[i] = new StringBuffer()
        		.append("No deliverables for ")
        		.append(p.getDescription()).toString();
        	}
        }
        int i = 0;
        if(fInteractive) {
        	BufferedReader kbd
            = new BufferedReader(new InputStreamReader(System.in));
        	 // With defaultSelection at -1 no default is shown, and an empty reply gives answer 0,
        	 // which makeChoice rejects, so a number must be typed; a package without deliverables
        	 // can still be picked here.
        	 i = makeChoice(kbd, "Select a package to install", defaultSelection, pkgNames);
        } else {
        	if (defaultSelection < 0) {
        		// showErrorAndExit ends the process through exit(1), so defaultSelection is never
        		// used while still -1.
        		showErrorAndExit("No package has deliverables");
        	}
        	i = defaultSelection;
        }
        return ((Package) packages.get(i)).getSku();
    }

    /**
     * A null name means none was given on the command line, so one is chosen; a SKU that
     * setPackage rejects ends the process.
     */
    protected void setPackageName(String pkgName) {
        if (pkgName == null) {
            pkgName = askForPackage();
        }
        if (!setPackage(pkgName)) {
        	showErrorAndExit(new StringBuffer()
            .append("No such package - ")
            .append(pkgName).toString());
        }
    }

    /**
     * Check prerequisites and exit with an error listing any that are not met.
     *
     * @param required
     *            true if checking required or false if optional
     */
    protected void checkPrereqs(boolean required) {
        // hasPrerequisiteIssues adds one message per unmet prerequisite to log; each becomes a "-
        // " line under the heading.
        List log = new ArrayList();
        if (hasPrerequisiteIssues(required, log)) {
            StringBuffer sb = new StringBuffer("The following prerequisites have not been met:");
            Iterator i = log.iterator();
            while (i.hasNext()) {
                String s = (String) i.next();
                sb.append('\n');
                sb.append(new StringBuffer().append("- ").append(s).toString());
            }
            showErrorAndExit(sb.toString());
        }
    }

    /**
     * Runs the interview over all interview files starting at index 0; with no files nothing
     * happens, and any exception prints its message and leaves with exit code 1.
     */
    protected void config(BufferedReader kbd, FileAccess access, boolean validate) {
        String[] interviewFiles = getInterviewFiles();
        if (interviewFiles.length > 0) {
        	try {
				Interview.interview(interviewFiles, 0, null, validate, fInteractive, skipOptional, getInterviewContext());
			} catch (Exception e) {
				showError(e.getMessage());
				exit(1);
			}
        }
    }

	protected void exit(int rc) {
		// Only an interactive run offers to save; "Yes" (index 0) writes answers.cfg in the
		// current directory, and a save failure is printed without changing the exit code. cleanup
		// always runs before the JVM stops.
		if (fInteractive && isConfigSaveNeeded()) {
        	BufferedReader kbd = new BufferedReader(new InputStreamReader(System.in));
			int choice = makeChoice(kbd, "Should the answers be saved to answers.cfg?", 0, new String[]{"Yes", "No"});
			if (choice == 0) {
				try {
					getProduct().getAnswers().saveAs("answers.cfg");
				}
				catch (IOException e) {
					System.err.println(new StringBuffer().append("Unable to save to answers.cfg: ").append(e.getLocalizedMessage()).toString());
				}
			}
		}
		cleanup();
		System.exit(rc);
	}

	protected void install(String names, String jarFileName, String pkgName,
			boolean opt_i, boolean validate, boolean opt_x, boolean restart)
			throws CancelException {
        BufferedReader kbd
        = new BufferedReader(new InputStreamReader(System.in));

        // The jar is loaded first because every later step reads package and product data from it.
        initialize(jarFileName, null);

        if (!checkTargetPlatform()) {
        	showErrorAndExit(new StringBuffer()
            .append("This package is for the ")
            .append(Util.getOsFromLetter(pkg.getTargetPlatform()))
            .append(" platform.").toString());
        }

        // Instance names are matched against the product list only after the package has been set.
        setPackageName(pkgName);
        setInstanceNames(names);

        if (!pkg.hasDeliverables(true)) {
	        showErrorAndExit(new StringBuffer()
	        .append("This patch has no deliverables for ")
	    	.append(pkg.getName()).toString());
	    }
        List options = getInstallOptions();

        // When no install option applies, the message built from the options is shown and the
        // process ends.
        if (hasNoOptions(options)) {
        	showErrorAndExit(getOptionAsString(options));
        }
        
		// Required prerequisites are checked before the install type is chosen; optional ones are
		// checked after component selection.
		checkPrereqs(true);

        selectInstallType(options, kbd, opt_x, restart);

        // Components are only offered for a custom install type.
        if (isCustomInstall()) {
            selectComponents(kbd, validate, getProduct().getAnswers());
        }

        checkPrereqs(false);

        config(kbd, new FileAccess(zipFile), validate);

        showSummary(getInstallSummary(false));

        // Batch runs continue without confirmation; "No" leaves through exit(0), which may still
        // offer to save answers.
        if (fInteractive) {
        	int choice = makeChoice(kbd, "Do you wish to continue?",
        					0, new String[] {"Yes", "No"});
	        if (choice == 1) {
	            exit(0);
	        }
        }

        // Without opt_i every step up to the summary still runs, but runInstall is never called.
        if (opt_i) {
        	runInstall();
        }

        cleanup();
    }

    /**
     * Returns true as soon as an option's equals accepts the given string; an empty list gives
     * false.
     */
    protected boolean isValidOption(List options, String option) {
        Iterator o = options.iterator();
        while(o.hasNext()) {
        	InstallOption opt = (InstallOption) o.next();
            if (opt.equals(option)) return true;
        }
        return false;
    }

    /**
     * Prints each package as "SKU : description : version", then its components and their file
     * paths indented below, and ends the process with status 1.
     */
    protected void listContents(String jarFileName) {
    	initialize(jarFileName, null);
    	for (int i = 0; i < packages.size(); ++i) {
    		Package p = (Package) packages.get(i);
    		System.out.println(new StringBuffer()
    		.append(p.getSku()).append(" : ")
    		.append(p.getDescription()).append(" : version ")
    		.append(p.getVersion()).toString());
        	List components = p.getComponents();

        	for (int j=0; j<components.size(); ++j) {
            	Component c = (Component) components.get(j);
        		System.out.println(new StringBuffer().append("  Component:").append(c.getName()).toString());
            	List files = c.getFiles();
        		Iterator k = files.iterator();
        		while (k.hasNext()) {
        			BucketFile file = (BucketFile) k.next();
        			System.out.println(new StringBuffer().append("    ").append(file.showToPath().toString()).toString());
        		}
            }
        }
		System.exit(1);
    }

    /**
     * Shows choices numbered from 1 but returns a zero-based index; e.g. for {"Yes","No"} with
     * initial 0, an empty reply returns 0 and "2" returns 1.
     */
    protected int makeChoice(BufferedReader kbd, String question, int initial,
    		String[] choices) {
    	// When running non-interactively, just report the initial value
    	if (!fInteractive) {
            System.out.print(question);
    		System.out.print(" : ");
    		System.out.println(choices[initial]);
    		return initial;
    	}

    	int answer = 0;
        System.out.println(question);
        for (int i = 0; i < choices.length; ++i) {
            System.out.println(new StringBuffer()
            .append("  ").append(i+1).append(": ")
            .append(choices[i]).toString());
        }
        boolean answered = false;
        while (!answered) {
            System.out.print("Select number");
            if (initial >= 0 && initial < choices.length) {
                System.out.print(" [");
                System.out.print(choices[initial]);
                System.out.print("]");
            }
            System.out.print(" : ");
            try {
            	String v = kbd.readLine();
            	// End of input (null) or an empty line picks the default as initial+1; non-digit
            	// text prints "number expected - " and prompts again.
            	if (v == null || v.length() <= 0) {
            		answer = initial + 1;
            	} else if (v.matches("[0-9]+")) {
            		answer = Integer.parseInt(v);
            	} else {
            		System.out.print("number expected - ");
            		continue;
            	}
            	// Numbers outside 1..choices.length, such as "0" or "3" for two choices, prompt
            	// again without a message; an IOException prints its message and the loop
            	// continues.
            	answered = (answer > 0 && answer <= choices.length);
            } catch (IOException e) {
            	showError(e.getMessage());
            }
        }

    	return answer - 1;
    }

    /**
     * Every component is offered its own actions with action 0 as default, and the chosen index is
     * stored on it; afterwards the answers are saved and a save failure is ignored.
     */
    private void selectComponents(BufferedReader kbd, boolean validate, Answers answers) {
        System.out.println("Select components ");
        Iterator i = getComponents().iterator();
        while (i.hasNext()) {
            Component c = (Component) i.next();
            int choice = makeChoice(kbd, new StringBuffer()
            .append("Select option for ").append(c.getName()).toString(),
                    0, c.getActions());
            c.setAction(choice);
        }
        try {
        	answers.save();
        } catch (IOException e) {
		}
    }

	private void selectInstallType(List options, BufferedReader kbd, boolean opt_x, boolean opt_r) {
    	InstallOption option = null;
    	int choice = 0;
        if (fInteractive) {
            // Labels are built in list order so the index from makeChoice maps straight back
            // through options.get; a single option is taken without prompting.
            String[] optionNames = new String[options.size()];

            Iterator o = options.iterator();
            while (o.hasNext()) {
            	InstallOption opt = (InstallOption) o.next();
                optionNames[choice] = new StringBuffer()
                .append(opt.getName()).append(": ")
                .append(opt.getDescription()).toString();
                ++choice;
            }

            if (options.size() == 1) {
            	choice = 0;
            } else {
            	choice = makeChoice(kbd, "Select install type ", 0, optionNames);
            }

            option = (InstallOption) options.get(choice);
        } else {
        	// Starts with the first option, and any later option that matches a flag replaces it,
        	// so the last match in list order wins; e.g. [install, delete] with opt_x picks
        	// delete.
        	Iterator o = options.iterator();
        	while (o.hasNext()) {
        		Option opt = (Option) o.next();		
        		if (option == null) option = opt;
        		if (opt_x && (opt.isDelete() || opt.isRemove())) {
        			option = opt;
        		} else if (opt.isReload() && opt_r) {
        			option = opt;
        		} else if (opt.isRestart() && product.getAnswer("RESTARTSTRING") != null) {
        			option = opt;
        		}
        	}
        }

        // Only reached with an empty option list.
        if (option == null) {
        	showErrorAndExit("There are no valid install options");
        }

        setInstallOption(option);
    }

    protected void setInstanceNames(String names) {
    	String[] instanceNames = names.split("/");
    	// "".split("/") yields one empty string, so an empty argument is replaced by zero names.
    	if (names.equals("")) {
    		instanceNames = new String[] {};
    	}
        List prods = getProduct().getProductList();
        int index = 0;
        Iterator i = prods.iterator();
        while (i.hasNext()) {
            Product p = (Product) i.next();
            String instanceName = p.getFixedInstanceName();
            if (instanceName == null) {
                // Names are used in order by products without a fixed instance name; e.g. "a/b"
                // gives a to the first such product and b to the second, and running out of names
                // ends with a usage message.
                if (instanceNames.length <= index) {
                	PackageInstaller.usage(new StringBuffer()
                	.append("The name of the ")
                	.append(p.getName())
                	.append(" must be specified.").toString());
                }
                instanceName = instanceNames[index++];
            }
            // Fixed names also pass through fixInstanceName; an unknown instance is tolerated only
            // for the main product of a base package that is not a patch.
            instanceName = p.fixInstanceName(instanceName, fInteractive);
            if (!p.setInstanceName(instanceName)) {
                if (p != getProduct() || !isProductBasePackage() || isPatchPackage()) {
					this.tmpAnswerFile=null;
					showErrorAndExit(new StringBuffer()
                    .append(p.getName())
                    .append(" ")
                    .append(instanceName)
                    .append(" does not exist").toString());
                }
            }
        }
        // Leftover names are an error, e.g. "a/b/c" when only two products need a name leaves
        // index at 2, below 3.
        if (instanceNames.length > index) {
        	showErrorAndExit("Too many names specified");
        }
    }

    /**
     * Printed only when fDebug is set.
     */
    protected void showDetail(String line) {
    	if (fDebug){
    		System.out.println(new StringBuffer().append("  ").append(line).toString());
    	}
    }

	protected void showError(String line) {
		super.showError(line);
		System.err.println(new StringBuffer().append("Error: ").append(line).toString());
	}

	/**
	 * After the superclass handling, exit(1) ends the process, so callers do not continue past
	 * this call.
	 */
	protected void showErrorAndExit(String line) {
		super.showErrorAndExit(line);
		exit(1);
	}

	/**
	 * In batch mode the message and "restart <option>" are printed and the process ends with
	 * status 2, separate from the status 1 used for errors; an interactive "Exit" stops with 1
	 * without the save offer or cleanup of exit().
	 */
	public void showPause(String pauseMessage, String option) {
		if (!fInteractive) {
			System.out.println(pauseMessage);
			System.out.println(new StringBuffer().append("restart ").append(option).toString());
			System.exit(2);
		}

		BufferedReader kbd = new BufferedReader(new InputStreamReader(
				System.in));

		int choice;

		choice = makeChoice(kbd, pauseMessage, 0, new String[] {
				"Continue", "Exit" });
		if (choice == 1) {
			System.exit(1);
		}
	}

	protected void showStatus(String line) {
		System.out.print("  ");
		System.out.println(line);
    }

	/**
	 * Prints each summary line as given, between blank lines.
	 */
	protected void showSummary(List summary) {
	    System.out.println();
	    System.out.println("Summary:");
	    Iterator i = summary.iterator();
	    while (i.hasNext()) {
	        String s = (String) i.next();
	        System.out.println(s);
	    }
	    System.out.println();
	}

    protected void showTitle(String line) {
	    System.out.println();
        System.out.println(line);
    }
}
