/*
 * Drives the install-options step of the wizard. It turns the installer's install options into
 * InstallOptionRow objects, shows them through the form's InstallOptionsPanel, and reports
 * validation results back to the wizard. setupPanel must run before getDefaultFocusableComponent
 * is useful, because the radio buttons only exist once set has filled the panel; both methods use
 * the installer's selected option index to pick a button. skipPanel lets the wizard bypass the
 * step when there is at most one option. validateCurrentPanel runs prerequisite checks on a
 * background thread and answers through the listener.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.PanelValidationListener;
import com.lorrovia.install.InstallOption;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * A task to select a desired install option.
 * 
 */

public class InstallOptionsPanelTask extends InstallWizardPanelTaskBase {

    public static final String REVISION_ID = "$Id: InstallOptionsPanelTask.java,v 1.9 2006/06/20 15:00:29 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    /**
     * Shared with every row created in setupPanel. It is consulted for the options, the selected
     * index and the prerequisite checks.
     */
    UIInstaller installer;
	private List installOptionsRowList; // InstallOptionRow
    

    public InstallOptionsPanelTask(UIInstaller installer) {
        super(new InstallOptionsPanelForm());
        this.installer = installer;
        initialize();
        addFormListeners();
    }
    
    private void initialize() {
    }

    private void addFormListeners() {
    }
    
    InstallOptionsPanelForm getTaskForm() {
        return (InstallOptionsPanelForm)getForm();
    }
    
    
    /**
	 * Add set of radio buttons for install options panel.
	 **/
	public void setupPanel() {

        // A fresh list is made on each call, so entering the step again rebuilds the rows instead
        // of appending to the old ones.
        installOptionsRowList = new ArrayList();

        List installOptionsList = installer.getInstallOptions();
        for (int i=0; i<installOptionsList.size(); i++) {
            InstallOption installOption = (InstallOption) installOptionsList.get(i);
            // Each row gets the installer as well as its option, so it can act on the installer
            // when its button is chosen.
            InstallOptionRow row = new InstallOptionRow(installer, installOption);
            installOptionsRowList.add(row);
        }

        getTaskForm().getInstallOptionsPanel().set(installOptionsRowList);
        int index = installer.getSelectedOptionIndex();
        // Selects the installer's current option. The indices line up because the rows were added
        // in the same order that getInstallOptions returned the options.
        getTaskForm().getInstallOptionsPanel().getRadioButton(index).setSelected(true);
	}
	
	/**
	 * Determine if panel can be skipped.  If install options not present or list
	 * only contains one option.
	 * 
	 **/
	public boolean skipPanel() {
	    // With no options, or with exactly one, true is returned and the step is skipped. With two
	    // or more options, the step is shown.
	    if (! installer.hasInstallOptions() || installer.getInstallOptions().size() == 1) {
	        return true;
	    }
	    return false;
	}
	
	public void validateCurrentPanel(final PanelValidationListener validationListener) {
        // The checks run off the event thread. hasPrerequisiteIssues posts any error display back
        // to the event thread itself.
        Thread t = new Thread() {
            @SuppressWarnings("synthetic-access")
			public void run() {
                // 0 = validation failed, 1 = validation successful
                if (hasPrerequisiteIssues(true, installer)) {
                    validationListener.validationComplete(0);
                } else {
                    // should user not be authorized for all custom options, still show the 
                    // recommended install option if it exists
                    if (!installer.isCustomInstall() && hasPrerequisiteIssues(false, installer)) {
                        validationListener.validationComplete(0);
                    } else {
                        validationListener.validationComplete(1);
                    }
                }
            }
        };
        t.start();
    }

	public JComponent getDefaultFocusableComponent() {
        // Returns the button for the current option. It is null if setupPanel has not filled the
        // panel yet or if the index is out of range.
        int index = installer.getSelectedOptionIndex();
		return getTaskForm().getInstallOptionsPanel().getRadioButton(index);
	}

	public boolean canNext() {
		return true;
	}

	public boolean canPrevious() {
		return true;
	}

	public String getPanelTitle() {
		// The title shows the installer's package name and version rather than fixed text.
		return installer.getPackageNameAndVersion();
	}
	
	public String getPanelSubTitle() {
		return "Select the desired install option.";
	}
}
