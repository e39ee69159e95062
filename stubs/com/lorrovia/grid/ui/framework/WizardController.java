// Stand-in for com.lorrovia.grid.ui.framework.WizardController of the maker's web UI framework
// (com.lorrovia.grid.ui), which cannot be had: orders the steps of a wizard.
package com.lorrovia.grid.ui.framework;

import com.lorrovia.grid.ui.meta.widget.WizardPage;
import com.lorrovia.grid.ui.meta.widget.iface.WizardState;

import java.util.List;

public interface WizardController {

    enum NextType { NEXT, FINISH }

    /**
     * The step to show after the steps of the history, or null when there is none.
     */
    Class<? extends WizardStepProvider> getNext(List<String> stepIdHistory, NextType nextType, UIRequest request, UIResponse response);

    /**
     * Set the navigation of the page before its step fills it.
     */
    void preProcess(WizardPage page, WizardState state, UIRequest request, UIResponse response);
}
