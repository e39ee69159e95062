// Stand-in for com.lorrovia.grid.ui.framework.WizardStepProvider of the maker's web UI framework
// (com.lorrovia.grid.ui), which cannot be had: a wizard step, made with its public no-argument
// constructor, fills the page the wizard shows for it.
package com.lorrovia.grid.ui.framework;

import com.lorrovia.grid.ui.meta.widget.WizardPage;
import com.lorrovia.grid.ui.meta.widget.iface.WizardState;

public interface WizardStepProvider {

    void fillPage(WizardPage page, WizardState state, UIRequest request, UIResponse response) throws Exception;
}
