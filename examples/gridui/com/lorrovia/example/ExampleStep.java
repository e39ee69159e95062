/*
 * Defines an interview step built on ApplicationInterviewFramework. fillPage loads earlier answers
 * and then adds one question per database setting. execute saves the answers from the request.
 * isShowable offers the step only when interviewRequired says the configuration script wants an
 * interview.
 */
package com.lorrovia.example;

import com.lorrovia.config.interview.ApplicationInterviewFramework;
import com.lorrovia.config.interview.ShowStepProvider;
import com.lorrovia.grid.ui.framework.UIRequest;
import com.lorrovia.grid.ui.framework.UIResponse;
import com.lorrovia.grid.ui.framework.WizardStepProvider;
import com.lorrovia.grid.ui.meta.widget.WizardPage;
import com.lorrovia.grid.ui.meta.widget.iface.Action;
import com.lorrovia.grid.ui.meta.widget.iface.WizardState;

import java.util.List;

/**
 * An interview step of an application: asks for its database, saves the answers into install.cfg
 * when finished, and is shown only when the application's configuration script asks for it.
 */
public class ExampleStep extends ApplicationInterviewFramework implements WizardStepProvider, Action, ShowStepProvider {

    public void fillPage(WizardPage page, WizardState state, UIRequest request, UIResponse response) throws Exception {
        loadAnswers(page);
        // Each question takes the page twice, a setting name, its default value, a label and a
        // help text, where null means no help text.
        addNameQuestion(page, state, page, "DB_HOST", getHostname(), "Database host", "The server of the database");
        addPortNumberQuestion(page, state, page, "DB_PORT", 50000, "Database port", null);
        addNumberQuestion(page, state, page, "DB_POOL", 10, "Connections in the pool", null);
        addPasswordQuestion(page, state, page, "DB_PASSWORD", "", "Database password", null);
        // The options come from supportedDatabaseTypeMap, and "IBM" is the preselected value.
        addOptionQuestion(page, state, page, "DB_TYPE", "IBM", "Database type", null, supportedDatabaseTypeMap());
        addCheckboxQuestion(page, state, page, "DB_SSL", false, "Connect with SSL", null);
    }

    public void execute(UIRequest request, UIResponse response) {
        saveAnswers(request);
    }

    /**
     * When this returns false, the controller's getNext in GridUiExample gives null and no page is
     * shown.
     */
    public boolean isShowable(List<String> stepIdHistory, UIRequest request, UIResponse response) {
        return interviewRequired(request);
    }
}
