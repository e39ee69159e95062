package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.Form;
import com.lorrovia.delivery.swingui.WizardPanelTaskBase;
import com.lorrovia.install.InstallOption;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Base for install wizard tasks. It adds checks that report problems to the user on the event
 * thread and return at once, so callers learn only whether a problem exists.
 */
public abstract class InstallWizardPanelTaskBase extends WizardPanelTaskBase {

  /**
   * Constructor that delegates to WizardPanelTaskBase
   *
   * @param form The form
   */
  protected InstallWizardPanelTaskBase(Form form) {
    super(form);
  }

  /**
   * Detect prerequisite installation requirements, show a modal
   * dialog to alert the user to pre-requisits if needed.
   *
   * @param initial true if initial check
   * @param installer the installer
   * @return true if prerequisite issues were found
   */
  protected boolean hasPrerequisiteIssues(boolean initial, UIInstaller installer) {

    List<String> log = new ArrayList<String>();
    if (installer.hasPrerequisiteIssues(initial, log)) {
      // Final copies so the anonymous Runnable can capture them.
      final List<String> tmpLog = log;
      final UIInstaller installer2 = installer;
      final Runnable r = new Runnable() {
        public void run(){
          installer2.showExternalIssues(InstallWizardPanelTaskBase.this.getPanel(), tmpLog);
          final JComponent c = getDefaultFocusableComponent();
          if (c != null) {
            c.requestFocus();
          }
        }
      };
      // The dialog is deferred, so this returns true before the user sees it. Focus is requested
      // only after showExternalIssues returns.
      SwingUtilities.invokeLater(r);
      return true;
    }
    return false;
  }

  /**
   * Returns  true if no options were chosen
   *
   * @param options the install options
   * @param installer the installer
   * @return true if no options were chosen
   */
  protected boolean hasNoOptions(List<InstallOption> options, UIInstaller installer) {
    
    if (installer.hasNoOptions(options)) {
      final List<String> tmpLog = new ArrayList<String>();
      // The issue log holds a single entry, the installer's description of the offered options.
      tmpLog.add(installer.getOptionAsString(options));
      final UIInstaller installer2 = installer;
      final Runnable r = new Runnable() {
        public void run(){
          installer2.showExternalIssues(InstallWizardPanelTaskBase.this.getPanel(), tmpLog);
          JComponent c = getDefaultFocusableComponent();
          if (c != null) {
            c.requestFocus();
          }
        }
      };
      SwingUtilities.invokeLater(r);
      return true;
  } else {
    return false;
  }
  }
}
