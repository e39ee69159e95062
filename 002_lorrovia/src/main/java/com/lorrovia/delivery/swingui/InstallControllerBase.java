/*
 * Drives a Swing installation wizard inside a caller-supplied frame, with an abstract subclass
 * supplying the panels, text, icons and the install work itself. run() builds the form and panel
 * manager, then wires Previous, Next, Cancel, More/Less and Help to inner actions that act only
 * before installation starts. Next validates the current panel asynchronously and moves on in
 * validationComplete, or starts the install once the manager allows it. The install runs on its
 * own thread and reports through a ProgressConsumer that relabels the buttons and shares
 * cancellation flags with that thread. The shared installationProgress field moves forward only,
 * from not started to in progress to complete.
 */
package com.lorrovia.delivery.swingui;

import com.lorrovia.delivery.interview.swingui.InterviewPanelTask;
import com.lorrovia.delivery.logging.Message;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Base controller for a Swing installation wizard.
 * 
 */
public abstract class InstallControllerBase extends WizardController implements PanelValidationListener
{
	public static final String REVISION_ID = "$Id: InstallControllerBase.java,v 1.6.2.1 2006/08/22 22:05:05 builder Exp $";

	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

// states

	private static final int INSTALLATION_NOT_STARTED = 0;

	/**
	 * The states count upward from zero: not started is 0, in progress is 1 and complete is 2.
	 */
	private static final int INSTALLATION_IN_PROGRESS = ( INSTALLATION_NOT_STARTED + 1 );

	private static final int INSTALLATION_COMPLETE = ( INSTALLATION_IN_PROGRESS + 1 );

// members

	private JFrame frame;

	/**
	 * Every wizard action checks this first. install() moves it from 0 to 1 and
	 * ProgressConsumer.installationComplete moves it from 1 to 2.
	 */
	private int installationProgress = INSTALLATION_NOT_STARTED;

	/**
	 * Created in addFormListeners and moved from panel to panel by swapPanels, so only the panel
	 * on display reports events to this controller.
	 */
	private WizardPanelListener wizardPanelListener;

	/**
	 * Stays null until initialize runs, so every action and helper here depends on run() having
	 * been called.
	 */
	private WizardPanelTaskManager wizardPanelTaskList = null;

	/**
	 * Package-private. It holds the task form whose buttons and title panel every method here
	 * reads and updates.
	 */
	WizardTask wizardTask;

	/**
	 * CancelAction.
	 * 
	 */
	private class CancelAction extends WindowAdapter implements java.awt.event.ActionListener
	{
		public static final String REVISION_ID = "$Id: InstallControllerBase.java,v 1.6.2.1 2006/08/22 22:05:05 builder Exp $";

		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		/**
		 * CancelAction.
		 * 
		 */
		public CancelAction()
		{
			// Closing the window goes through the same exit check as the Cancel button. This needs
			// the frame, which the outer constructor stores.
			InstallControllerBase.this.frame.addWindowListener( this );
		}

		public void actionPerformed( ActionEvent e )
		{
			exit();
		}

		void exit()
		{
			// Once installation has started, this handler does nothing. ProgressConsumer's own
			// handler, attached to the same button and frame, deals with cancelling.
			if ( installationProgress != INSTALLATION_NOT_STARTED )
			{
				return;
			}

			boolean doExit;

			// The subclass decides whether exiting offers to save configuration. The save-prompt
			// path is given this controller as well as the panel.
			if ( promptForSaveConfig() )
			{
				doExit = WizardController.exitWithPromptForSave( getPanel(), InstallControllerBase.this );
			}
			else
			{
				doExit = WizardController.exit( getPanel() );
			}

			if ( doExit )
			{
				// The subclass's dispose runs before the frame is disposed.
				InstallControllerBase.this.dispose();
				InstallControllerBase.this.frame.dispose();
			}
		}

		public void windowClosing( WindowEvent e )
		{
			exit();
		}		
	}

	/**
	 * HelpAction.
	 * 
	 */
	private class HelpAction extends AbstractAction
	{
		public static final String REVISION_ID = "$Id: InstallControllerBase.java,v 1.6.2.1 2006/08/22 22:05:05 builder Exp $";

		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		private static final long serialVersionUID = 6928195903755130362L;

		public void actionPerformed( ActionEvent e )
		{
			// During installation the help button is relabelled "Log...", and this listener, still
			// attached, returns here.
			if ( installationProgress != INSTALLATION_NOT_STARTED )
			{
				return;
			}

			wizardPanelTaskList.getCurrentPanelTask().displayHelp();
		}		
	}

	/**
	 * MoreLessAction.
	 * 
	 */
	private class MoreLessAction extends AbstractAction
	{
		public static final String REVISION_ID = "$Id: InstallControllerBase.java,v 1.6.2.1 2006/08/22 22:05:05 builder Exp $";

		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		private static final long serialVersionUID = -7349020144028361467L;

		public void actionPerformed( ActionEvent e )
		{
			if ( installationProgress != INSTALLATION_NOT_STARTED )
			{
				return;
			}

			// Only interview panel tasks have a more/less state, so other panel tasks leave the
			// click ignored.
			WizardPanelTaskBase task = wizardPanelTaskList.getCurrentPanelTask();

			if ( !( task instanceof InterviewPanelTask ) )
			{
				return;
			}

			InterviewPanelTask interviewPanelTask = (InterviewPanelTask) task;
			// Flips the task's flag, then passes the form the inverse of the new value. For
			// example, true becomes false and the form receives true.
			interviewPanelTask.setShowMore( !interviewPanelTask.isShowingMore() );
			wizardTask.getTaskForm().showMoreDetailText( !interviewPanelTask.isShowingMore() );
		}		
	}

	/**
	 * NextAction.
	 * 
	 */
	private class NextAction extends AbstractAction
	{
		public static final String REVISION_ID = "$Id: InstallControllerBase.java,v 1.6.2.1 2006/08/22 22:05:05 builder Exp $";

		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		private static final long serialVersionUID = -103004140857922437L;

		public void actionPerformed( ActionEvent e )
		{
			if ( installationProgress != INSTALLATION_NOT_STARTED )
			{
				return;
			}

			// The manager decides whether this click starts the install or moves to the next
			// panel.
			if ( wizardPanelTaskList.canInstall() )
			{
				install();
			}
			else
			{
				// next() only starts validation. The move itself happens when the panel calls
				// validationComplete.
				next();
			}
		}		
	}

	/**
	 * PreviousAction.
	 * 
	 */
	private class PreviousAction extends AbstractAction
	{
		public static final String REVISION_ID = "$Id: InstallControllerBase.java,v 1.6.2.1 2006/08/22 22:05:05 builder Exp $";

		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		private static final long serialVersionUID = 9146573699335312909L;

		public void actionPerformed( ActionEvent e )
		{
			// Not gated by state: during installation ProgressConsumer.initialize disables the
			// Previous button instead.
			previous();
		}		
	}

	/**
	 * ProgressConsumer.
	 * 
	 */
	private class ProgressConsumer implements IInstallProgressConsumer
	{
		public static final String REVISION_ID = "$Id: InstallControllerBase.java,v 1.6.2.1 2006/08/22 22:05:05 builder Exp $";

		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		/**
		 * Cancel handler for the install phase, attached to both the Cancel button and the frame.
		 * CancelAction stays attached too, but it returns early once the state is not 0.
		 */
		class InstallProgressCancelAction extends WindowAdapter implements ActionListener
		{
			public InstallProgressCancelAction()
			{
				InstallControllerBase.this.frame.addWindowListener( this );
			}

			public void actionPerformed( ActionEvent e )
			{
				cancel();
			}		

			public void windowClosing( WindowEvent e )
			{
				cancel();
			}		
		}

		/**
		 * Set on the event thread by cancel(). Read and reset by updateProgress on the install
		 * thread.
		 */
		private boolean cancelInstallation = false;

		/**
		 * True only while the first cancel confirmation is open, so the install thread pauses in
		 * updateProgress for that long.
		 */
		private boolean cancellationWindowDisplayed = false;

		private Color errorColor = Color.red;

		InstallProgressPanelTask installProgressPanelTask;

		/**
		 * Captured in initialize so that showTitle can switch back from the error colour.
		 */
		private Color originalColor;

		/**
		 * ProgressConsumer.
		 * 
		 * @param panelTask
		 */
		public ProgressConsumer( InstallProgressPanelTask panelTask )
		{
			// initialize must run first so originalColor is captured before addListeners, or any
			// later showTitle, uses it.
			installProgressPanelTask = panelTask;
			initialize();
			addListeners();
		}

		public void addListeners()
		{
			// Turns the help button into a log viewer. HelpAction still fires on it but returns
			// because the state is no longer 0.
			wizardTask.getTaskForm().getHelpButton().setText( "Log..." );
			wizardTask.getTaskForm().getHelpButton().setMnemonic( 'g' );
			wizardTask.getTaskForm().getHelpButton().addActionListener(
				new java.awt.event.ActionListener()
				{
					public void actionPerformed( java.awt.event.ActionEvent e )
					{
						TextDisplayTask.showFrame(
							"Installation Log",
							frame,
							getInstallLog(),
							true,
							"Installation Log" );
					}
				} );

			wizardTask.getTaskForm().getMoreLessButton().addActionListener(
				new java.awt.event.ActionListener()
				{
					public void actionPerformed( java.awt.event.ActionEvent e )
					{
						// Queued as a later event so the toggle runs between setting the wait
						// cursor and restoring the default one. MoreLessAction also fires on this
						// button but returns early.
						Runnable r = new Runnable()
						{
							public void run()
							{
								waitCursor();
								installProgressPanelTask.setShowDetail( !installProgressPanelTask
									.isShowingDetail() );
								wizardTask.getTaskForm().showMoreDetailText(
									!installProgressPanelTask.isShowingDetail() );
								defaultCursor();
							}
						};

						SwingUtilities.invokeLater( r );
					}
				} );

			wizardTask.getTaskForm().getCancelButton().addActionListener(
				new InstallProgressCancelAction() );
		}

		public void cancel()
		{
			// Note: cancel occurs both on a cancel button click and frame close.
			if ( installationProgress == INSTALLATION_IN_PROGRESS )
			{
				// A second cancel after one has already been confirmed offers an immediate exit,
				// which ends the process with status 1.
				if ( cancelInstallation )
				{
					if ( exit( getPanel(), "The installation is cancelling. Do you want to exit immediately?" ) )
					{
						setExitStatus( 1 );
						System.exit( 1 );
					}
					return;
				}

				// Raised before the modal question so that updateProgress on the install thread
				// waits until it is answered.
				cancellationWindowDisplayed = true;

				if ( exit( getPanel(), "Are you sure you want to cancel the installation?" ) )
				{
					boolean doExit;

					// If the save prompt returns false, the installation keeps running as if the
					// cancel were declined.
					if ( promptForSaveConfig() )
					{
						doExit = exitWithPromptForSave( getPanel(), InstallControllerBase.this );
					}
					else
					{
						doExit = true;
					}

					if ( doExit )
					{
						// With the flag set, showTitle shows a fixed cancelling message, and the
						// next updateProgress call returns false to the install thread.
						cancelInstallation = true;
						showTitle( "", false );
					}
				}

				// Cleared whether or not the user confirmed, which releases any waiting
				// updateProgress call.
				cancellationWindowDisplayed = false;
			}
			else if ( installationProgress == INSTALLATION_COMPLETE )
			{
				// After completion the Cancel button is disabled, but closing the window still
				// reaches this branch and closes everything.
				InstallControllerBase.this.dispose();
				InstallControllerBase.this.frame.dispose();
			}
		}

		public void initialize()
		{
			// Help, more/less, Previous and Next are disabled, then more/less is shown and enabled
			// again. The net result is that only More/Less and Cancel stay usable.
			wizardTask.getTaskForm().getHelpButton().setEnabled( false );
			wizardTask.getTaskForm().getMoreLessButton().setEnabled( false );
			wizardTask.getTaskForm().getPreviousButton().setEnabled( false );
			wizardTask.getTaskForm().getNextButton().setEnabled( false );
			wizardTask.getTaskForm().getMoreLessButton().setVisible( true );
			wizardTask.getTaskForm().getMoreLessButton().setEnabled( true );
			originalColor = installProgressPanelTask.getTaskForm().getTitleField().getForeground();
			wizardTask.getTaskForm().getTitlePanel().showTitle( getProgressPanelTitle() );
			wizardTask.getTaskForm().getTitlePanel().showSubTitle( "" );
		}

		public void installationComplete()
		{
			// From here on cancel() disposes instead of prompting, and the wizard actions still
			// attached stay inert.
			installationProgress = INSTALLATION_COMPLETE;

			wizardTask.getTaskForm().getHelpButton().setEnabled( true );
			wizardTask.getTaskForm().getCancelButton().setEnabled( false );
			wizardTask.getTaskForm().getNextButton().setEnabled( true );
			// Next becomes Finish with a listener that disposes. NextAction is still attached but
			// returns because the state is 2.
			wizardTask.getTaskForm().getNextButton().setText( "Finish" );
			wizardTask.getTaskForm().getNextButton().setMnemonic( 'F' );
			wizardTask.getTaskForm().getNextButton().addActionListener(
				new java.awt.event.ActionListener()
				{
					public void actionPerformed( java.awt.event.ActionEvent e )
					{
						InstallControllerBase.this.dispose();
						InstallControllerBase.this.frame.dispose();
					}
				} );
		}

		public void showDetail( String line )
		{
			// The detail field shows only the latest line, while appendDetail keeps the full
			// history on the panel task.
			installProgressPanelTask.getTaskForm().getDetailField().setText( line );
			installProgressPanelTask.appendDetail( line );
		}

		public void showError( String line )
		{
			showDetail( line );
		}

		public void showErrorAndStop( String line )
		{
			showDetail( line );
			// The unchecked exception leaves the consumer call and unwinds runInstall on the
			// install thread, unless the caller catches it.
			throw new RuntimeException( "showErrorAndStop called" );
		}

		/**
		 * Returns true for Continue. On Cancel it asks for confirmation: if confirmed it returns
		 * false, otherwise it shows the pause dialog again.
		 */
		public boolean showPause( String pauseMessage )
		{
			while ( true )
			{
				String[] options = {
					"Continue",
					"Cancel" };

				int result =
					TextDisplayTask.showDialog(
						"Confirm",
						getPanel(),
						pauseMessage,
						options,
						false,
						"Confirm" );

				// Index 1 is "Cancel", so any other result, including 0 for "Continue", ends the
				// loop and returns true.
				if ( result != 1 )
				{
					break;
				} // User pressed "Continue"

				// User pressed "Cancel"
				if ( exit( getPanel() ) ) // Ask if they really want to cancel
				{
					return false;
				}
			}

			return true;
		}

		public void showStatus( String line )
		{
			// Ends by clearing the detail field through showDetail(""), which also appends an
			// empty detail line.
			installProgressPanelTask.getTaskForm().getSubTitleField().setText( line );
			installProgressPanelTask.appendDetail( line );
			showDetail( "" );
		}

		public void showTitle( String line, boolean isErrorText )
		{
			if ( isErrorText )
			{
				installProgressPanelTask.getTaskForm().getTitleField().setForeground( errorColor );
			}
			else
			{
				installProgressPanelTask.getTaskForm().getTitleField().setForeground( originalColor );
			}

			// While cancelling, the given line is neither shown nor appended, though the colour
			// choice above still applies.
			if ( cancelInstallation )
			{
				installProgressPanelTask.getTaskForm().getTitleField().setText( "Cancelling Installation, Please Wait..." );
			}
			else
			{
				installProgressPanelTask.getTaskForm().getTitleField().setText( line );
				installProgressPanelTask.appendDetail( line );
			}

			// Clear the subtitle field when a new title line is shown
			showStatus( "" );
		}

		/**
		 * Example: the user clicks Cancel and the dialog is open. updateProgress(40) sets the bar
		 * to 40, then polls every 100 ms. A confirmed cancel breaks the loop and returns false,
		 * while a declined one clears the display flag and returns true.
		 */
		public boolean updateProgress( int value )
		{
			installProgressPanelTask.getTaskForm().getProgressBar().setValue( value );

			// While the cancel confirmation is shown, wait until it is
			// dismissed or the cancellation has been confirmed.

			if ( cancellationWindowDisplayed )
			{
				while ( true )
				{
					try
					{
						if ( cancelInstallation || !cancellationWindowDisplayed )
							break;
						Thread.sleep( 100 );
					}
					catch ( InterruptedException e )
					{
						// An interrupt is only logged, and polling continues.
						Task.console.error( new Message( e.getLocalizedMessage() ), e );
					}
				}
			}

			if ( cancelInstallation )
			{
				// Reset so that one confirmed cancellation yields exactly one false result.
				cancelInstallation = false;
				return false;
			}

			return true;
		}		
	}

	/**
	 * WizardPanelListener.
	 * 
	 */
	private class WizardPanelListener implements com.lorrovia.delivery.swingui.WizardPanelListener
	{
		public static final String REVISION_ID = "$Id: InstallControllerBase.java,v 1.6.2.1 2006/08/22 22:05:05 builder Exp $";

		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		public void actionStatusChanged( WizardPanelEvent e )
		{
			// Status changes from the current panel are forwarded to panelChanged, which refreshes
			// Next, the subtitle or error, More/Less and Help.
			panelChanged( e.getWizardPanelTask() );
		}		

		public void panelTitleChanged( WizardPanelEvent e )
		{
			wizardTask.getTaskForm().getTitlePanel().showTitle( e.getPanelTitle() );
			wizardTask.getTaskForm().getTitlePanel().showSubTitle( e.getPanelSubTitle() );
		}		
	}

	public InstallControllerBase( JFrame frame )
	{
		// Only stores the frame. Nothing is built until run() is called.
		this.frame = frame;
	}

	private void addFormListeners()
	{
		// Must run after initialize, since it uses the panel manager and task form created there.
		wizardPanelListener = new WizardPanelListener();

		WizardPanelTaskBase wizardPanelTask = wizardPanelTaskList.getCurrentPanelTask();
		// Only the first panel gets the listener here, and swapPanels moves it on later.
		wizardPanelTask.addWizardPanelListener( wizardPanelListener );
		wizardTask.getTaskForm().getPreviousButton().addActionListener( new PreviousAction() );
		wizardTask.getTaskForm().getNextButton().addActionListener( new NextAction() );
		wizardTask.getTaskForm().getCancelButton().addActionListener( new CancelAction() );
		wizardTask.getTaskForm().getMoreLessButton().addActionListener( new MoreLessAction() );
		wizardTask.getTaskForm().getHelpButton().addActionListener( new HelpAction() );
	}

	private void disableNavigationButtons()
	{
		wizardTask.getTaskForm().getPreviousButton().setEnabled( false );
		wizardTask.getTaskForm().getNextButton().setEnabled( false );
	}

	public abstract void dispose();

	public abstract java.net.URL getEULAHtmlURL();

	public abstract String getEULAPanelSubTitle();

	public abstract String getEULAPanelTitle();

	public abstract String getInstallerFrameTitle();

	public abstract List getInstallLog();

	public abstract java.net.URL getIntroHtmlURL();

	public abstract javax.swing.ImageIcon getIntroImageIcon();

	public abstract String getProgressPanelTitle();

	public abstract String getSummaryHtmlText();

	public abstract String getSummaryPanelSubTitle();

	public abstract String getSummaryPanelTitle();

	public abstract javax.swing.ImageIcon getTitlePanelIcon();

	public abstract List getWizardPanelList();

	public com.lorrovia.delivery.swingui.WizardTask getWizardTask()
	{
		return wizardTask;
	}

	private void initialize()
	{
		wizardTask = new WizardTask( frame, this );
		wizardPanelTaskList = new WizardPanelTaskManager();
		// The panel order is the order of the subclass's list.
		wizardPanelTaskList.addAll( getWizardPanelList() );

		WizardPanelTaskBase wizardPanelTask = wizardPanelTaskList.getFirstPanelTask();
		wizardTask.getTaskForm().getContentPanel().add( wizardPanelTask.getPanel() );

		wizardPanelTask.setupPanel();

		// Previous needs both the panel's consent and an earlier panel. Next is enabled if the
		// panel can either advance or finish.
		boolean canPrevious = wizardPanelTask.canPrevious() && wizardPanelTaskList.hasPreviousPanelTask();
		boolean canNext = wizardPanelTaskList.getCurrentPanelTask().canNext()
			|| wizardPanelTaskList.getCurrentPanelTask().canFinish();
		wizardTask.getTaskForm().getPreviousButton().setEnabled( canPrevious );
		wizardTask.getTaskForm().getNextButton().setEnabled( canNext );
		wizardTask.getTaskForm().getHelpButton().setEnabled( wizardPanelTask.helpAvailable() );
		wizardTask.getTaskForm().displayTitlePanel( wizardPanelTask.displayTitlePanel() );
		// The separate Finish button stays disabled, because finishing is done through the
		// relabelled Next button.
		wizardTask.getTaskForm().getFinishButton().setEnabled( false );
		frame.setTitle( getInstallerFrameTitle() );
		// Pressing Enter in the frame triggers Next.
		frame.getRootPane().setDefaultButton( wizardTask.getTaskForm().getNextButton() );
		// set the detail button visibility
		wizardTask.getTaskForm().getMoreLessButton().setVisible(
			wizardPanelTaskList.getCurrentPanelTask().hasOptional() );
		setTitlePanelText();
	}

	private void install()
	{
		if ( installationProgress != INSTALLATION_NOT_STARTED )
		{
			throw new RuntimeException( "Internal Error: invalid state: INSTALLATION_NOT_STARTED" );
		}

		installationProgress = INSTALLATION_IN_PROGRESS;

		frame.setTitle( getProgressPanelTitle() );

		// The progress panel replaces the current one before ProgressConsumer disables the
		// navigation buttons and rewires them.
		InstallProgressPanelTask installProgressPanelTask = new InstallProgressPanelTask();
		swapPanels( wizardPanelTaskList.getCurrentPanelTask(), installProgressPanelTask );

		final ProgressConsumer installProgressConsumer = new ProgressConsumer( installProgressPanelTask );

		// runInstall runs off the event thread, so every consumer callback arrives from this
		// thread while the UI keeps responding.
		Thread t = new Thread()
		{
			public void run()
			{
				runInstall( installProgressConsumer );
			}
		};
		
		t.start();
		
		defaultCursor();
	}

	private void next()
	{
		waitCursor();
		// The buttons stay disabled until validationComplete calls resetNavigationButtons.
		disableNavigationButtons();
		wizardPanelTaskList.getCurrentPanelTask().validateCurrentPanel( this );
	}

	private void panelChanged( WizardPanelTaskBase panelTask )
	{
		// Unlike resetNavigationButtons, this looks only at canNext, not canFinish.
		wizardTask.getTaskForm().getNextButton().setEnabled( panelTask.canNext() );
		// error status should take precedence
		String error = panelTask.getPanelError();
		// A panel error replaces the subtitle rather than being shown beside it.
		if ( error != null )
		{
			wizardTask.getTaskForm().getTitlePanel().showError( error );
		}
		else
		{
			wizardTask.getTaskForm().getTitlePanel().showSubTitle(
				wizardPanelTaskList.getCurrentPanelTask().getPanelSubTitle() );
		}
		wizardTask.getTaskForm().getMoreLessButton().setVisible(
			wizardPanelTaskList.getCurrentPanelTask().hasOptional() );
		wizardTask.getTaskForm().getHelpButton().setEnabled( panelTask.helpAvailable() );
		wizardTask.getTaskForm().displayTitlePanel( panelTask.displayTitlePanel() );
	}

	private void previous()
	{
		waitCursor();

		// Sub-panels inside the current panel task are stepped back through before moving to the
		// previous panel task.
		if ( wizardPanelTaskList.hasPreviousSubPanelTask() )
		{
			wizardPanelTaskList.getCurrentPanelTask().previousSubPanel();
		}
		else
		{
			swapPanels( wizardPanelTaskList.getCurrentPanelTask(), wizardPanelTaskList.getPreviousPanelTask() );
		}

		// On the first panel, focus goes to Next.
		if ( !wizardPanelTaskList.hasPreviousPanelTask() )
		{
			wizardTask.getTaskForm().getNextButton().requestFocus();
		}

		resetNavigationButtons();
		setTitlePanelText();
		defaultCursor();
	}

	public abstract boolean promptForSaveConfig();

	private void resetNavigationButtons()
	{
		boolean canPrevious = wizardPanelTaskList.getCurrentPanelTask().canPrevious()
			&& wizardPanelTaskList.hasPreviousPanelTask();
		boolean canNext = wizardPanelTaskList.getCurrentPanelTask().canNext()
			|| wizardPanelTaskList.getCurrentPanelTask().canFinish();

		wizardTask.getTaskForm().getPreviousButton().setEnabled( canPrevious );
		wizardTask.getTaskForm().getNextButton().setEnabled( canNext );
	}

	/**
	 * The order matters: addFormListeners needs the objects that initialize creates.
	 */
	public void run()
	{
		initialize();
		addFormListeners();
	}

	public abstract void runInstall( IInstallProgressConsumer consumer );

	public abstract void saveConfig( File configFile ) throws RuntimeException;

	private void setTitlePanelText()
	{
		wizardTask.getTaskForm().getTitlePanel().showTitle(
			wizardPanelTaskList.getCurrentPanelTask().getPanelTitle() );
		wizardTask.getTaskForm().getTitlePanel().showSubTitle(
			wizardPanelTaskList.getCurrentPanelTask().getPanelSubTitle() );
	}

	/**
	 * @param oldPanelTask
	 * @param newPanelTask
	 */
	private void swapPanels( WizardPanelTaskBase oldPanelTask, final WizardPanelTaskBase newPanelTask )
	{
		// Only the incoming panel keeps the listener, so the old panel's events no longer reach
		// panelChanged.
		oldPanelTask.removeActionListener( wizardPanelListener );
		newPanelTask.addWizardPanelListener( wizardPanelListener );

		// The buttons and title state are refreshed from the new panel before its component is put
		// in place.
		panelChanged( newPanelTask );

		wizardTask.getTaskForm().getContentPanel().removeAll();
		wizardTask.getTaskForm().getContentPanel().add( newPanelTask.getPanel() );
		wizardTask.getTaskForm().getContentPanel().validate();
		wizardTask.getTaskForm().getContentPanel().repaint();

		Runnable r = new Runnable()
		{
			public void run()
			{
				JComponent c = newPanelTask.getDefaultFocusableComponent();

				if ( c != null )
				{
					c.requestFocus();
				}
				else
				{
					wizardTask.getTaskForm().getNextButton().requestFocus();
				}
			}
		};

		// Focus is requested after the queued layout and repaint, falling back to Next when the
		// panel names no default component.
		SwingUtilities.invokeLater( r );
	}

	/**
	 * @see com.lorrovia.delivery.swingui.PanelValidationListener#validationComplete(int)
	 */
	public void validationComplete( int state )
	{
		// Example: state 1 moves to the next sub-panel, or else to the next panel. Any other value
		// keeps the current panel, but the buttons and cursor are still restored, ending the wait
		// that next() began.
		if ( state == 1 )
		{
			if ( wizardPanelTaskList.hasNextSubPanelTask() )
			{
				wizardPanelTaskList.getCurrentPanelTask().nextSubPanel();
			}
			else
			{
				swapPanels( wizardPanelTaskList.getCurrentPanelTask(), wizardPanelTaskList.getNextPanelTask() );
			}
		}

		JComponent c = wizardPanelTaskList.getCurrentPanelTask().getDefaultFocusableComponent();

		// With no default component, focus is queued to Next. Otherwise nothing is requested here.
		if ( c == null )
		{
			Runnable r = new Runnable()
			{
				public void run()
				{
					wizardTask.getTaskForm().getNextButton().requestFocus();
				}
			};

			SwingUtilities.invokeLater( r );
		}

		resetNavigationButtons();
		setTitlePanelText();
		defaultCursor();
	}
}
