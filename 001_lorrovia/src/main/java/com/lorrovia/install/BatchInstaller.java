/*
 * Drives an installation from the command line, either interactive (prompts read from standard
 * input) or batch (each prompt is printed with its default, which is used). install() runs a fixed
 * order of steps: initialize, privilege and platform checks, package and instance selection,
 * deliverable and option checks, prerequisite checks, install type and component choice,
 * configuration interview, summary, confirmation, and then runInstall unless in setup mode. Most
 * fatal errors go through showErrorAndExit and exit(), which may offer to save answers, then run
 * cleanup and end the JVM with System.exit. listContents is a separate path that prints package
 * contents and exits with 0.
 */
package com.lorrovia.install;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.secure.PasswordGetter;
import com.lorrovia.delivery.util.CancelException;
import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.install.scripting.InterpreterException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class BatchInstaller extends Installer {
    /**
     * When false, makeChoice never reads input and returns the default, and showPause ends the
     * process with code 2 instead of asking.
     */
    protected boolean fInteractive;
    /**
     * Passed to Interview.interview when the configuration interview runs.
     */
    private boolean skipOptional;
    
    public BatchInstaller(String cfgFile, boolean fDebug, boolean skipOptional, boolean fInteractive,
            String password, PasswordGetter passGetter) {
        super(cfgFile, false, fDebug, password, passGetter);
        this.skipOptional = skipOptional;
        this.fInteractive = fInteractive;
    }   
    
    /**
     * With one package its SKU is returned without checking deliverables. Otherwise the default is
     * the first package with deliverables, e.g. packages [A without deliverables, B, C] give
     * default index 1 (B), and A is labelled "No deliverables for ...".
     */
    protected String askForPackage() {
        if (packages.size() == 1) {
            return packages.get(0).getSku();
        }
        String[] pkgNames = new String[packages.size()];
        int defaultSelection = -1;
        for (int i=0; i<packages.size(); i++) {
            Package p = packages.get(i);
            if (p.hasDeliverables(false)) {
                pkgNames[i] = p.getDescription() + " (" + p.getSku() + ")";
                if (defaultSelection < 0) {
                    defaultSelection = i;
                }
            } else {
                pkgNames[i] = "No deliverables for " + p.getDescription();
            }
        }
        int i = 0;   
        if (fInteractive) {
            BufferedReader kbd = 
                new BufferedReader(new InputStreamReader(System.in));      
            i = makeChoice(kbd, "Select a package to install", defaultSelection, pkgNames);
        } else {
            // showErrorAndExit ends the process, so a default of -1 never reaches packages.get
            // below.
            if (defaultSelection < 0) {
                showErrorAndExit("No package has deliverables for this platform");
            }
            i = defaultSelection;
        }
        
        return packages.get(i).getSku();
    }
    
    /**
     * A null name means the package is chosen by askForPackage; a name that setPackage rejects
     * ends the process with an error.
     */
    protected void setPackageName(String pkgName) {
        if (pkgName == null) {
            pkgName = askForPackage();
        }
        if (! setPackage(pkgName)) {
            showErrorAndExit("No such package - " + pkgName);                        
        }
    }
    
    /**
     * All unmet prerequisites collected in log are reported in one error message, one "- " line
     * each, before exiting.
     */
    protected void checkPrereqs(boolean required) {
        List<String>log = new ArrayList<String>();
        if (hasPrerequisiteIssues(required,log)) {
            StringBuilder sb = new StringBuilder();
            sb.append("The following prerequisites have not been met:");
            for (String s:log) {
                sb.append('\n');
                sb.append("- " + s);
            }
            showErrorAndExit(sb.toString());
        }
    }
    
    /*
     * Runs the interview only when requested and there are interview files.
     */
    protected void config(BufferedReader kbd, FileAccess access, boolean validate) {
        // The interview runs only when validate is true and interview files exist; any exception
        // from it is shown and the process ends with code 1.
        if (validate) {
            String[] interviewFiles = getInterviewFiles();
            if (interviewFiles.length > 0) {                
                try {
                    Interview.interview(interviewFiles
                            , null, validate, fInteractive, skipOptional, 
                            getInterviewContext(), interviewLists, 
                            installType==Installer.InstallTypes.INSTALL_FULL);
                } catch (Exception e) {
                    showError(e.getMessage());        
                    exit(1);
                }
            } 
        } 
    }

    /**
     * In interactive mode with unsaved answers the user is asked to save to answers.cfg (default
     * Yes); a failed save is only printed and exiting continues. The error state is set from rc
     * before cleanup and System.exit.
     */
    protected void exit(int rc) {
        if (fInteractive && isConfigSaveNeeded()) {
            BufferedReader kbd = 
                new BufferedReader(new InputStreamReader(System.in)); 
            int choice = makeChoice(kbd, "Should the answers be saved to answers.cfg?",
                    0, 
                    new String[]{"Yes", "No"});
            if (choice == 0) {
                try {
                    getProduct().getAnswers().saveAs(
                            "answers.cfg");
                } catch (IOException e) {
                    System.err.println("Unable to save to answers.cfg: " + e.getLocalizedMessage());
                }
            }
        }
        setHasError(rc != 0, "");
        cleanup();  // cleanup
        System.exit(rc);
    }
    
    /*
     * If pkgName is set, it selects the package and no prompt is made; an unknown pkgName is an error.
     * If it is not set, the package is chosen by askForPackage.
     */
    
    protected void install(String names, String jarFileName, String pkgName, 
            boolean setup, boolean validate, boolean opt_x, boolean isReload) throws CancelException, InterpreterException {
        BufferedReader kbd = 
            new BufferedReader(new InputStreamReader(System.in));              
        // Initialization must come first because the checks and package selection below read the
        // packages it loads.
        initialize(jarFileName, null);
        privCheck();
        if (!checkTargetPlatform()) {
            showErrorAndExit("This package is for the " + OsUtil.getOsFromLetter(pkg.getTargetPlatform())+ " platform.");          
        }
        // The package is set before instance names and deliverables are checked, since those steps
        // read pkg and getProduct().
        setPackageName(pkgName);
        setInstanceNames(names);
        if (!pkg.hasDeliverables(true)) {
            showErrorAndExit("This patch has no deliverables for " + pkg.getName());    
        }
        List<InstallOption> options = getInstallOptions();
        if (hasNoOptions(options)) {
            showErrorAndExit(getOptionAsString(options));
        }
        else if (options.size() == 1 && options.get(0).equals("INSTALL") && (opt_x || isReload)) {     
            if (opt_x)
                System.err.println("No instance "+names+" found for Removal.");
            else if (isReload)
                System.err.println("No instance "+names+" found for Reload.");
            String avaInsts = getAvailableInstances(false);
            if (opt_x && !"".equals(avaInsts))
                System.err.println("Available instances for Removal are:\n"+avaInsts);
            else if (isReload && !"".equals(avaInsts))
                System.err.println("Available instances for Reload are:\n"+avaInsts);
            cleanup();
            System.exit(1); 
        }
        // Prerequisites are checked twice: with required=true before the install type is chosen,
        // and with false after components are chosen.
        checkPrereqs(true);
        if (!hasComponentsToDeliver()) {
            showErrorAndExit("No component to delivery  for " + pkg.getName());    
        }
        selectInstallType(options, kbd, opt_x, isReload);
        if (isCustomInstall()) {
            selectComponents(kbd, validate, getProduct().getAnswers());
        }
        checkPrereqs(false);
        // The interview runs if any of validate, interactive mode, setup or a full install is set.
        config(kbd, new FileAccess(zipFile),
                (validate || fInteractive || setup || this.installType==Installer.InstallTypes.INSTALL_FULL ));

        showSummary(getInstallSummary(false));
    
        // Answering No ends through exit(0), so declining is not recorded as an error.
        if (fInteractive) {
            int choice = makeChoice(kbd, "Do you wish to continue?",
                    0, 
                    new String[]{"Yes", "No"});
            if (choice == 1) {
                exit(0);
            }
        }
        try {
            // Setup mode stops after configuration. An exception from runInstall is printed and
            // recorded with setHasError instead of being rethrown, so cleanup still runs.
            if (!setup) {
                runInstall();
            }
        } catch (Exception e) {
            e.printStackTrace();
            setHasError(true, e.getMessage());
        }
        cleanup();  // cleanup
    }
    
    protected boolean isValidOption(List<InstallOption> options, String option){
        for (InstallOption opt : options)
        {
            if (opt.equals(option))
                return true;
        }
        return false;
    }

    /**
     * Listing mode is set before initialize. Only packages with components are printed; a
     * non-empty marketing version is shown with the package version in brackets, e.g. "version 5
     * [5.0.2]". Subcomponents are listed in name order via a sorted copy, each followed by the
     * files whose scName matches. The process then ends with code 0.
     */
    protected void listContents(String jarFileName) {
        isListingMode = true;
        initialize(jarFileName, null);
        for (Package p : packages) {
            if (p.getComponents().size()>0) {
		final String marketingVersion = p.getMarketingVersion();
                System.out.println(p.getSku() + " : " + p.getDescription() + " : " +
                             "version " + ((marketingVersion == null)||(marketingVersion.isEmpty()) ?
					   p.getVersion() : marketingVersion + " [" + p.getVersion() + "]"));
                List<Component> components = p.getComponents();
                for (Component c : components) {
                    
                    System.out.println("  Component:"+c.getName()+" ["+buildOSLetters(c.getTargetPlatform())+"]");
                    
                    Map<String, String> sortedMap = new TreeMap<>(c.getSubCompList());
                    for (String scName: sortedMap.keySet())
                    {
                        String os = (String) c.getSubCompList().get(scName);
                        System.out.println("    SubComponent: "+scName);
                        System.out.println("    Runs on : "+buildOSLetters(os));
                        List<BucketFile> files = c.getFiles();
                        // print file names that are under this subcomponent
                        for(BucketFile file : files)
                        {
                            if(file.scName.equals(scName))
                                System.out.println("      "+file.showToPath().toString());
                        }
                    }
                }
            }
        }
        System.exit(0);
    }
    
    /**
     * "ALL" becomes "All Platforms"; otherwise each letter is mapped through
     * OsUtil.getOsFromLetter and joined with ", ", so "LW" yields two platform names, and an empty
     * string yields "".
     */
    protected String buildOSLetters(String osLetters){
        StringBuilder s = new StringBuilder();
        char[] c = null;
        if (osLetters.equals("ALL"))
            s.append("All Platforms");
        else
        {
            c =osLetters.toCharArray();
            if(c.length==0)
                return "";
            for (int i=0; i<c.length; i++) {
                s.append((i==0?"":", ")+OsUtil.getOsFromLetter(c[i]));     
            }
        }
        return s.toString();
    }
    
    /**
     * Choices are shown numbered from 1 but the returned index is zero-based: with choices Yes/No,
     * typing "2" returns 1. An empty line or end of input selects initial+1; non-digit input
     * prints a hint and prompts again. In batch mode initial is printed and returned, so it must
     * be a valid index there.
     */
    protected int makeChoice(BufferedReader kbd, String question, int initial, String[] choices) {
        if (!fInteractive) {
            System.out.format("%s : %s\n", question,choices[initial]);
            return initial;
        }
        System.out.println(question);
        for (int i=0 ; i<choices.length; i++) {
            System.out.format("  %2d: %s\n", (i+1),choices[i]);
        }
        boolean answered = false;
        int answer = 0;
        while (!answered) {
            System.out.print("Select number");
            if (initial>=0 && initial<choices.length) {
                System.out.format(" [%s]",choices[initial]);
            }
            System.out.print(" : ");
            try {
                String v = kbd.readLine();
                if (v == null || v.length() == 0) {
                    answer = initial+1;
                } else {
                    if (v.matches("[0-9]+")) {
                        answer = Integer.parseInt(v);
                    } else {
                        System.out.print("number expected - ");
                        continue;
                    }
                    
                }
                // Numbers outside 1..choices.length, including the 0 an empty line gives when
                // initial is -1, leave answered false and the prompt repeats.
                answered = (answer>0 && answer<=choices.length);
            } catch (IOException e) {
                showError(e.getMessage());        
            }
        }
        return answer-1;
    }
    
    /**
     * Each component's action is chosen from its own action list with the first as default; the
     * answers are then saved, and an IOException from saving is ignored.
     */
    private void selectComponents(BufferedReader kbd, boolean validate, Answers generalisedAnswers) {
        System.out.println("Select components ");
        for (Component c : getComponents()) {
        	int choice = makeChoice(kbd, "Select option for "+c.getName(),
        			0, 
        			c.getActions());
        	c.setAction(choice);
        }
        try {
        	generalisedAnswers.save();
        } catch (IOException e) {
        }
    }
    
    /**
     * Interactively, a single option is taken without a prompt. In batch mode the first option is
     * the default and later options replace it: removal or delete with opt_x, reload with opt_r,
     * restart when a RESTARTSTRING answer exists. The last match wins, e.g. [INSTALL, REMOVE] with
     * opt_x picks REMOVE.
     */
    private void selectInstallType(List<InstallOption> options, BufferedReader kbd, boolean opt_x, boolean opt_r) {
        InstallOption option = null;
        int choice = 0;
        if (fInteractive) {
            String[] optionNames = new String[options.size()];
            for (InstallOption opt : options) {
                optionNames[choice] = opt.getName()+ ": "+opt.getDescription();
                choice++;
            }
            if(options.size()==1)
                choice=0;
            else
                choice = makeChoice(kbd, "Select install type ", 0, optionNames);
            option = options.get(choice);
        } else {
            Iterator<InstallOption> o = options.iterator();
            while (o.hasNext()) {
            	final Option opt = (Option) o.next();
                if (option == null) option = opt;
            	if (opt_x && (opt.isDelete() || opt.isRemove())) 
                   	option = opt;
            	else if (opt.isReload() && opt_r) 
            		option = opt;
            	else if (opt.isRestart() && product.getAnswer("RESTARTSTRING")!=null) {
                    option = opt;
                } 
            }   
        }
        // Only reached when the option list is empty.
        if (option == null) {
            showErrorAndExit("There are no valid install options");
        }
        setInstallOption(option);
    }
    
        
    /**
     * Names are split on "/" and handed in order to products without a fixed instance name, e.g.
     * "a/b" gives the first such product a and the second b. A missing name ends via usage with
     * the available instances; leftover names, as in "a/b/c", are an error.
     */
    protected void setInstanceNames(String names)
    {
        String[] instanceNames = null;
        if (names!=null)
        {
            instanceNames = names.split("/");
            if (instanceNames.length<0) {
                instanceNames = new String[0];
            }
        }
        else 
            instanceNames = new String[0];
        
        List<Product> products = getProduct().getProductList();
        int index = 0;
        for (Product p : products) {   
            String instanceName = p.getFixedInstanceName();
            // Recomputed for each product from the shared product's instance map, for use in the
            // messages below.
            String existingInstances = getAvailableInstances(true);
            if (instanceName == null) {
                if (instanceNames.length <=index && "".equals(existingInstances))
                    PackageInstaller.usage("The instanceName of " + p.getName() + " must be specified. No existing instances."
                            , null, 1);
                else if (instanceNames.length <=index)
                    PackageInstaller.usage("The instanceName of " + p.getName() + " must be specified. Available instances are:\n"+existingInstances
                            , null, 1);
                instanceName = instanceNames[index++];
            }
            instanceName = p.fixInstanceName(instanceName, fInteractive);
            if (!p.setInstanceName(instanceName)) {
                // An unknown instance is tolerated only for the main product of a base package
                // that is not a patch, where it is skipped.
                if (p == getProduct() && isProductBasePackage() && !isPatchPackage()) {
                    continue;
                }
                
                if (!"".equals(existingInstances))
                {
                    System.err.println(p.getName()+ " " + instanceName + " does not exist.\nAvailable instances are:\n" +
                                    existingInstances);
                    
                }
                else
                    PackageInstaller.usage("The instanceName of " + p.getName() + " must be specified. No existing instances."
                            , null, 1);
                cleanup();
                System.exit(1);
            }
        }
        if (instanceNames.length>index) {
            showErrorAndExit("Too many names specified");
        }
        
    }

    /**
     * Returns the instance names in sorted order, each on its own line prefixed with a tab; an
     * empty map gives "", which callers test to choose their message.
     */
    private String getAvailableInstances(boolean all)
    {
        String output = "";
        Set<String> set = product.getInstanceMap().keySet();
        String[] instanceNames = (String[])(String[])set.toArray(new String[set.size()]);
        Arrays.sort(instanceNames);
 
        if (instanceNames.length >=1)
        {
            for (String p : instanceNames)
                output = output +"\t"+p+"\n";   
        }
        return output;
    }
    
    @Override
    public void showDetail(String line) {
        // Detail lines appear only in debug mode.
        if (fDebug) {
            System.out.println("  " + line);
        }
    }
        
    @Override
    public void showError(String line) {
        // The base handling runs first, then the message is also printed to standard error.
        super.showError(line);
        System.err.println("Error: "+ line);
    }

    @Override
    protected void showErrorAndExit(String line){
        // The error is recorded and a timestamped failure line logged before exit(1), which may
        // still prompt to save answers.
        setHasError(true, line);
        System.err.println("Error: " + line);
        putLog("**** "+timeStamp() +" "+ getInstallType() +" Failed.");
        exit(1);
    }

    @Override
    public void showPause(String pauseMessage, String option) {
        // In batch mode the message and a restart hint are printed and the process ends with code
        // 2; interactively, choosing Exit ends it with code 1 and Continue returns.
        if (!fInteractive) {
            System.out.println(pauseMessage);
            System.out.println("restart " + option);
            System.exit(2);
            
        }
        BufferedReader kbd = 
            new BufferedReader(new InputStreamReader(System.in));    
        int choice = makeChoice(kbd, pauseMessage, 0, new String[]{"Continue", "Exit"});
        if (choice == 1) {
            System.exit (1);
        }
    }

    @Override
    public void showStatus(String line) {
        System.out.print("  ");
        System.out.println(line);
    }
    
    protected void showSummary(List<String> summary) {
        System.out.println();
        System.out.println("Summary:");
        for (String s : summary) {
            System.out.println(s);
        }
        System.out.println();
    }
        
    @Override
    public void showTitle(String line) {
        System.out.println();
        System.out.println(line);
    }

	/**
	 * Combines the base hash with both flags using the same constants as Boolean.hashCode,
	 * matching the fields compared in equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (fInteractive ? 1231 : 1237);
		result = prime * result + (skipOptional ? 1231 : 1237);
		return result;
	}
	

	@Override
	public boolean equals(Object obj) {
		// Base-class equality is checked before the class comparison and the two flags, so a null
		// argument is left to super.equals.
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		BatchInstaller other = (BatchInstaller) obj;
		if (fInteractive != other.fInteractive)
			return false;
		if (skipOptional != other.skipOptional)
			return false;
		return true;
	}

    
    
        
}
