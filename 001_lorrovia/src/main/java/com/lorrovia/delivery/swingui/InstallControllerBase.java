/*
 * Drives a Swing installer wizard: run() builds the form from the subclass's panel list and wires
 * the navigation buttons, and the user moves through panels until the panel manager reports
 * canInstall, when Next starts the installation on a background thread. A three-value progress
 * state (not started, in progress, complete) gates the button actions, so the same buttons behave
 * differently before, during and after installation. Moving forward is asynchronous: next()
 * disables navigation and asks the current panel to validate, and the panel calls back
 * validationComplete, which swaps panels and restores the buttons. During installation a
 * ProgressConsumer takes over the form's buttons, shows progress reported by the subclass's
 * runInstall, and coordinates cancellation with the worker thread through two boolean flags.
 */
package com.lorrovia.delivery.swingui;

import com.lorrovia.delivery.interview.swingui.InterviewPanelTask;
import com.lorrovia.delivery.logging.Message;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public abstract class InstallControllerBase extends WizardController
        implements PanelValidationListener {

    /**
     * Only stores the frame; the form and panel manager are built later by run(), so run() must be
     * called before any action or the public queries that read wizardPanelTaskList.
     */
    public InstallControllerBase(JFrame frame) {
        this.frame = frame;
    }

    /**
     * True until the panel manager reports that installation can begin; swapPanels combines this
     * with isSetupMode to decide whether Next becomes an exit command.
     */
    public boolean hasNextPanel() {
        return !wizardPanelTaskList.canInstall();
    }

    /**
     * Returns false here, so swapPanels sets the "exit" action command only in a subclass that
     * overrides this to true.
     */
    public boolean isSetupMode() {
        return false;
    }

    @Override
    public abstract void dispose();

    public abstract URL getEULAHtmlURL();

    public abstract String getEULAPanelSubTitle();

    public abstract String getEULAPanelTitle();

    public abstract List<String> getInstallLog();

    public abstract ImageIcon getIntroImageIcon();

    public abstract URL getIntroHtmlURL();

    public abstract String getSummaryHtmlText();

    public abstract String getSummaryPanelSubTitle();

    public abstract String getSummaryPanelTitle();

    public abstract String getProgressPanelTitle();

    public abstract ImageIcon getTitlePanelIcon();

    public abstract List<? extends WizardPanelTaskBase> getWizardPanelList();

    public abstract List<String> getReadMeText();

    public abstract List<? extends Image> getFrameIcons();

    public abstract String getInstallerFrameTitle();

    /**
     * When true, both cancel paths confirm through WizardController.exitWithPromptForSave with
     * this controller instead of a plain exit confirmation.
     */
    public abstract boolean promptForSaveConfig();

    /**
     * Called by install() on a new thread, not on the Swing event thread; a false result from the
     * consumer's updateProgress tells it the user confirmed cancellation.
     */
    public abstract void runInstall(IInstallProgressConsumer installProgressConsumer);

    /**
     * Saves the current configuration to the given file.
     * @param file the file chosen by the user
     */
    public abstract void saveConfig(File file) throws RuntimeException;

    /**
     * The progress state only moves forward: install() moves it to in progress and
     * installationComplete moves it to complete; nothing sets it back.
     */
    private static final int INSTALLATION_NOT_STARTED = 0;

    private static final int INSTALLATION_IN_PROGRESS = 1;

    private static final int INSTALLATION_COMPLETE = 2;

    private JFrame frame;

    private int installationProgress = INSTALLATION_NOT_STARTED;

    private WizardPanelListener wizardPanelListener;

    /**
     * Null until initialize() runs; every action and validation callback dereferences it.
     */
    private WizardPanelTaskManager wizardPanelTaskList = null;

    /**
     * Applied to the Next button on each panel swap; its first character becomes the mnemonic, and
     * a null or empty name leaves the button's text unchanged.
     */
    public String getNextButtonName() {
        return "Next";
    }

    /**
     * Serves both the Cancel button and the frame's close box; its constructor registers it as a
     * window listener, and it acts only before installation starts, leaving later cancels to the
     * progress consumer's handler.
     */
    private class CancelAction extends WindowAdapter implements ActionListener {

        public CancelAction() {
            frame.addWindowListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            exit();
        }

        @Override
        public void windowClosing(WindowEvent e) { exit(); }

        /**
         * Subclass resources are disposed before the frame; if the user declines the confirmation
         * nothing is closed.
         */
        void exit() {
            if (installationProgress == INSTALLATION_NOT_STARTED) {
                boolean doExit;
                if( promptForSaveConfig() ) {
                    doExit = WizardController.exitWithPromptForSave(getPanel(), InstallControllerBase.this);
                } else {
                    doExit = WizardController.exit(getPanel());
                }
                if (doExit) {
                    dispose();
                    frame.dispose();
                }
            }
        }
    }

    /**
     * Acts only before installation; once installation starts the help button is relabelled
     * "Log..." and another listener shows the log, while this one stays attached but does nothing.
     */
    private class HelpAction extends AbstractAction {

        private static final long serialVersionUID = 6928195903755130362L;

        @Override
        public void actionPerformed( @SuppressWarnings("unused") ActionEvent e ) {
            if (installationProgress == INSTALLATION_NOT_STARTED) {
                wizardPanelTaskList.getCurrentPanelTask().displayHelp();
            }
        }
    }

    /**
     * Only interview panels support the more/less toggle; for any other panel task the click is
     * ignored.
     */
    private class MoreLessAction extends AbstractAction{

        private static final long serialVersionUID = -7349020144028361467L;

        @Override
        public void actionPerformed( @SuppressWarnings("unused") ActionEvent e ) {
            if (installationProgress == INSTALLATION_NOT_STARTED) {
                WizardPanelTaskBase task = wizardPanelTaskList.getCurrentPanelTask();

                if ( !( task instanceof InterviewPanelTask ) ) {
                    return;
                }

                InterviewPanelTask interviewPanelTask = (InterviewPanelTask) task;

                interviewPanelTask.setShowMore( !interviewPanelTask.isShowingMore() );

                // The form receives the inverse of the new state; for example, after switching to
                // showing more it is passed false.
                wizardTask.getTaskForm().showMoreDetailText( !interviewPanelTask.isShowingMore() );
            }
        }
    }

    /**
     * Routes Next three ways: the "exit" action command set by swapPanels closes the wizard, a
     * manager ready to install starts installation, and otherwise the current panel is validated.
     */
    private class NextAction extends AbstractAction {

        private static final long serialVersionUID = -103004140857922437L;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (installationProgress == INSTALLATION_NOT_STARTED) {
                if( "exit".equals( e.getActionCommand() ) ) {
                    exit();
                } else if (wizardPanelTaskList.canInstall()) {
                    install();
                } else {
                    next();
                }
            }
        }

        /**
         * Closes with a plain confirmation and no save prompt, unlike CancelAction's exit.
         */
        void exit() {
            if (WizardController.exit(getPanel())) {
                dispose();
                frame.dispose();
            }
        }
    }

    /**
     * Not gated by the progress state; during installation it relies on the Previous button, which
     * the progress consumer disables.
     */
    private class PreviousAction extends AbstractAction {

        private static final long serialVersionUID = 9146573699335312909L;

        @Override
        public void actionPerformed(ActionEvent e) {
            previous();
        }
    }

    /**
     * Created by install() on the event thread and passed to runInstall, which runs on the worker
     * thread; it reshapes the form's buttons for the progress view and turns the reported lines
     * into title, status and detail text.
     */
    private class ProgressConsumer implements IInstallProgressConsumer {

        /**
         * Mirrors CancelAction, sending both the Cancel button and the frame's close box to
         * cancel(), which also handles the completed state.
         */
        class InstallProgressCancelAction extends WindowAdapter implements ActionListener {

            public InstallProgressCancelAction() {
                frame.addWindowListener(this);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                cancel();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        }

        /**
         * Set once the user confirms cancellation; updateProgress returns false once for it and
         * then clears it.
         */
        private boolean cancelInstallation = false;
        /**
         * True while the cancel confirmation dialog is open, so updateProgress on the worker
         * thread waits for the user's answer.
         */
        private boolean cancellationWindowDisplayed = false;
        private InstallProgressPanelTask installProgressPanelTask;
        
        /**
         * initialize() must run before addListeners(), because addListeners overrides the Read Me
         * button's visibility that initialize sets.
         */
        public ProgressConsumer(InstallProgressPanelTask panelTask) {
            this.installProgressPanelTask = panelTask;
            initialize();
            addListeners();
        }

        /**
         * The earlier HelpAction, MoreLessAction and CancelAction stay attached to these buttons,
         * but they check the progress state and do nothing once installation is in progress.
         */
        public void addListeners() {
            wizardTask.getTaskForm().getHelpButton().setText("Log...");
            wizardTask.getTaskForm().getHelpButton().setMnemonic('g');
            wizardTask.getTaskForm().getHelpButton().addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
                    TextDisplayTask.showFrame("Installation Log", frame, getInstallLog(), true,
                            "Installation Log");
                }
            });
            wizardTask.getTaskForm().getMoreLessButton().addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
                    // The toggle is queued on the event thread and wrapped in wait and default
                    // cursors.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            waitCursor();
                            installProgressPanelTask.setShowDetail( !installProgressPanelTask.isShowingDetail());
                            wizardTask.getTaskForm().showMoreDetailText(!installProgressPanelTask.isShowingDetail());
                            defaultCursor();
                        }
                    };
                    SwingUtilities.invokeLater(r);
                }
            });
            // The read-me text is fetched once here; an empty list hides and disables the button,
            // and the listener always shows this same list.
            final List<String> readme = getReadMeText();
            wizardTask.getTaskForm().getReadMeButton().setVisible( !readme.isEmpty() );
            wizardTask.getTaskForm().getReadMeButton().setEnabled( !readme.isEmpty() );
            wizardTask.getTaskForm().getReadMeButton().addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
                    TextDisplayTask.showFrame("Read Me", frame, readme, true, "ReadMe");
                }
            });
            wizardTask.getTaskForm().getCancelButton().addActionListener(new InstallProgressCancelAction());
        }

        /**
         * Before installation starts this does nothing; in progress it asks for confirmation, and
         * once complete it closes the wizard.
         */
        public void cancel() {
            if (installationProgress == INSTALLATION_IN_PROGRESS ) {
                // A second cancel while the first is still pending offers an immediate exit, which
                // sets exit status 1 and ends the JVM without waiting for the worker.
                if (cancelInstallation) { // if installation is already cancelling
                    if (WizardController.exit(getPanel(),
                            "The installation is cancelling. Do you want to exit immediately?")) {
                        WizardController.setExitStatus(1);
                        System.exit(1);
                    }
                    return;
                }
                // Set before the dialog opens so that a concurrent updateProgress call blocks
                // until the user answers.
                cancellationWindowDisplayed = true;
                if (WizardController.exit(getPanel(), "Are you sure you want to cancel the installation?")) {
                    boolean doExit;
                    if( promptForSaveConfig() ) {
                        doExit = WizardController.exitWithPromptForSave(getPanel(), InstallControllerBase.this);
                    } else {
                        doExit = true;
                    }
                    if( doExit ) {
                        cancelInstallation = true;
                        // Because cancelInstallation is already true, showTitle displays the
                        // "Cancelling Installation, Please Wait..." text instead of this empty
                        // line.
                        showTitle("", false);
                    }
                }
                // Cleared whatever the answer, which releases a waiting updateProgress; if cancel
                // was confirmed it leaves its wait through cancelInstallation anyway.
                cancellationWindowDisplayed = false;     
            } else if (installationProgress == INSTALLATION_COMPLETE) {
                dispose();
                frame.dispose();
            }
        }

        /**
         * Disables every navigation button, then re-enables More/Less and Read Me; Help stays
         * disabled until installationComplete, and Previous and Next stay disabled for the whole
         * installation.
         */
        public void initialize() {
            wizardTask.getTaskForm().getHelpButton().setEnabled(false);
            wizardTask.getTaskForm().getMoreLessButton().setEnabled(false);
            wizardTask.getTaskForm().getReadMeButton().setEnabled(false);
            wizardTask.getTaskForm().getPreviousButton().setEnabled(false);
            wizardTask.getTaskForm().getNextButton().setEnabled(false);
            wizardTask.getTaskForm().getMoreLessButton().setVisible(true);
            wizardTask.getTaskForm().getMoreLessButton().setEnabled(true);
            wizardTask.getTaskForm().getReadMeButton().setVisible(true);
            wizardTask.getTaskForm().getReadMeButton().setEnabled(true);
            wizardTask.getTaskForm().getTitlePanel().showTitle(getProgressPanelTitle());
            wizardTask.getTaskForm().getTitlePanel().showSubTitle("");
        }

        /**
         * After this the Cancel button is disabled, but closing the window still reaches cancel(),
         * which now disposes the wizard.
         */
        @Override
        public void installationComplete() {
            installationProgress = INSTALLATION_COMPLETE;
            wizardTask.getTaskForm().getHelpButton().setEnabled(true);
            wizardTask.getTaskForm().getCancelButton().setEnabled(false);
            wizardTask.getTaskForm().getNextButton().setEnabled(true);
            wizardTask.getTaskForm().getNextButton().setText("Finish");
            wizardTask.getTaskForm().getNextButton().setMnemonic('F');
            // Next becomes Finish through a new listener; the original NextAction remains attached
            // but ignores clicks because the state is no longer not started.
            wizardTask.getTaskForm().getNextButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
                    // An error status set earlier by showTitle with error text is kept; otherwise
                    // the finish status is recorded.
                    if (WizardController.getExitStatus() != WizardController.EXIT_ERROR) {
                        WizardController.setExitStatus(WizardController.EXIT_FINISH);
                    }
                    dispose();
                    frame.dispose();
                }
            });
        }

        @Override
        public void showDetail(String line) {
            installProgressPanelTask.getTaskForm().getDetailField().setText(line);
            installProgressPanelTask.appendDetail(line);
        }

        @Override
        public void showError(String line) {
            showDetail(line);
        }

        /**
         * The exception is raised on the calling thread, normally the one running runInstall,
         * after the line has been shown.
         */
        @Override
        public void showErrorAndStop(String line) {
            showDetail(line);
            throw new RuntimeException( "showErrorAndStop called" );
        }

        /**
         * Any result other than 1, the index of "Cancel" in the options, continues with true;
         * choosing Cancel asks to exit, returns false if the user confirms, and shows the pause
         * again if they decline.
         */
        @Override
        public boolean showPause(String pauseMessage) {
            do {
                String[] options = { "Continue", "Cancel" };
                int result = TextDisplayTask.showDialog("Confirm", getPanel(), pauseMessage, options, false,
                        "Confirm");
                if (result != 1) {
                    return true;
                }
            } while (!WizardController.exit(getPanel()));
            return false;
        }

        /**
         * Clearing the detail field through showDetail("") also appends an empty line to the
         * detail history.
         */
        @Override
        public void showStatus(String line) {
            installProgressPanelTask.getTaskForm().getSubTitleField().setText(line);
            installProgressPanelTask.appendDetail(line);
            showDetail("");
        }

        /**
         * Error text turns the title ruby and sets the error exit status, which the Finish
         * listener later keeps; while cancelling, the given line is neither shown nor appended.
         */
        @Override
        public void showTitle(String line, boolean isErrorText) {
            if (isErrorText) {
                installProgressPanelTask.getTaskForm().getTitleField().setForeground(UX.COLOUR_RUBY);
                WizardController.setExitStatus(WizardController.EXIT_ERROR);
            } else {
                installProgressPanelTask.getTaskForm().getTitleField().setForeground(UX.FOREGROUND_COLOUR);
            }
            if( cancelInstallation ) {
                installProgressPanelTask.getTaskForm().getTitleField().setText("Cancelling Installation, Please Wait...");
            } else {
                installProgressPanelTask.getTaskForm().getTitleField().setText(line);
                installProgressPanelTask.appendDetail(line);
            }
            showStatus("");
        }

        /**
         * Returns false exactly once after a confirmed cancellation; for example, after the user
         * confirms, updateProgress(50) returns false and a following updateProgress(60) returns
         * true unless the user cancels again.
         */
        @Override
        public boolean updateProgress(int value) {
            installProgressPanelTask.getTaskForm().getProgressBar().setValue(value);
            if( cancellationWindowDisplayed ) {
                // Wait while the user decides whether to cancel.
                while( true ) {
                    try {
                        if( cancelInstallation || !cancellationWindowDisplayed ) {
                            break;
                        }
                        Thread.sleep( 100 );
                    } catch( InterruptedException e ) {
                        // An interrupt is logged and the wait continues; it does not end the loop.
                        Task.console.error( new Message( e.getLocalizedMessage() ), e );
                    }
                }
            }
            if( cancelInstallation ) {
                cancelInstallation = false; // reset
                return false;
            }
            return true;
        }

        /**
         * Going through updateProgress means a reset also waits while a cancel dialog is open.
         */
        @Override
        public void resetProgress(String message) {
            updateProgress(0);
            showStatus(message);
        }
    }

    /**
     * Shares its name with the package interface it implements, so the interface is written fully
     * qualified.
     */
    private class WizardPanelListener implements
            com.lorrovia.delivery.swingui.WizardPanelListener {

        @Override
        public void actionStatusChanged(WizardPanelEvent e) {
            // Any change in a panel's action status refreshes Next, the error or subtitle text,
            // and the More/Less and Help buttons.
            panelChanged(e.getWizardPanelTask());
        }

        @Override
        public void panelTitleChanged(WizardPanelEvent e) {
            wizardTask.getTaskForm().getTitlePanel().showTitle(e.getPanelTitle());
            wizardTask.getTaskForm().getTitlePanel().showSubTitle(e.getPanelSubTitle());
        }
    }

    private WizardTask wizardTask;

    /**
     * Add onto the form the listeners that are used for validation.
     */
    private void addFormListeners() {
        // One listener instance is kept so that swapPanels can move it from the old panel task to
        // the new one.
        wizardPanelListener = new WizardPanelListener();
        WizardPanelTaskBase wizardPanelTask = wizardPanelTaskList.getCurrentPanelTask();
        wizardPanelTask.addWizardPanelListener(wizardPanelListener);
        wizardTask.getTaskForm().getPreviousButton().addActionListener(new PreviousAction());
        wizardTask.getTaskForm().getNextButton().addActionListener(new NextAction());
        // Constructing CancelAction also registers it as a window listener on the frame.
        wizardTask.getTaskForm().getCancelButton().addActionListener(new CancelAction());
        wizardTask.getTaskForm().getMoreLessButton().addActionListener(new MoreLessAction());
        wizardTask.getTaskForm().getHelpButton().addActionListener(new HelpAction());
    }

    /**
     * Disable the 'next' and 'previous' buttons.
     */
    private void disableNavigationButtons() {
        wizardTask.getTaskForm().getPreviousButton().setEnabled(false);
        wizardTask.getTaskForm().getNextButton().setEnabled(false);
    }

    /**
     * Null until run() has called initialize().
     */
    @Override
    public WizardTask getWizardTask() {
        return wizardTask;
    }

    /**
     * Initialize components of the wizard panel.
     * <p>
     * Called from {@link #run()}.
     */
    private void initialize() {
        // Passing this controller to the WizardTask gives the form access to the controller.
        wizardTask = new WizardTask(frame, this);
        wizardPanelTaskList = new WizardPanelTaskManager();
        wizardPanelTaskList.addAll(getWizardPanelList());
        WizardPanelTaskBase wizardPanelTask = wizardPanelTaskList.getFirstPanelTask();
        wizardTask.getTaskForm().getContentPanel().add(wizardPanelTask.getPanel());
        wizardPanelTask.setupPanel();
        // Previous is enabled only when the panel allows it and an earlier panel exists; Next is
        // enabled when the panel can go on or finish.
        boolean canPrevious = wizardPanelTask.canPrevious()
                && wizardPanelTaskList.hasPreviousPanelTask();
        boolean canNext = wizardPanelTaskList.getCurrentPanelTask().canNext()
                || wizardPanelTaskList.getCurrentPanelTask().canFinish();
        wizardTask.getTaskForm().getPreviousButton().setEnabled(canPrevious);
        wizardTask.getTaskForm().getNextButton().setEnabled(canNext);
        wizardTask.getTaskForm().getHelpButton().setEnabled(wizardPanelTask.helpAvailable());
        wizardTask.getTaskForm().displayTitlePanel(wizardPanelTask.displayTitlePanel());
        wizardTask.getTaskForm().getFinishButton().setEnabled(false);
        frame.setTitle(getInstallerFrameTitle());
        frame.setIconImages(getFrameIcons());
        // Pressing Enter anywhere in the frame triggers the Next button.
        frame.getRootPane().setDefaultButton(wizardTask.getTaskForm().getNextButton());
        // More/Less and Read Me are shown only for panels that have optional content.
        wizardTask.getTaskForm().getMoreLessButton().setVisible(wizardPanelTaskList.getCurrentPanelTask().hasOptional());
        wizardTask.getTaskForm().getReadMeButton().setVisible(wizardPanelTaskList.getCurrentPanelTask().hasOptional());

        setTitlePanelText();
    }

    /**
     * Start the installation on a background thread.
     * Only valid while the installation has not yet started.
     */
    private void install() {
        // Guards against a second start, for example from a repeated Next click.
        if (installationProgress != INSTALLATION_NOT_STARTED) {
            throw new RuntimeException("Internal Error: invalid state: INSTALLATION_NOT_STARTED");
        }
        installationProgress = INSTALLATION_IN_PROGRESS;
        // Falls back to the progress title when the subclass gives a null or empty frame title.
        String frameTitle = getInstallerFrameTitle();
        if( frameTitle != null && frameTitle.length() > 0) {
            frame.setTitle(getInstallerFrameTitle());
        } else {
            frame.setTitle(getProgressPanelTitle());
        }
        InstallProgressPanelTask installProgressPanelTask = new InstallProgressPanelTask();
        // The swap runs before the consumer is created, so the consumer's button settings override
        // the ones swapPanels leaves.
        swapPanels(wizardPanelTaskList.getCurrentPanelTask(), installProgressPanelTask);
        final ProgressConsumer installProgressConsumer = new ProgressConsumer(installProgressPanelTask);
        // Running the installation off the event thread keeps the UI repainting and lets the user
        // answer cancel dialogs; install() returns as soon as the thread starts.
        Thread t = new Thread() {
            @Override
            public void run() {
                runInstall(installProgressConsumer);
            }
        };
        t.start();
        defaultCursor();
    }

    /**
     * Disable navigation and validate the current panel.
     */
    private void next() {
        // The result arrives through validationComplete, which re-enables navigation and restores
        // the cursor; until then both navigation buttons stay disabled.
        waitCursor();
        disableNavigationButtons();
        wizardPanelTaskList.getCurrentPanelTask().validateCurrentPanel(this);
    }

    /**
     * Next, the error text and Help come from the given task, while the subtitle and More/Less
     * visibility come from the manager's current task; Next here considers only canNext, not
     * canFinish.
     */
    private void panelChanged(WizardPanelTaskBase panelTask) {
        wizardTask.getTaskForm().getNextButton().setEnabled(panelTask.canNext());
        String error = panelTask.getPanelError();
        // A non-null panel error replaces the subtitle in the title panel.
        if (error != null) {
            wizardTask.getTaskForm().getTitlePanel().showError(error);
        } else {
            wizardTask.getTaskForm().getTitlePanel().showSubTitle(
                    wizardPanelTaskList.getCurrentPanelTask().getPanelSubTitle());
        }
        wizardTask.getTaskForm().getMoreLessButton().setVisible(wizardPanelTaskList.getCurrentPanelTask().hasOptional());
        wizardTask.getTaskForm().getHelpButton().setEnabled(panelTask.helpAvailable());
        wizardTask.getTaskForm().displayTitlePanel(panelTask.displayTitlePanel());
    }

    /**
     * Decrement the active panel and swap to the previous panel.
     */
    private void previous() {
        waitCursor();

        // Steps back inside the current panel task when it has an earlier sub-panel, otherwise
        // swaps to the previous panel task.
        if (wizardPanelTaskList.hasPreviousSubPanelTask()) {
            wizardPanelTaskList.getCurrentPanelTask().previousSubPanel();
        } else {
            swapPanels(wizardPanelTaskList.getCurrentPanelTask(), wizardPanelTaskList.getPreviousPanelTask());
        }
        // Focus moves to Next when no earlier panel remains.
        if (!wizardPanelTaskList.hasPreviousPanelTask()) {
            wizardTask.getTaskForm().getNextButton().requestFocus();
        }
        resetNavigationButtons();
        setTitlePanelText();
        defaultCursor();
    }

    /**
     * Uses the same rule as initialize(): Previous needs both the panel's consent and an earlier
     * panel, and Next needs canNext or canFinish.
     */
    private void resetNavigationButtons() {
        boolean canPrevious = wizardPanelTaskList.getCurrentPanelTask().canPrevious()
                && wizardPanelTaskList.hasPreviousPanelTask();
        boolean canNext = wizardPanelTaskList.getCurrentPanelTask().canNext()
                || wizardPanelTaskList.getCurrentPanelTask().canFinish();
        wizardTask.getTaskForm().getPreviousButton().setEnabled(canPrevious);
        wizardTask.getTaskForm().getNextButton().setEnabled(canNext);
    }

    /**
     * initialize() must come first, since addFormListeners reads the form and the current panel
     * task that it creates.
     */
    public void run() {
        initialize();
        addFormListeners();
    }

    private void setTitlePanelText() {
        wizardTask.getTaskForm().getTitlePanel().showTitle(
                        wizardPanelTaskList.getCurrentPanelTask().getPanelTitle());
        wizardTask.getTaskForm().getTitlePanel().showSubTitle(
                wizardPanelTaskList.getCurrentPanelTask().getPanelSubTitle());
    }

    /**
     * Swap the panels between the current task and the new task.
     *
     * @param oldPanelTask Current panel task.
     * @param newPanelTask New panel task.
     */
    private void swapPanels(WizardPanelTaskBase oldPanelTask, final WizardPanelTaskBase newPanelTask) {

        // Remove the listeners from the old panel.
        oldPanelTask.removeActionListener(wizardPanelListener);

        // Add the listeners to the new panel.
        newPanelTask.addWizardPanelListener(wizardPanelListener);
        // Next is enabled here but disabled again below; callers that return to navigation restore
        // it with resetNavigationButtons, while install() leaves it to the progress consumer.
        panelChanged(newPanelTask);

        // Add the new panel to the current form.
        wizardTask.getTaskForm().getContentPanel().removeAll();
        // removeAll keeps a single panel in the content area, and validate and repaint are needed
        // after its children change.
        wizardTask.getTaskForm().getContentPanel().add(newPanelTask.getPanel());
        wizardTask.getTaskForm().getContentPanel().validate();
        wizardTask.getTaskForm().getContentPanel().repaint();

        // Reset buttons.
        disableNavigationButtons();

        String nextButton = getNextButtonName();
        if( nextButton != null && !nextButton.equals("") ) {
            // The first character becomes the mnemonic; for "Next" that is 'N'.
            wizardTask.getTaskForm().getNextButton().setMnemonic(nextButton.charAt(0) );
            wizardTask.getTaskForm().getNextButton().setText(nextButton);
            // On the last panel in setup mode, NextAction will exit instead of installing; this
            // command is not cleared afterwards.
            if( !hasNextPanel() && isSetupMode() ) {
                wizardTask.getTaskForm().getNextButton().setActionCommand("exit");
            }
        }

        // Activate the panels default component (if any).
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Runs later on the event thread so the focus request follows the layout change;
                // the panel's default component is preferred, and Next gets focus otherwise.
                JComponent c = newPanelTask.getDefaultFocusableComponent();
                if (c != null) {
                    c.requestFocus();
                }
                else {
                    wizardTask.getTaskForm().getNextButton().requestFocus();
                }
            }
        };
        SwingUtilities.invokeLater(r);

    }

    @Override
    public void validationComplete(int state) {
        // State 1 means the panel passed validation.
        if (state == 1) {
            // State 1 means the panel passed validation; any other state leaves the current panel
            // in place but still restores the buttons, title and cursor below.
            if (wizardPanelTaskList.hasNextSubPanelTask()) {
                // Advances within the current panel task, and also swaps to the next panel task if
                // nextSubPanel returns true.
                boolean isNextValid = wizardPanelTaskList.getCurrentPanelTask().nextSubPanel();
                if (isNextValid) {
                    swapPanels(wizardPanelTaskList.getCurrentPanelTask(), wizardPanelTaskList.getNextPanelTask());
                }
            } else {
                // Increment active panel and swap to the next panel.
                swapPanels(wizardPanelTaskList.getCurrentPanelTask(), wizardPanelTaskList.getNextPanelTask());
            }
        }
        // When there is no default component, focus goes to Next; this also covers the cases with
        // no swap, where swapPanels did not set focus.
        JComponent c = wizardPanelTaskList.getCurrentPanelTask().getDefaultFocusableComponent();
        if( c == null ) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    wizardTask.getTaskForm().getNextButton().requestFocus();
                }
            };
            SwingUtilities.invokeLater(r);
        }
        resetNavigationButtons();
        setTitlePanelText();
        defaultCursor();
    }
}
