/*
 * Drives the interview wizard window: it builds the WizardTask form and the InterviewPanelTask
 * that holds the question panels, wires the form's buttons to inner action classes, and keeps
 * button labels and states in step with the current panel. Moving forward is two-phase: next or
 * finish records the intended step in nextState, shows a wait cursor, disables navigation and asks
 * the panel task to validate; the panel task then calls validationComplete, which advances or
 * finishes and restores buttons and cursor. Going back skips validation. A single Next button also
 * serves as Finish, relabelled whenever no further sub-panel exists.
 */
package com.lorrovia.delivery.interview.swingui;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.interview.InterviewContext;
import com.lorrovia.delivery.interview.InterviewNode;
import com.lorrovia.delivery.swingui.PanelValidationListener;
import com.lorrovia.delivery.swingui.WizardController;
import com.lorrovia.delivery.swingui.WizardPanelEvent;
import com.lorrovia.delivery.swingui.WizardPanelListener;
import com.lorrovia.delivery.swingui.WizardTask;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * <p>
 * Diese Klasse steuert das Verhalten der Controls auf dem Formular. Die
 * Implementierung sucht sich dabei die Elemente in dem Formular der <tt>WizardTask</tt> 
 * heraus und reagiert auf Ereignisse dieser Elemente.
 * </p>
 */
public class InterviewController extends WizardController implements PanelValidationListener {
    /**
     * Values for nextState, telling validationComplete whether a successful validation should
     * advance or finish.
     */
    public final static int NEXT = 0;
    public final static int FINISH = 1;
    /**
     * Legt fest, ob es sich um die letzte Seite des Dialogs handelt.
     */
    private boolean canFinish = false;

    /**
     * Window owning the form; used for its title, default button, window-closing events and
     * disposal.
     */
    private JFrame frame;

    /**
     * Source of panel titles, navigation queries and validation used throughout this controller.
     */
    private InterviewPanelTask interviewPanelTask;

    /**
     * Determines the next state.
     */
    private int nextState = NEXT;
    /**
     * Die aktuelle Task wird dort ermittelt und weitergereicht.
     */
    private WizardTask wizardTask;

    /**
     * Handles both the Cancel button and closing the window, so either route goes through the same
     * exit check; the constructor registers the window listener, which needs frame to be set
     * already.
     */
    class CancelAction extends WindowAdapter implements ActionListener {
        public CancelAction() {
            InterviewController.this.frame.addWindowListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            this.exit();
        }

        void exit() {
            // WizardController.exit decides from the current panel whether leaving is allowed;
            // only then are the controller and the frame disposed.
            boolean doExit = WizardController.exit(InterviewController.this.getPanel());
            if (doExit) {
                InterviewController.this.dispose();
                InterviewController.this.frame.dispose();
            }
        }

        // @see
        // java.awt.event.WindowAdapter.windowClosing(java.awt.event.WindowEvent)
        public void windowClosing(WindowEvent e) {
            this.exit();
        }
    }

    class HelpAction extends AbstractAction {
        private static final long serialVersionUID = -261861818828264797L;

        public void actionPerformed(ActionEvent e) {
            InterviewController.this.interviewPanelTask.displayHelp();
        }

    }

    /**
     * Reacts to status changes from the panel task by refreshing the Next/Finish label and the
     * enabled or visible state of the other buttons.
     */
    class InterviewPanelListener implements WizardPanelListener {
        public void actionStatusChanged(WizardPanelEvent e) {
            InterviewController.this.setFinishState();
            // Previous is enabled only when the event allows it and the panel task still has an
            // earlier sub-panel.
            boolean canPrevious = e.canPrevious() && InterviewController.this.interviewPanelTask.hasPreviousSubPanel();
            InterviewController.this.wizardTask.getTaskForm().getPreviousButton().setEnabled(canPrevious);
            // More/Less and ReadMe are shown only while the current panel has optional entries.
            InterviewController.this.wizardTask.getTaskForm().getMoreLessButton().setVisible(InterviewController.this.interviewPanelTask.hasOptional());
            InterviewController.this.wizardTask.getTaskForm().getReadMeButton().setVisible(InterviewController.this.interviewPanelTask.hasOptional());
            InterviewController.this.wizardTask.getTaskForm().getHelpButton().setEnabled(e.helpAvailable());
        }

        public void panelTitleChanged(WizardPanelEvent e) {
            InterviewController.this.frame.setTitle(e.getPanelTitle());
        }
    }

    class MoreLessAction extends AbstractAction {
        private static final long serialVersionUID = -1381736794011987719L;

        public void actionPerformed(ActionEvent e) {
            // Toggles the detail mode; the form then receives the inverse of the new state, so
            // switching to showing more passes false.
            InterviewController.this.interviewPanelTask.setShowMore(!InterviewController.this.interviewPanelTask.isShowingMore());
            InterviewController.this.wizardTask.getTaskForm().showMoreDetailText(!InterviewController.this.interviewPanelTask.isShowingMore());
        }
    }

    class NextAction extends AbstractAction {
        private static final long serialVersionUID = 7669253616117735991L;

        public void actionPerformed(ActionEvent e) {
            // The same button acts as Finish when setFinishState found no further sub-panel.
            if (InterviewController.this.canFinish) {
                InterviewController.this.finish();
            } else {
                InterviewController.this.next();
            }

        }
    }

    class PreviousAction extends AbstractAction {
        private static final long serialVersionUID = -1078389989497855195L;

        public void actionPerformed(ActionEvent e) {
            InterviewController.this.previous();

        }
    }

    /**
     * Konstruktor, erzeugt die Logik für das Formular
     * @param theFrame  parent Frame
     * @param nodes    node array
     * @param answers  answers to questions
     * @param context  interview context
     */
    public InterviewController(JFrame theFrame, InterviewNode[] nodes, Answers answers,
            InterviewContext context) {
        super();
        this.frame = theFrame;
        // initialize must run first because addListeners reaches into the wizard task and panel
        // task it creates.
        this.initialize(nodes, answers, context);
        this.addListeners();
    }

    /**
     * Anmeldung der Listener an den Komponenten.
     */
    private void addListeners() {
        this.interviewPanelTask.addWizardPanelListener(new InterviewPanelListener());
        this.wizardTask.getTaskForm().getPreviousButton().addActionListener(new PreviousAction());
        this.wizardTask.getTaskForm().getNextButton().addActionListener(new NextAction());
        this.wizardTask.getTaskForm().getCancelButton().addActionListener(new CancelAction());
        this.wizardTask.getTaskForm().getHelpButton().addActionListener(new HelpAction());
        this.wizardTask.getTaskForm().getMoreLessButton().addActionListener(new MoreLessAction());
    }

    private void disableNavigationButtons() {
        this.wizardTask.getTaskForm().getPreviousButton().setEnabled(false);
        this.wizardTask.getTaskForm().getNextButton().setEnabled(false);
    }

    private void enableNavigationButtons() {
        this.wizardTask.getTaskForm().getPreviousButton().setEnabled(true);
        this.wizardTask.getTaskForm().getNextButton().setEnabled(true);
    }

    public void finish() {
        this.waitCursor();
        this.nextState = FINISH;
        this.disableNavigationButtons();
        // Passing this registers the controller for the validationComplete callback, which
        // performs the actual finish and re-enables the buttons.
        this.interviewPanelTask.validateCurrentPanel(this);
    }

    /**
     * Gets the wizardTask.
     * 
     * @return a WizardTask instance
     */
    @Override
    public WizardTask getWizardTask() {
        return this.wizardTask;
    }

    /**
     * Initialisiert das Formular.
     */
    private void initialize(InterviewNode[] nodes, Answers answers,
            InterviewContext context) {
        this.wizardTask = new WizardTask(this.frame);
        this.frame.setTitle("Infor Interview");
        // Next is the root pane's default button, so Enter triggers Next or Finish.
        this.frame.getRootPane().setDefaultButton(this.wizardTask.getTaskForm().getNextButton());
        int preferredPanelWidth = this.wizardTask.getTaskForm().getPanel().getPreferredSize().width;
        // Labels may take up to 55% of the form panel's preferred width, truncated to int; e.g.
        // 600 pixels gives 330.
        int maxLabelWidth = (int) (this.wizardTask.getTaskForm().getPanel().getPreferredSize().width * 0.55);
        this.interviewPanelTask = new InterviewPanelTask(nodes, answers, context, maxLabelWidth, preferredPanelWidth);
        this.wizardTask.getTaskForm().getContentPanel().add(this.interviewPanelTask.getPanel());
        // The panel task is set up before the state queries below, which read its current panel.
        this.interviewPanelTask.setupPanel();
        this.setFinishState();
        this.wizardTask.getTaskForm().getPreviousButton().setEnabled(this.interviewPanelTask.hasPreviousSubPanel());
        this.wizardTask.getTaskForm().getHelpButton().setEnabled(this.interviewPanelTask.helpAvailable());
        this.wizardTask.getTaskForm().displayTitlePanel(this.interviewPanelTask.displayTitlePanel());
        // The separate Finish button stays disabled; finishing goes through the relabelled Next
        // button.
        this.wizardTask.getTaskForm().getFinishButton().setEnabled(false);
        this.wizardTask.getTaskForm().getMoreLessButton().setVisible(this.interviewPanelTask.hasOptional());
        this.wizardTask.getTaskForm().getReadMeButton().setVisible(this.interviewPanelTask.hasOptional());
        this.wizardTask.getTaskForm().getTitlePanel().showTitle(this.interviewPanelTask.getPanelTitle());
        this.wizardTask.getTaskForm().getTitlePanel().showSubTitle(this.interviewPanelTask.getPanelSubTitle());
    }

    public void next() {
        this.waitCursor();
        this.nextState = NEXT;
        this.disableNavigationButtons();
        // The validation result arrives in validationComplete; until then both navigation buttons
        // stay disabled.
        this.interviewPanelTask.validateCurrentPanel(this);
    }

    /**
     * Switches to the previous interview panel.
     */
    private void previous() {
        this.waitCursor();
        // Goes back without validating the current panel and without disabling buttons, so the
        // cursor is restored right away.
        this.interviewPanelTask.previousSubPanel();
        this.wizardTask.getTaskForm().getTitlePanel().showTitle(this.interviewPanelTask.getPanelTitle());
        this.wizardTask.getTaskForm().getTitlePanel().showSubTitle(this.interviewPanelTask.getPanelSubTitle());
        this.defaultCursor();
    }

    /**
     * By Default FINISH must only be active, if no other InterviewPanel
     * available.
     */
    private void setFinishState() {
        // True exactly when the panel task has no next sub-panel; e.g. on the last panel the
        // button reads Finish with mnemonic F.
        this.canFinish = !this.interviewPanelTask.hasNextSubPanel();
        if (this.canFinish) {
            this.wizardTask.getTaskForm().getNextButton().setText("Finish");
            this.wizardTask.getTaskForm().getNextButton().setMnemonic('F');
            this.canFinish = true;
        } else {
            this.wizardTask.getTaskForm().getNextButton().setText("Next");
            this.wizardTask.getTaskForm().getNextButton().setMnemonic('N');
            this.canFinish = false;
        }
    }

    // @see
    // com.lorrovia.delivery.swingui.PanelValidationListener#validationComplete(int)
    public void validationComplete(int state) {
        // state 1: the current panel was validated successfully
        if (state == 1) {
            // nextState tells which of next or finish started this validation round.
            if (this.nextState == FINISH) {
                // Exit status 0 is set and the window disposed only when the panel task's finish
                // succeeds; otherwise the window stays on the current panel.
                if (this.interviewPanelTask.finish()) {
                    this.setExitStatus(0);
                    this.frame.dispose();
                }
            } else {
                this.interviewPanelTask.nextSubPanel();
                this.wizardTask.getTaskForm().getTitlePanel().showTitle(this.interviewPanelTask.getPanelTitle());
                this.wizardTask.getTaskForm().getTitlePanel().showSubTitle(this.interviewPanelTask.getPanelSubTitle());
            }
        }
        JComponent c = this.interviewPanelTask.getDefaultFocusableComponent();
        // Without a default focusable component on the new panel, focus goes to the Next button,
        // requested later on the event queue so it runs after the current event handling.
        if (c == null) {
            Runnable r = new Runnable() {
                // @see java.lang.Runnable#run()
                public void run() {
                    InterviewController.this.wizardTask.getTaskForm().getNextButton().requestFocus();
                }
            };
            SwingUtilities.invokeLater(r);
        }
        // Runs after every validation result, so a failed validation leaves the user on the same
        // panel with both buttons usable again.
        this.enableNavigationButtons();
        this.defaultCursor();
    }
}
