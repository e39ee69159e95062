/*
 * Wraps one install option together with the installer so that a UI row can show the option's name
 * and description and, when chosen, set it as the installer's current option.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.install.InstallOption;

public class InstallOptionRow {

    public static final String REVISION_ID = "$Id: InstallOptionRow.java,v 1.7 2006/06/20 15:00:29 devuser1 Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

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

    /**
     * Pushes this row's option into the installer; nothing is stored in the row itself.
     */
    public void setSelectedOption() {
        this.installer.setInstallOption(this.installOption);
    }
}
