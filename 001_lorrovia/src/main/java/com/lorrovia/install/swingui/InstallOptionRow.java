/*
 * Wraps one InstallOption for display, exposing its name and description, and setSelectedOption
 * records that option as the installer's current choice.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.install.InstallOption;

public class InstallOptionRow {
	private UIInstaller installer;
	private InstallOption installOption;
	
	public InstallOptionRow(UIInstaller installer, InstallOption installOption) {
		this.installer = installer;
		this.installOption = installOption;
	}
	
	public String getName() {
		return installOption.getName();
	}
	
	public String getDescription() {
		return installOption.getDescription();
	}
	
	public void setSelectedOption() {
		installer.setInstallOption(installOption);
	}
}
