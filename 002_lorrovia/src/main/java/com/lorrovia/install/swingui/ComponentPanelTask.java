/*
 * Wizard step for choosing, per component, what to install or update. The constructor wraps each
 * of the installer's components in an InstallComponentRow and hands the rows to the component
 * panel once. setupPanel then fills the combo boxes from the components' current state, but only
 * for a custom install; skipPanel hides the step for other installs. Validation runs on a new
 * thread and reports 0 when prerequisite issues are found, otherwise 1.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.PanelValidationListener;
import com.lorrovia.install.InstallComponent;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class ComponentPanelTask extends InstallWizardPanelTaskBase {

    public static final String REVISION_ID = "$Id: ComponentPanelTask.java,v 1.12 2006/06/20 15:00:29 devuser1 Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    UIInstaller installer;

    // InstallComponentRow List
    private List /*InstallComponentRow */componentRowList;

    // Constructor
    public ComponentPanelTask(UIInstaller installer) {
        super(new ComponentPanelForm());
        this.installer = installer;
        initialize();
        addFormListeners();
    }

    // Initialize Form
    private void initialize() {
        // Rows are built once, in the installer's order, when the task is constructed; later
        // changes to the installer's component list are not picked up.
        componentRowList = new ArrayList();
        List componentList = installer.getComponentList();
        for (int i = 0; i < componentList.size(); i++) {
            InstallComponent installComponent = (InstallComponent) componentList.get(i);
            InstallComponentRow row = new InstallComponentRow(installComponent);
            componentRowList.add(row);
        }
        getTaskForm().getComponentPanel().set(componentRowList);
    }

    private void addFormListeners() {
    }

    ComponentPanelForm getTaskForm() {
        return (ComponentPanelForm) getForm();
    }

    public void setupPanel() {
        if (!installer.isCustomInstall()) {
            // this form will be hidden
            // nothing to do if we are not a custom install
            return;
        }
        // Called each time the panel is set up, so combo items and selections are refilled from
        // the components as they stand now.
        getTaskForm().getComponentPanel().resetOptions();
    }

    public JComponent getDefaultFocusableComponent() {
        List compList = getTaskForm().getComponentPanel().getComponentList();
        if (compList == null && compList.size() == 0)
            return null;

        // Returns the first enabled combo box; single-option rows are disabled, so focus lands on
        // the first real choice, and null comes back when every row is disabled.
        for (int i = 0; i < compList.size(); i++) {
            JComponent comp = (JComponent) compList.get(i);
            if (comp.isEnabled())
                return comp;
        }

        return null;
    }

    public boolean canNext() {
        return true;
    }

    public boolean canPrevious() {
        return true;
    }

    public String getPanelTitle() {
        return installer.getPackageNameAndVersion();
    }

    public String getPanelSubTitle() {
        return "Select the components you would like to install or update.";
    }

    public boolean skipPanel() {
        return !installer.isCustomInstall();
    }

    public void validateCurrentPanel(final PanelValidationListener validationListener) {
        // The prerequisite check runs off the calling thread, and validationComplete is called
        // from this new thread.
        Thread t = new Thread() {

            public void run() {
                if (hasPrerequisiteIssues(false, installer))
                    validationListener.validationComplete(0);
                else
                    validationListener.validationComplete(1);
            }
        };
        t.start();
    }
}
