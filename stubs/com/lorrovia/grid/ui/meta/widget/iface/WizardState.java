// Stand-in for com.lorrovia.grid.ui.meta.widget.iface.WizardState of the maker's web UI framework
// (com.lorrovia.grid.ui), which cannot be had: the parameters and step history a wizard keeps.
package com.lorrovia.grid.ui.meta.widget.iface;

import java.util.List;

public interface WizardState {

    /**
     * The value of the named parameter, or defaultValue if there is none.
     */
    String getParameter(String name, String defaultValue);

    /**
     * The names of the step classes shown so far, the current one last.
     */
    List<String> getBackStepIdHistory();
}
