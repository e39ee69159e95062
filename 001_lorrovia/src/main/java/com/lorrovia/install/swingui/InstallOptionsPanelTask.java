package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.PanelValidationListener;
import com.lorrovia.install.InstallOption;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Wizard step for picking one of the installer's install options.
 */
public class InstallOptionsPanelTask extends InstallWizardPanelTaskBase {
	private UIInstaller installer; 
	private List<InstallOptionRow> installOptionsRowList; 
	/**
	 * The constructor is responsible for calling the super constructor, passing it an instance of the form.
	 * 
	 */
	public InstallOptionsPanelTask(UIInstaller installer) {
		super(new InstallOptionsPanelForm());
		
		this.installer = installer;
		
		initialize();
		addFormListeners();
	}
	
	/**
	 * Helper method for any initializations that need to be made. Put any logic here that could not be added to
	 * the various buildForm methods.
	 */
	private void initialize() {

	}
	
	/**
	 * Any listeners that need to be added to the form components can be added in here.
	 */
	private void addFormListeners() {

	}
	
	/**
	 * This is a convenience method to cast the form to your custom form.
	 * 
	 * @return Custom form
	 */
	InstallOptionsPanelForm getTaskForm() {
		return (InstallOptionsPanelForm) this.getForm();
	}
	
	/**
	 * Builds a row for each install option and preselects the currently selected option.
	 */
	public void setupPanel() {
		// Rows are rebuilt from the installer on every call and replace the previous ones.
		installOptionsRowList = new ArrayList<InstallOptionRow>();
		List<?> installOptionsList = installer.getInstallOptions();
		for (int i=0; i<installOptionsList.size(); i++) {
			InstallOption installOption = (InstallOption) installOptionsList.get(i);
			InstallOptionRow row = new InstallOptionRow(installer, installOption);
			installOptionsRowList.add(row);
		}	

		this.getTaskForm().getInstallOptionsPanel().set(installOptionsRowList);
		
		// -1 means no option is selected yet, and then no button is preselected.
		int index = installer.getSelectedOptionIndex();
		if (index != -1) {
			this.getTaskForm().getInstallOptionsPanel().getRadioButton(index).setSelected(true);
		}
	}

	@Override
	public boolean skipPanel() {
		// Skipped when there are zero options or exactly one.
		if (!installer.hasInstallOptions() || installer.getInstallOptions().size() == 1) {
			// if there are no install options or only one, there is nothing to choose; skip this panel
			return true;
		}
		return false;
	}
	@Override
	public void validateCurrentPanel(final PanelValidationListener validationListener) {
		// Checks run on a new thread, so validationComplete is called from that thread, not the
		// caller's.
		Thread t = new Thread() {
			public void run() {
				// 0 = stay on this panel, 1 = switch to the next panel
				if (InstallOptionsPanelTask.this.hasPrerequisiteIssues(true, installer)) {
					validationListener.validationComplete(0);
					return;
				}
				
				if (!installer.isCustomInstall() && InstallOptionsPanelTask.this.hasPrerequisiteIssues(false, installer)) {
					validationListener.validationComplete(0);
					return;
				}
				
				validationListener.validationComplete(1);
			}
		};
		t.start();
	}

	@Override
	public JComponent getDefaultFocusableComponent() {
		// With no selected option the index is -1, so this returns null.
		int index = installer.getSelectedOptionIndex();
		
		return this.getTaskForm().getInstallOptionsPanel().getRadioButton(index);
	}
	
	/**
	 * Express the current condition of this panel task; is it appropriate 
	 * state to allow the user to advance beyond this panel?
	 * 
	 * @return true if a 'Next' action is permissable out of this task panel.
	 */
	public boolean canNext() {
		return true;
	}
	
	
	/**
	 * Allow or disallow the switching to a previous panel in the queue.
	 * 
	 * @return true if a 'Previous' action is permissable out of this task panel.
	 */
	public boolean canPrevious() {
		return true;
	}
	
	@Override
	public String getPanelTitle() {
		return installer.getPackageNameAndVersion();
	}
	
	@Override
	public String getPanelSubTitle() {
		return "Select the desired install option.";
	}

}
