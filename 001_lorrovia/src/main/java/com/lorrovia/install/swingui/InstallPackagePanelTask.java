package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.WizardPanelTaskBase;
import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.install.Installer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

public class InstallPackagePanelTask extends WizardPanelTaskBase {
	private UIInstaller installer;	

	/**
	 * The constructor is responsible for calling the super constructor, passing it an instance of the form.
	 * 
	 */
	public InstallPackagePanelTask(UIInstaller installer) {
		super(new InstallPackagePanelForm());
		this.installer = installer;
		initialize();
		addFormListeners();
	}
	
	/**
	 * Helper method for any initializations that need to be made. Put any logic here that could not be added to
	 * the various buildForm methods.
	 */
	private void initialize() {
		// Buttons are built in the constructor, so the doClick below runs setPackage during
		// construction.
		List<?> packages = installer.getPackages();
		int hasDeliverables = 0;
		String badPlatform = null;
		for (int i=0; i<packages.size(); i++) {
			Installer.Package installPackage = (Installer.Package) packages.get(i);
			String packageName;
			// Packages without deliverables are still listed, but with a different label and
			// disabled.
			if (installPackage.hasDeliverables(false)) {
				packageName = installPackage.getDescription();
				hasDeliverables++;
				// badPlatform ends as the target platform of the last package with deliverables
				// seen while checkTargetPlatform() returns false.
				if (!installer.checkTargetPlatform()) {
					badPlatform = installPackage.getTargetPlatform();
				}
			} else {
				packageName = "No deliverables for " + installPackage.getDescription();
			}
			
			JRadioButton radioButton = this.getTaskForm().addRadioButton(packageName, -1);			
			if (!installPackage.hasDeliverables(false)) radioButton.setEnabled(false);
			addListeners(installPackage, radioButton);
			
			// Select the first package that has deliverables
			if (hasDeliverables == 1) {
				// doClick fires the listener, so the installer has a package before the later
				// panels are set up.
				radioButton.doClick();
				hasDeliverables++;
			}
		}
		
		// Errors are raised only after every button has been built. A count of zero means no
		// package had deliverables.
		if (hasDeliverables == 0)
			installer.showErrorAndExit("There are no deliverables in this package");
		
		if (badPlatform != null)
			installer.showErrorAndExit("This package is for a different hardware platform: " + OsUtil.getOsFromLetter(badPlatform));
	}
	
	private void addListeners(final Installer.Package pkg, JRadioButton radioButton) {
		final String packageName = pkg.getName();
		radioButton.addActionListener(new ActionListener() {
			/* (non-Javadoc)
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			public void actionPerformed(ActionEvent e) {
				// If setPackage fails, the installer shows the error and exits. The status change
				// is posted with invokeLater, so it runs after the current event finishes.
				if (!installer.setPackage(packageName)) {
					installer.showErrorAndExit("Invalid Package: " + packageName);
				}
			    Runnable r = new Runnable() { public void run() {fireActionStatusChanged();}};
				SwingUtilities.invokeLater(r);
			}
		});
	}
	
	/**
	 * Indicate whether or not this panel should be skipped.
	 * 
	 * @return is skipped?
	 */
	@Override
	public boolean skipPanel() {
		// Skipped with exactly one package, which the constructor has already clicked if it has
		// deliverables.
		return (installer.getPackages().size() == 1);
	}
	
	/**
	 * @see InstallPackagePanelForm
	 * 
	 */
	private void addFormListeners() {

	}
	
	/**
	 * Express the current condition of this panel task; is it appropriate 
	 * state to allow the user to advance beyond this panel?
	 * 
	 * @return true if a 'Next' action is permissable out of this task panel.
	 */
	public boolean canNext() {
		// always allowed
		return true;
	}
	
	/**
	 * This is a convenience method to cast the form to your custom form.
	 * 
	 * @return Custom form
	 */
	InstallPackagePanelForm getTaskForm() {
		return (InstallPackagePanelForm) this.getForm();
	}
	
	/**
	 * Set up this panel
	 */
	public void setupPanel() {
		// Nothing to do here
	}
	
	/* (non-Javadoc)
	 * @see WizardPanelTaskBase#getDefaultFocusableComponent()
	 */
	@Override
    public JComponent getDefaultFocusableComponent() {
		JPanel panel = this.getTaskForm().getInstallPackagePanel();
		
		// Assumes the package panel holds only radio buttons. This stays true while addRadioButton
		// gets a spacing of zero or less.
		for (int i=0; i<panel.getComponentCount(); i++) {
			JRadioButton radioButton = (JRadioButton) panel.getComponent(i);
			if (radioButton.isSelected()) return radioButton;
		}
		
		// Falls back to the first button when none is selected.
		return (JComponent) panel.getComponent(0);
	}
	
	
	/**
	 * Allow or disallow the switching to a previous panel in the queue.
	 * 
	 * @return true if a 'Previous' action is permissable out of this task panel.
	 */
	public boolean canPrevious() {
		// always allowed
		return true;
	}
	
	/**
	 * @return title of this panel
	 */
	public String getPanelTitle() {
		return "Installation Packages";
	}
	
	/**
	 * @return subtitle of this panel
	 */
	public String getPanelSubTitle() {
		return "Select a package to install";
	}
}
