/*
 * Keeps an ordered list of wizard steps and decides which step class comes next and how each
 * page's Next and Finish buttons are set. Steps and the optional post-finish step, default finish
 * action and completion navigation are registered before use. getNext finds the current position
 * by matching the last step id in the history against step class names, then returns the first
 * later step whose show condition accepts the request. preProcess uses the back history the same
 * way to configure a page. Both call postProcess, which writes missing finish settings into the
 * shared step list.
 */
package com.lorrovia.config.interview;

import com.lorrovia.grid.ui.framework.UIRequest;
import com.lorrovia.grid.ui.framework.UIResponse;
import com.lorrovia.grid.ui.framework.WizardController;
import com.lorrovia.grid.ui.framework.WizardStepProvider;
import com.lorrovia.grid.ui.meta.widget.WizardPage;
import com.lorrovia.grid.ui.meta.widget.iface.Action;
import com.lorrovia.grid.ui.meta.widget.iface.Navigation;
import com.lorrovia.grid.ui.meta.widget.iface.WizardState;

import java.util.ArrayList;
import java.util.List;

public class InterviewWizardController implements WizardController {

    /**
     * One registered step. finishEnabled stays null until postProcess sets it, and a step built
     * without a ShowStepProvider is always showable.
     */
    private static class Step {

        Class<? extends WizardStepProvider> step;
        Action nextAction;
        Boolean finishEnabled;
        Action finishAction;
        ShowStepProvider show;

        public Step(Class<? extends WizardStepProvider> step, Action nextAction, Boolean finishEnabled, Action finishAction) {
            this.step = step;
            this.nextAction = nextAction;
            this.finishEnabled = finishEnabled;
            this.finishAction = finishAction;
            this.show = new ShowStepProvider() {
                
                @Override
                public boolean isShowable(List<String> stepIdHistory, UIRequest request, UIResponse response) {
                    return true;
                }
            };
        }

        public Step(Class<? extends WizardStepProvider> step, Action nextAction, Boolean finishEnabled, Action finishAction, ShowStepProvider show) {
            this.step = step;
            this.nextAction = nextAction;
            this.finishEnabled = finishEnabled;
            this.finishAction = finishAction;
            this.show = show;
        }

        public boolean isShowable(List<String> stepIdHistory, UIRequest request, UIResponse response) {
            return show.isShowable(stepIdHistory, request, response);
        }
        
    }

    /**
     * The list order is the wizard order, and indexes into it are the cursor values used by
     * getNext and preProcess.
     */
    private List<Step> steps = new ArrayList<Step>();
    /**
     * Returned by getNext on FINISH or when no later step is showable, so it may be null.
     */
    private Class<? extends WizardStepProvider> postFinishStep;
    private Action defaultFinishAction;
    private Navigation wizardCompletedNavigation;

    public void addStep(Class<? extends WizardStepProvider> step) {
        steps.add(new Step(step, null, null, null));
    }

    public void addStep(Class<? extends WizardStepProvider> step, Action nextAction, boolean finishEnabled, Action finishAction) {
        steps.add(new Step(step, nextAction, finishEnabled, finishAction));
    }

    public void addStep(Class<? extends WizardStepProvider> step, Action nextAction, boolean finishEnabled, Action finishAction, ShowStepProvider show) {
        steps.add(new Step(step, nextAction, finishEnabled, finishAction, show));
    }

    public void setPostFinishStep(Class<? extends WizardStepProvider> step) {
        this.postFinishStep = step;
    }

    public void setDefaultFinishAction(Action action) {
        this.defaultFinishAction = action;
    }

    public void setWizardCompletedNavigation(Navigation nav) {
        wizardCompletedNavigation = nav;
    }

    /**
     * A step with no declared finishEnabled gets true only if it is last; with three steps only
     * index 2 does. The values are stored in the Step objects, so later calls do not recompute
     * them.
     */
    private void postProcess(int cursor) {

        for (int i = cursor; i < steps.size(); i++) {
            Step step = steps.get(i);
            // set finishEnabled to true if the last page and no finish enabled was declared.
            if (step.finishEnabled == null) step.finishEnabled = i == steps.size() - 1;

            // if finish was made enabled and no finishing action was declared, default finish action will
            // be set if declared.
            if (step.finishEnabled && step.finishAction == null) step.finishAction = defaultFinishAction;
        }
    }

    /**
     * With steps A, B, C and history [A, B] this gives 1. An empty history, or a name matching no
     * step, gives 0.
     */
    private int getCursor(List<String> stepIdHistory) {
        if (stepIdHistory.size() > 0) {
            String lastStep = stepIdHistory.get(stepIdHistory.size()-1);
            int next = 0;
            for (Step step : steps) {
                  String name = step.step.getName();
                if (name.equals(lastStep)) return next;
                next++;
            }
        }
        return 0;
    }

    public Class<? extends WizardStepProvider> getNext(List<String> stepIdHistory, NextType nextType, UIRequest request, UIResponse response) {

        if (nextType == NextType.FINISH) {
            postProcess(0);
        } else {
            int cursor = getCursor(stepIdHistory);
            // With no history the search starts at index 0; otherwise it starts after the current
            // step, so an unmatched last id resumes at index 1.
            int next = stepIdHistory.size() == 0
                    ? cursor
                    : cursor + 1;

            postProcess(next);
            
            for (int i = next; i < steps.size(); i++) {
                Step step = steps.get(i);
                // Rejected steps are skipped, so the result may jump several indexes.
                if (step.isShowable(stepIdHistory, request, response)) {
                    return step.step;
                }
            }
        }

        return postFinishStep;
        
    }

    public void preProcess(WizardPage page, WizardState state, UIRequest request, UIResponse response) {

        postProcess(0);
        page.setWizardDoneNavigation(wizardCompletedNavigation);
        
        List<String> backHistory = state.getBackStepIdHistory();
        int idx = getCursor(backHistory);
        // A back history ending at the post-finish step pushes idx past the list, so the page is
        // marked finished.
        if (postFinishStep != null && backHistory.size() > 0
                && postFinishStep.getName().equals(backHistory.get(backHistory.size() - 1))) {
            idx = steps.size();
        }
        if (idx >= steps.size()) {
            page.setFinishedPage(true);
            page.setLastPage(true);
        } else {
            Step step = steps.get(idx);
            page.setFinishEnabled(step.finishEnabled);
            if (step.finishEnabled && step.finishAction != null) {
                page.setFinishAction(step.finishAction);
            }
            // Depends only on whether a post-finish step exists, not on the position.
            page.setLastPage(postFinishStep == null);
            // Set by index alone without consulting show conditions; with three steps, idx 2
            // disables Next.
            page.setNextEnabled(idx < steps.size()-1);
            if (page.isNextEnabled()) {
                page.setNextAction(step.nextAction);
            }
        }
    }
}
