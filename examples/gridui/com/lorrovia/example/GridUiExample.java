/*
 * Drives one interview step from the command line the way a grid UI host would. The session is
 * built from the configuration script's folder and file name, and ExampleStep is registered with
 * an InterviewWizardController. If the controller returns a step, a WizardPage is pre-processed,
 * filled by a new instance of that step and printed. The page's finish action then runs with the
 * NAME=value arguments as posted values, and install.cfg from the LASYSDIR directory is printed.
 */
package com.lorrovia.example;

import com.lorrovia.config.interview.InterviewWizardController;
import com.lorrovia.delivery.util.Util;
import com.lorrovia.grid.ui.framework.UIInputValidationException;
import com.lorrovia.grid.ui.framework.UIRequest;
import com.lorrovia.grid.ui.framework.UIResponse;
import com.lorrovia.grid.ui.framework.WizardController;
import com.lorrovia.grid.ui.framework.WizardStepProvider;
import com.lorrovia.grid.ui.meta.widget.WizardPage;
import com.lorrovia.grid.ui.meta.widget.iface.Param;
import com.lorrovia.grid.ui.meta.widget.iface.WizardState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the part of a grid UI host for one interview step: asks the wizard controller for the step,
 * shows its page, posts values to it and finishes it.
 * <p/>
 * Usage: GridUiExample configScript [NAME=value ...]
 */
public class GridUiExample {

    public static void main(String[] args) throws Exception {
        // args[0] is required. Making the path absolute gives getParent a folder even for a bare
        // file name.
        File script = new File(args[0]).getAbsoluteFile();
        Map<String, String> session = new HashMap<String, String>();
        session.put("working.dir", script.getParent());
        session.put("config.script", script.getName());
        UIResponse response = new UIResponse();

        ExampleStep step = new ExampleStep();
        InterviewWizardController controller = new InterviewWizardController();
        // The same ExampleStep object is passed in both provider positions.
        controller.addStep(ExampleStep.class, null, true, step, step);

        final List<String> history = new ArrayList<String>();
        Class<? extends WizardStepProvider> next =
                controller.getNext(history, WizardController.NextType.NEXT, new UIRequest(session), response);
        // A null result means the controller found no step to show.
        if (next == null) {
            System.out.println("No interview is needed.");
            return;
        }
        // The chosen step is recorded so that getBackStepIdHistory in the state below reports it.
        history.add(next.getName());

        final WizardPage page = new WizardPage();
        // The state answers parameter lookups from the page's own parameters, returning the given
        // default when a name is absent.
        WizardState state = new WizardState() {

            public String getParameter(String name, String defaultValue) {
                Param p = page.getParameters().get(name);
                return p == null ? defaultValue : p.getValue();
            }

            public List<String> getBackStepIdHistory() {
                return history;
            }
        };
        controller.preProcess(page, state, new UIRequest(session), response);
        // A fresh instance made through the public no-argument constructor fills the page, not the
        // registered step object.
        next.getDeclaredConstructor().newInstance().fillPage(page, state, new UIRequest(session), response);
        System.out.println(page);

        Map<String, String> posted = new LinkedHashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
            // A limit of 2 keeps any later '=' in the value, so "A=x=y" posts A as "x=y". An
            // argument with no '=' fails here with an index exception.
            String[] nameValue = args[i].split("=", 2);
            // LinkedHashMap keeps the command-line order, and a repeated name keeps its last
            // value.
            posted.put(nameValue[0], nameValue[1]);
        }
        try {
            page.getFinishAction().execute(new UIRequest(session, page, posted), response);
        } catch (UIInputValidationException e) {
            // A validation failure prints its title, field and message, and the run ends with exit
            // status 1, before anything is printed as saved.
            System.out.println(e.getTitle() + " " + e.getField() + ": " + e.getMessage());
            System.exit(1);
        }
        System.out.println("Saved:");
        for (String line : Files.readAllLines(new File(Util.getEnv("LASYSDIR"), "install.cfg").toPath())) {
            System.out.println(line);
        }
    }
}
