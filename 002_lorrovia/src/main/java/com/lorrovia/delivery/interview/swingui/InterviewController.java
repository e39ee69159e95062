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
 * This class orchestrates the interaction between the interview questions
 * and the required user interface elements.  It wires the wizard buttons
 * to the interview panel and keeps their state in step with it.
 * 
 * The panel content of the interview is handled by <code>InterviewPanelTask</code>.
 * The integration of that panel with the wizard display is accomplished in this class.
 * 
 * @see InterviewPanelTask
 * @see com.lorrovia.delivery.swingui.WizardPanelEvent
 * @see com.lorrovia.delivery.swingui.WizardController
 */
public class InterviewController extends WizardController implements PanelValidationListener {
	public static final String REVISION_ID = "$Id: InterviewController.java,v 1.6 2006/04/12 17:16:10 devuser Exp $";
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	/**
	 * Values for nextState. They record which button started the validation that
	 * validationComplete reacts to later.
	 */
	public static int NEXT = 0;
	public static int FINISH = 1;

	// Flag to determine if the next button finishes the interview.
	private boolean canFinish = false;
    
	private JFrame frame;
	private InterviewPanelTask interviewPanelTask;
	/**
	 * Set before validation starts, so that the validationComplete callback knows whether to
	 * finish or to advance.
	 */
	public int nextState = NEXT;

	private WizardTask wizardTask;

	/**
	 * Inner class for cancelling the task.  This class is triggered
	 * by a button click or by closing the window.
	 */
	class CancelAction extends WindowAdapter implements ActionListener {
		public static final String REVISION_ID = "$Id: InterviewController.java,v 1.6 2006/04/12 17:16:10 devuser Exp $";
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		/**
		 * Constructor for CancelAction.  This sets the frame window listener.
		 */
		public CancelAction() {
			// One instance serves both the cancel button and the window close box, so both paths
			// pass through exit().
			frame.addWindowListener(this);
		}
		
		/**
		 * When the action is selected, invoke the <code>exit</code> method.
		 */
		public void actionPerformed(ActionEvent e) {
			exit();
		}
		
		/**
		 * This method determines whether an exit is needed from the panel.
		 * If an exit is needed, then the method disposes of the controller
		 * and closes the window.
		 */
		void exit() {
			// WizardController.exit decides whether leaving is allowed; when it declines, the
			// controller and the frame stay open.
			boolean doExit = WizardController.exit(getPanel());
			if(doExit) {
				dispose();
				frame.dispose();
			}
		}
		
		/**
		 * Method for handling the operating system window closing event.  This occurs
		 * if the user prematurely aborts the window by clicking on the [X] or some
		 * equivalent.
		 * 
		 * @param e The window event the triggers the close event.
		 */
		public void windowClosing(WindowEvent e) {
			exit();
		}
	}

	/**
	 * Inner class for the help button associated with the panel.  When
	 * the button is selected, the help for the panel is displayed.
	 */
	class HelpAction extends AbstractAction {
		public static final String REVISION_ID = "$Id: InterviewController.java,v 1.6 2006/04/12 17:16:10 devuser Exp $";
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		// Serial ID for object serialization of this object
		private static final long serialVersionUID = -261861818828264797L;
		
		/**
		 * Method for responding to an event which requires the help for
		 * the panel be displayed.
		 */
		public void actionPerformed(ActionEvent e) {
			interviewPanelTask.displayHelp();
		}

	}

	/**
	 * Inner class that listens to events from the interview panel.
	 */
	class InterviewPanelListener implements WizardPanelListener {
		public static final String REVISION_ID = "$Id: InterviewController.java,v 1.6 2006/04/12 17:16:10 devuser Exp $";
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		/**
		 * This method determines what the panel should be doing when there is a change
		 * in the action status; ie the next, previous, help, etc. buttons have changed
		 * state.
		 */
		public void actionStatusChanged(WizardPanelEvent e) {
			// Recomputed on each status change, so the label and behaviour of the next button
			// follow the current sub-panel.
			setFinishState();
			// Previous needs both the panel's permission and an earlier sub-panel to return to.
			boolean canPrevious = e.canPrevious() && interviewPanelTask.hasPreviousSubPanel();
			wizardTask.getTaskForm().getPreviousButton().setEnabled(canPrevious);
			// The more/less button is shown only when the current sub-panel has optional
			// questions.
			wizardTask.getTaskForm().getMoreLessButton().setVisible(interviewPanelTask.hasOptional());
			wizardTask.getTaskForm().getHelpButton().setEnabled(e.helpAvailable());
		}

		/**
		 * This method determines what the panel should be doing when there is a change
		 * in the panel title.
		 */
		public void panelTitleChanged(WizardPanelEvent e) {
			frame.setTitle(e.getPanelTitle());
		}
	}

	/**
	 * Inner class that defines the processing that performs when the more/less button
	 * is clicked on by the user.
	 */
	class MoreLessAction extends AbstractAction {
		public static final String REVISION_ID = "$Id: InterviewController.java,v 1.6 2006/04/12 17:16:10 devuser Exp $";
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		// Serial ID for object serialization of this object
		private static final long serialVersionUID = -1381736794011987719L;

		/**
		 * Defines the actions that take place when this button is clicked.  This 
		 * toggles the more/less button, from more to less, and visa versa.  This requires
		 * two things to occur, change the label on the more/less button, and switch the
		 * panel from showing more questions.
		 */
		public void actionPerformed(ActionEvent e) {
			// The panel is toggled first and its new state is then read back. The detail text
			// shown is always the inverse of isShowingMore.
			interviewPanelTask.setShowMore(!interviewPanelTask.isShowingMore());
			wizardTask.getTaskForm().showMoreDetailText(!interviewPanelTask.isShowingMore());
		}
	}

	/**
	 * Inner class that defines the processing that performs when the next 
	 * button is clicked on by the user.
	 */
	class NextAction extends AbstractAction {
		public static final String REVISION_ID = "$Id: InterviewController.java,v 1.6 2006/04/12 17:16:10 devuser Exp $";
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		// Serial ID for object serialization of this object
		private static final long serialVersionUID = 7669253616117735991L;

		/**
		 * Defines the actions that take place when this button is clicked.  This may
		 * result in one of two actions; 1) causes the display to move to the next
		 * panel, or 2) finishes up any processing and exits the task.
		 */
		public void actionPerformed(ActionEvent e) {
			// Next and finish share one button; setFinishState sets canFinish when no sub-panel
			// follows.
			if(canFinish) {
				finish();
			} else {
				next();
			}
		}
	}

	/**
	 * Inner class that defines the processing that performs when the previous 
	 * button is clicked on by the user.
	 */
	class PreviousAction extends AbstractAction {
		public static final String REVISION_ID = "$Id: InterviewController.java,v 1.6 2006/04/12 17:16:10 devuser Exp $";
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		// Serial ID for object serialization of this object
		private static final long serialVersionUID = -1078389989497855195L;

		/**
		 * Defines the actions that take place when this button is clicked.  This 
		 * results in the previous panel in the interview wizard to be displayed.
		 */
		public void actionPerformed(ActionEvent e) {
			// Going back moves at once, without validating the current panel as next and finish
			// do.
			waitCursor();
			interviewPanelTask.previousSubPanel();
			// Titles are refreshed after the move so that they describe the sub-panel now shown.
			wizardTask.getTaskForm().getTitlePanel().showTitle(interviewPanelTask.getPanelTitle());
			wizardTask.getTaskForm().getTitlePanel().showSubTitle(interviewPanelTask.getPanelSubTitle());
			defaultCursor();
		}
	}
	
	/**
	 * Constructor for the interview controller. The following parameters are the minimal
	 * required information for the interview display to show up correctly.
	 * 
	 * @param frame Frame to be displayed.  This is passed to the interview controller task to
	 * display the correct information.  In addition, this parameter is used
	 * in the disposal of the control, and for interraction during user entry.
	 * @param nodes The interview structure database, which is an array of interview nodes.
	 * @param answers Interview answers for nodes defined in the interview structure database.
	 * @param interviewContext Defines the properties of the interview extension.
	 */
	public InterviewController(JFrame frame, InterviewNode[] nodes, Answers answers, InterviewContext interviewContext) {
		this.frame = frame;
		// initialize must run first, because addListeners uses the wizard task and the panel task
		// that it creates.
		initialize(nodes, answers, interviewContext);
		addListeners();
	}
	
	/**
	 * Method for adding the listeners required for this object to work correctly.
	 */
	private void addListeners() {
		// Add an interview panel listener
		interviewPanelTask.addWizardPanelListener(new InterviewPanelListener());
		
		// Add an Action Listener
		wizardTask.getTaskForm().getPreviousButton().addActionListener(new PreviousAction());
		// NextAction checks canFinish to decide between advancing and finishing.
		wizardTask.getTaskForm().getNextButton().addActionListener(new NextAction());
		wizardTask.getTaskForm().getCancelButton().addActionListener(new CancelAction());
		wizardTask.getTaskForm().getHelpButton().addActionListener(new HelpAction());
		wizardTask.getTaskForm().getMoreLessButton().addActionListener(new MoreLessAction());
	}

	/**
	 * This method disables the next and previous button.  This is done
	 * typically when transitioning to a different panel.
	 */
	private void disableNavigationButtons() {
		wizardTask.getTaskForm().getPreviousButton().setEnabled(false);
		wizardTask.getTaskForm().getNextButton().setEnabled(false);
	}

	/**
	 * This method enables the next and previous button.  This is done
	 * typically when transitioning back from a different panel.
	 */
	private void enableNavigationButtons() {
		wizardTask.getTaskForm().getPreviousButton().setEnabled(true);
		wizardTask.getTaskForm().getNextButton().setEnabled(true);
	}

	/**
	 * This method causes the <code>nextState</code> to be set to finish and
	 * starts validation of the current panel.  The wait cursor is displayed
	 * until validation completes.
	 */
	public void finish() {
		waitCursor();
		nextState = FINISH;
		// The buttons stay disabled until validationComplete enables them again, so no second
		// validation can start meanwhile.
		disableNavigationButtons();
		// The result comes back through validationComplete on this controller.
		interviewPanelTask.validateCurrentPanel(this);
	}

	/**
	 * This method returns the wizard task object associated with this
	 * interview.
	 */
	public WizardTask getWizardTask() {
		return wizardTask;
	}

	/**
	 * Initialize the interview controller object.  This creates the wizard task
	 * and the interview panel, and sets the initial state of the buttons and titles.
	 * 
	 * @param nodes An array of interview nodes do define the question set for the interview.
	 * @param answers Interview answers for nodes defined in the interview structure database.
	 * @param interviewContext Defines the properties of the interview extension.
	 */
	private void initialize(InterviewNode[] nodes, Answers answers, InterviewContext interviewContext) {
		// Instantiate the wizard task
		wizardTask = new WizardTask(frame);
		
		// Set up the frame title and default button
		frame.setTitle("Northwind Interview");
		// Enter triggers the next button, which also finishes the interview on the last sub-panel.
		frame.getRootPane().setDefaultButton(wizardTask.getTaskForm().getNextButton());
		
		int preferredPanelWidth = wizardTask.getTaskForm().getPanel().getPreferredSize().width;
		// Labels may take up to 55% of the form's preferred width; for a 1000 pixel panel that is
		// 550 pixels.
		int maxLabelWidth = (int) (wizardTask.getTaskForm().getPanel().getPreferredSize().width * 0.55);

		interviewPanelTask = new InterviewPanelTask(nodes, answers, interviewContext, maxLabelWidth, preferredPanelWidth);
		
		// Add the interview panel to the task
		wizardTask.getTaskForm().getContentPanel().add(interviewPanelTask.getPanel());
		interviewPanelTask.setupPanel();
		
		// Set the state of the essential buttons
		setFinishState();
		// On the first sub-panel there is nothing to go back to, so previous starts disabled.
		wizardTask.getTaskForm().getPreviousButton().setEnabled(interviewPanelTask.hasPreviousSubPanel());
		wizardTask.getTaskForm().getHelpButton().setEnabled(interviewPanelTask.helpAvailable());
		wizardTask.getTaskForm().displayTitlePanel(interviewPanelTask.displayTitlePanel());
		// The separate finish button stays disabled; finishing goes through the next button, which
		// setFinishState relabels.
		wizardTask.getTaskForm().getFinishButton().setEnabled(false);
		wizardTask.getTaskForm().getMoreLessButton().setVisible(interviewPanelTask.hasOptional());
		
		// Update the new title panel
		wizardTask.getTaskForm().getTitlePanel().showTitle(interviewPanelTask.getPanelTitle());
		wizardTask.getTaskForm().getTitlePanel().showSubTitle(interviewPanelTask.getPanelSubTitle());
	}

	/**
	 * This method causes the <code>nextState</code> to be set to next and
	 * starts validation of the current panel.  The user is not allowed to
	 * navigate while validation runs, so the navigation buttons are disabled
	 * and the wait cursor is displayed until validation completes.
	 */
	public void next() {
		waitCursor();
		nextState = NEXT;
		// The buttons stay disabled until validationComplete enables them again, so no second
		// validation can start meanwhile.
		disableNavigationButtons();
		interviewPanelTask.validateCurrentPanel(this);
	}	
	
	/**
	 * Method for changing the state to indicate whether or not the user
	 * may exit the interview. Note that this method ensures that the correct
	 * exit is displayed on the control panel.
	 */
	private void setFinishState() {
		// Finishing is possible exactly when no sub-panel follows the current one.
		canFinish = !interviewPanelTask.hasNextSubPanel();
		if(canFinish) {
			wizardTask.getTaskForm().getNextButton().setText("Finish");
			wizardTask.getTaskForm().getNextButton().setMnemonic('F');
			canFinish = true;
		} else {
			wizardTask.getTaskForm().getNextButton().setText("Next");
			wizardTask.getTaskForm().getNextButton().setMnemonic('N');
			canFinish = false;
		}
	}

	/**
	 * This method handles proceeding to the next or finish state.  This determines
	 * if the next panel should be displayed or the process should be terminated.
	 * based upon the result of the interview.
	 */
	public void validationComplete(int state) {
		// Determine what the response through the validation complete was..
		if(state == 1) {
			// Only a state of 1 moves on. Any other value keeps the current sub-panel, yet the
			// buttons and cursor are still restored below.
			if(nextState == FINISH) {
				// When finish returns false the frame stays open and the exit status is left
				// unchanged.
				if(interviewPanelTask.finish()) {
					setExitStatus(0);
					frame.dispose();
				}
			} else {
				// Titles are refreshed after advancing so that they name the new sub-panel.
				interviewPanelTask.nextSubPanel();

				// Update the new title panel
				wizardTask.getTaskForm().getTitlePanel().showTitle(interviewPanelTask.getPanelTitle());
				wizardTask.getTaskForm().getTitlePanel().showSubTitle(interviewPanelTask.getPanelSubTitle());
			}
		}
		
		// When the sub-panel has no component to focus, focus goes to the next button in a later
		// event-thread task, after the current event completes.
		JComponent c = interviewPanelTask.getDefaultFocusableComponent();
		if(c == null) {
			Runnable r = new Runnable() {
				public void run() {
					wizardTask.getTaskForm().getNextButton().requestFocus();
				}
			};
			SwingUtilities.invokeLater(r);
		}
		// Runs whatever the result, undoing the disabled buttons and wait cursor set in next and
		// finish.
		enableNavigationButtons();
		defaultCursor();
	}
}
