/*
 * Builds the package-selection step of the wizard once, at construction. It adds one radio button
 * per installer package to the form, disables the buttons of packages without deliverables, and
 * preselects the first package with deliverables by clicking its button. Clicking a button tells
 * the installer which package to use, then fires an action-status change to the wizard later on
 * the event thread. If no package has deliverables, or the installer's platform check fails for a
 * package that has them, the installer is asked to show an error and exit. skipPanel bypasses the
 * step when only one package exists.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.WizardPanelTaskBase;
import com.lorrovia.delivery.util.Util;
import com.lorrovia.install.Installer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * A task to select the package to be installed.
 * 
 */

public class InstallPackagePanelTask extends WizardPanelTaskBase {

    public static final String REVISION_ID = "$Id: InstallPackagePanelTask.java,v 1.10.6.3 2007/04/12 02:22:00 builduser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    private UIInstaller installer;
    

    public InstallPackagePanelTask(UIInstaller installer) {
        super(new InstallPackagePanelForm());
        this.installer = installer;
        initialize();
        addFormListeners();
    }
    
    private void initialize() {

        // set the panel to contain all the installable packages;

        List packages = installer.getPackages();

        // Counts the packages with deliverables and also acts as a preselect flag. It equals 1
        // only right after the first such package, and the extra increment below pushes it past 1
        // so no later button is clicked.
        int hasDeliverables = 0;
        // Set from a package with deliverables when the installer's platform check fails. A
        // non-null value leads to an exit after the loop.
        String badPlatform = null;
        
        for (int i=0; i<packages.size(); i++) {
            Installer.Package installPackage = (Installer.Package) packages.get(i);
            String packageName;
            if (installPackage.hasDeliverables(false)) {
                packageName = installPackage.getDescription();
                hasDeliverables++;

                if (!installer.checkTargetPlatform()) {
                	badPlatform = installPackage.getTargetPlatform();
                }
            }
            else {
                // Packages without deliverables still get a button. It carries this prefix and is
                // disabled below, so the user sees the package but cannot pick it.
                packageName = "No deliverables for " + installPackage.getDescription();
            }
            // Passing -1 adds no spacer, so the package panel's children are all radio buttons.
            // getDefaultFocusableComponent relies on this when it casts each child.
            JRadioButton radioButton = getTaskForm().addRadioButton(packageName, -1);
            if (!installPackage.hasDeliverables(false)) {
                radioButton.setEnabled(false);
            }
            addListeners(installPackage, radioButton);

            if (hasDeliverables==1) {
                // doClick fires the action listener added above, so the installer's package is set
                // as if the user had clicked. For example, with packages having no, yes and yes
                // deliverables, the count goes 0, then 1 (clicked, then raised to 2), then 3, so
                // only the second package is clicked.
                radioButton.doClick();            
                hasDeliverables++;                       // only the first package with deliverables is preselected
            }
        }
        // This check runs after the loop, so an empty package list also ends here.
        if (hasDeliverables == 0) {
            installer.showErrorAndExit("There are no deliverables in this package");
        }
        if (badPlatform != null) {
        	installer.showErrorAndExit("This package is for a different hardware platform: " + 
        			Util.getOsFromLetter(badPlatform));
        }
    }

    private void addListeners(final Installer.Package pkg, JRadioButton radioButton) {
        // Captures the package name, which is the value passed to setPackage, not the description
        // shown on the button.
        final String packageName = pkg.getName();
        radioButton.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent e) {
                if (!installer.setPackage(packageName)) {
                    installer.showErrorAndExit("Invalid Package: " + packageName);
                }
                // fireActionStatusChanged is queued on the event thread and runs after the current
                // click handling finishes.
                Runnable r = new Runnable() {
                  public void run() {
                        fireActionStatusChanged();
                  }
                };
                SwingUtilities.invokeLater(r);
            }
        });
    }
    
    public boolean skipPanel() {
        // With exactly one package the step is skipped. If that package has deliverables,
        // initialize has already preselected it.
        return installer.getPackages().size() == 1;
    }


    private void addFormListeners() {
    }

    public boolean canNext() {
        return true;
    }

    InstallPackagePanelForm getTaskForm() {
        return (InstallPackagePanelForm)getForm();
    }
    
    public void setupPanel() {
        
    }

    public JComponent getDefaultFocusableComponent() {
        JPanel panel = getTaskForm().getInstallPackagePanel();
        
        // Returns the selected button, or the first child when no button is selected.
        for (int i=0; i<panel.getComponentCount(); i++) {
            JRadioButton radioButton = (JRadioButton)panel.getComponent(i);
            if (radioButton.isSelected()) {
                return radioButton;
            }
        }
        return (JComponent)panel.getComponent(0);
    }

    public boolean canPrevious() {
        return true;
    }

    public String getPanelTitle() {
        return "Installation Packages";
    }
    
    public String getPanelSubTitle() {
        return "Select a package to install";
    }

}
