/*
 * Gives the install wizard tasks two checks that report problems to the user without blocking the
 * caller. Each check asks the UIInstaller whether there is an issue. If there is one, it queues a
 * runnable on the event thread that shows the collected messages over the task's panel and then
 * returns focus to the task's default component, and the method itself returns true at once.
 * InstallOptionsPanelTask, for example, calls hasPrerequisiteIssues from its validation thread.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.Form;
import com.lorrovia.delivery.swingui.WizardPanelTaskBase;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Common methods for all Install Wizard Panel Tasks
 *
 */

public abstract class InstallWizardPanelTaskBase extends WizardPanelTaskBase {

    public static final String REVISION_ID = "$Id: InstallWizardPanelTaskBase.java,v 1.3.6.1 2007/02/05 15:35:28 builduser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    protected InstallWizardPanelTaskBase(Form form) {
        super(form);
    }

    protected boolean hasPrerequisiteIssues(boolean initial, final UIInstaller installer) {
        // The installer fills this list with messages describing each issue, and it is passed on
        // to showExternalIssues.
        List log = new ArrayList();

        if (installer.hasPrerequisiteIssues(initial, log)) {
            // A final copy, so the anonymous runnable can capture it.
            final List tmpLog = log;
            Runnable r = new Runnable() {
                public void run() {
                    installer.showExternalIssues(getPanel(), tmpLog);
                    // A null default component is allowed, in which case focus stays where it is.
                    JComponent c = getDefaultFocusableComponent();
                    if (c != null) {
                        c.requestFocus();
                    }
                }
            };
            // The display is deferred to the event thread because callers may be running off it.
            SwingUtilities.invokeLater(r);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Follows the same pattern as hasPrerequisiteIssues, but the message list holds a single
     * entry: the installer's string form of the given options.
     */
    protected boolean hasNoOptions(List options, final UIInstaller installer) {
        if (installer.hasNoOptions(options)) {
            final List tmpLog = new ArrayList();            
            tmpLog.add(installer.getOptionAsString(options));
            Runnable r = new Runnable() {
                public void run() {
                    installer.showExternalIssues(getPanel(), tmpLog);
                    JComponent c = getDefaultFocusableComponent();
                    if (c != null) {
                        c.requestFocus();
                    }
                }
            };
            SwingUtilities.invokeLater(r);
            return true;
        }
        else {
            return false;
        }
    }
}
