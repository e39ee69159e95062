package com.lorrovia.delivery.swingui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Description: Swing based task form to support a wizard-like behavior.
 * This form has an optional title panel, a content panel to interact
 * with the user and a panel of navigation buttons.
 */

public class WizardForm extends Form
{
	// Class level constants
	public static final String REVISION_ID	= "$Id: WizardForm.java,v 1.4 2006/04/12 17:16:08 devuser Exp $";
	public static final String REVISION_TAG	= "$Name: delivery_1_4_14 $";

	// Instance variables
	private JPanel buttonPanel = null;
	private JButton cancelButton = null;
	private JPanel contentPanel = null;
	private InstallControllerBase controller = null;
	private JButton finishButton = null;
	private JButton helpButton = null;
	private JPanel mainPanel = null;
	private Dimension minimumButtonDimension = null;
	private JButton moreLessButton = null;
	private JButton nextButton = null;
	private JButton previousButton = null;
	private JPanel southPanel = null;
	private TitlePanel titlePanel = null;

	/**
	 * Starts true because getMainPanel first builds the layout with the title panel;
	 * displayTitlePanel compares against this flag to skip needless rebuilds.
	 */
	private boolean titlePanelDisplayed = true;

	/**
	 * Constructor
	 * @param		inController		installation controller
	 */
	public WizardForm(InstallControllerBase inController) {
		controller = inController;
	}

	/**
	 * Creates components where the title panel is optional.  Components
	 *	need to be removed and re-added depending on whether the
	 *	title panel is displayed or not.
	 */
	private void buildMainPanel(boolean includeTitlePanel) {
		// Every component gets gridwidth REMAINDER, so each sits in its own row in the order
		// added: title, content, separator line, buttons. Only the content panel has weighty, so
		// it takes all extra height.
		GridBagConstraints gridBagConstraints;
		if (includeTitlePanel) {
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.insets = new Insets(0, 0, 0, 0);
			mainPanel.add(getTitlePanel(), gridBagConstraints);
		}
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		mainPanel.add(getContentPanel(), gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		// A new separator is created on every rebuild, while the title, content and south panels
		// are cached, so their children survive a rebuild.
		mainPanel.add(new EtchedLinePanel(), gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		mainPanel.add(getSouthPanel(), gridBagConstraints);
	}

	/**
	 * {@inheritDoc}
	 */
	protected Container buildPanel() {
		return getMainPanel();
	}

	/**
	 * Changes the visibility of the wizard panel title.
	 * @param						boolean to set
	 */
	public void displayTitlePanel(boolean inValue) {

		// Rebuilds only on a change. removeAll detaches the cached panels, which buildMainPanel
		// then re-adds in order, with or without the title.
		if (titlePanelDisplayed != inValue) {
			getMainPanel().removeAll();
			getMainPanel().validate();
			getMainPanel().repaint();
			buildMainPanel(inValue);
			getMainPanel().validate();
		}
		titlePanelDisplayed = inValue;
	}

	/**
	 * Return the buttonPanel property
	 */
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setFocusable(false);
			JPanel westButtonPanel = new JPanel(new FlowLayout());
			westButtonPanel.setFocusable(false);
			westButtonPanel.add(getHelpButton());
			westButtonPanel.add(getMoreLessButton());
			// GridLayout(1, 2) gives Previous and Next equal widths, side by side.
			JPanel nextPrevButtonPanel = new JPanel(new GridLayout(1, 2));
			nextPrevButtonPanel.add(getPreviousButton());
			nextPrevButtonPanel.add(getNextButton());
			JPanel eastButtonPanel = new JPanel(new FlowLayout());
			eastButtonPanel.setFocusable(false);
			eastButtonPanel.add(nextPrevButtonPanel);
			eastButtonPanel.add(getCancelButton());
			buttonPanel.setLayout(new BorderLayout());
			buttonPanel.add(westButtonPanel, BorderLayout.WEST);
			buttonPanel.add(eastButtonPanel, BorderLayout.EAST);
		}
		return buttonPanel;
	}

	/**
	 * Return the cancelButton property
	 */
	public JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText("Cancel"); // NON-NLS-1
			cancelButton.setMnemonic('C');
			// Text must be set before this call, because the shared size is measured from the
			// buttons' text-based preferred sizes and then fixed on every button.
			Dimension d = getMinimumButtonSize();
			cancelButton.setMinimumSize(d);
			cancelButton.setPreferredSize(d);
		}
		return cancelButton;
	}

	/**
	 * Return the contentPanel property
	 */
	public JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel();
			contentPanel.setFocusable(false);
			contentPanel.setLayout(new BorderLayout());
		}
		return contentPanel;
	}

	/**
	 * Return the finishButton property
	 */
	public JButton getFinishButton() {
		if (finishButton == null) {
			finishButton = new JButton();
			finishButton.setText("Finish"); // NON-NLS-1
			finishButton.setMnemonic('F');
			Dimension d = getMinimumButtonSize();
			finishButton.setMinimumSize(d);
			finishButton.setPreferredSize(d);
		}
		return finishButton;
	}

	/**
	 * Return the helpButton property
	 */
	public JButton getHelpButton() {
		if (helpButton == null) {
			helpButton = new JButton();
			helpButton.setText("Help..."); // NON-NLS-1
			helpButton.setMnemonic('H');
			// Help cannot take keyboard focus, so it never becomes the focus owner.
			helpButton.setFocusable(false);
			Dimension d = getMinimumButtonSize();
			helpButton.setMinimumSize(d);
			helpButton.setPreferredSize(d);
		}
		return helpButton;
	}

	/**
	 * Return the mainPanel property
	 */
	public JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setFocusable(false);
			mainPanel.setLayout(new GridBagLayout());
			// Minimum and preferred are both 550 x 375, so the layout never asks for less than
			// that size.
			mainPanel.setMinimumSize(new Dimension(550, 375));
			mainPanel.setPreferredSize(new Dimension(550, 375));
			// Built with the title shown, matching the initial value of titlePanelDisplayed.
			buildMainPanel(true);
		}
		return mainPanel;
	}

	/**
	 * Calculates the minimum size of the buttons.  Uses the widest
	 * 	preferred width of all buttons and the cancel button height.
	 */
	private Dimension getMinimumButtonSize() {
		// Each button getter assigns its field and sets its text before calling here. The nested
		// getter calls below therefore return existing buttons or create the remaining ones, and
		// the innermost call computes the size once all five exist. Example: if Previous is 90
		// wide and the others are narrower, every button gets width 90 and the Cancel height. The
		// Finish button is not measured.
		if (minimumButtonDimension == null) {
			Dimension nextDim = getNextButton().getPreferredSize();
			Dimension prevDim = getPreviousButton().getPreferredSize();
			Dimension cancelDim = getCancelButton().getPreferredSize();
			Dimension helpDim = getHelpButton().getPreferredSize();
			Dimension moreLessDim = getMoreLessButton().getPreferredSize();
			int width = Math.max(nextDim.width, prevDim.width);
			width = Math.max(width, cancelDim.width);
			width = Math.max(width, helpDim.width);
			width = Math.max(width, moreLessDim.width);
			minimumButtonDimension = new Dimension(width, cancelDim.height);
		}
		return minimumButtonDimension;
	}

	/**
	 * Return the moreLessButton property
	 */
	public JButton getMoreLessButton() {
		if (moreLessButton == null) {
			moreLessButton = new JButton();
			moreLessButton.setText("Detail >>"); // NON-NLS-1
			moreLessButton.setMnemonic('D');
			Dimension d = getMinimumButtonSize();
			moreLessButton.setMinimumSize(d);
			moreLessButton.setPreferredSize(d);
		}
		return moreLessButton;
	}

	/**
	 * Return the nextButton property
	 */
	public JButton getNextButton() {
		if (nextButton == null) {
			nextButton = new JButton();
			nextButton.setText("Next"); // NON-NLS-1
			nextButton.setMnemonic('N');
			Dimension d = getMinimumButtonSize();
			nextButton.setMinimumSize(d);
			nextButton.setPreferredSize(d);
		}
		return nextButton;
	}

	/**
	 * Return the previousButton property
	 */
	public JButton getPreviousButton() {
		if (previousButton == null) {
			previousButton = new JButton();
			previousButton.setText("Previous");
			previousButton.setMnemonic('P');
			Dimension d = getMinimumButtonSize();
			previousButton.setMinimumSize(d);
			previousButton.setPreferredSize(d);
		}
		return previousButton;
	}

	/**
	 * Return the southPanel property
	 */
	private JPanel getSouthPanel() {
		if (southPanel == null) {
			southPanel = new JPanel();
			southPanel.setFocusable(false);
			southPanel.setLayout(new BorderLayout());
			southPanel.add(getButtonPanel(), BorderLayout.CENTER);
		}
		return southPanel;
	}

	/**
	 * Return the titlePanel property
	 */
	public TitlePanel getTitlePanel() {
		if (titlePanel == null) {
			// Uses the controller passed to the constructor, which is null when the form comes
			// from the one-argument WizardTask constructor.
			titlePanel = new TitlePanel(controller, true);
		}
		return titlePanel;
	}

	/**
	 * Sets the correct text of the more/less details button.
	 * @param inValue					boolean of whether to show
	 * 	the more or less text
	 */
	public void showMoreDetailText(boolean inValue) {
		// Only the label changes. The button keeps the fixed size computed from its initial text.
		getMoreLessButton().setText(inValue ? "Detail >>" : "<< Detail"); // NON-NLS-1
	}
}
