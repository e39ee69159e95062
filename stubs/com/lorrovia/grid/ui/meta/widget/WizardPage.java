// Stand-in for com.lorrovia.grid.ui.meta.widget.WizardPage of the maker's web UI framework
// (com.lorrovia.grid.ui), which cannot be had: the page of one wizard step, its parameters and buttons.
package com.lorrovia.grid.ui.meta.widget;

import com.lorrovia.grid.ui.meta.widget.iface.Action;
import com.lorrovia.grid.ui.meta.widget.iface.Navigation;
import com.lorrovia.grid.ui.meta.widget.iface.Param;

import java.util.LinkedHashMap;
import java.util.Map;

public class WizardPage extends VerticalPanel {

    private final Map<String, Param> parameters = new LinkedHashMap<String, Param>();
    private Navigation wizardDoneNavigation;
    private boolean finishedPage;
    private boolean lastPage;
    private boolean finishEnabled;
    private boolean nextEnabled;
    private Action finishAction;
    private Action nextAction;

    /**
     * Add parameters, each replacing the one of its name.
     */
    public void addParameters(Param... params) {
        for (Param p : params) {
            parameters.put(p.getName(), p);
        }
    }

    public Map<String, Param> getParameters() {
        return parameters;
    }

    public void setWizardDoneNavigation(Navigation wizardDoneNavigation) {
        this.wizardDoneNavigation = wizardDoneNavigation;
    }

    public void setFinishedPage(boolean finishedPage) {
        this.finishedPage = finishedPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    public void setFinishEnabled(boolean finishEnabled) {
        this.finishEnabled = finishEnabled;
    }

    public void setNextEnabled(boolean nextEnabled) {
        this.nextEnabled = nextEnabled;
    }

    public boolean isNextEnabled() {
        return nextEnabled;
    }

    public void setFinishAction(Action finishAction) {
        this.finishAction = finishAction;
    }

    public Action getFinishAction() {
        return finishAction;
    }

    public void setNextAction(Action nextAction) {
        this.nextAction = nextAction;
    }

    public String toString() {
        return super.toString() + "\n" + (nextEnabled ? "<Next> " : "") + (finishEnabled ? "<Finish>" : "");
    }
}
