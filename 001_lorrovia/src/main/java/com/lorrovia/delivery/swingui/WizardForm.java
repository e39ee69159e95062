/*
 * Builds the wizard window's Swing layout: a main panel whose GridBagLayout stacks an optional
 * title row, a content panel that stretches, and a bottom row of buttons. Each panel and button is
 * created by its getter on the first call and reused afterwards, so the getters can be called in
 * any order. All buttons get one shared size, taken from the largest preferred size among six of
 * them. displayTitlePanel rebuilds the main panel to add or drop the title row.
 */
package com.lorrovia.delivery.swingui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

public class WizardForm extends Form {

	private JPanel buttonPanel = null;
	private JButton cancelButton = null;
	private JPanel contentPanel = null;
	private InstallControllerBase controller;
	private JButton finishButton = null;
	private JButton helpButton = null;
	private JPanel mainPanel = null;
	/**
	 * Cached size shared by all buttons; null until getMinimumButtonSize first runs.
	 */
	private Dimension minimumButtonDimension = null;
	private JButton moreLessButton = null;
	private JButton readMeButton = null;
	private JButton nextButton = null;
	private JButton previousButton = null;
	private JPanel southPanel = null;
	private TitlePanel titlePanel = null;
	/**
	 * Tells whether mainPanel currently holds the title row; starts true because getMainPanel
	 * builds with the title.
	 */
	private boolean titlePanelDisplayed = true;

	public WizardForm(final InstallControllerBase controller) {
		this.controller = controller;
	}

	/**
	 * Every row uses gridwidth REMAINDER, so each component ends its row and the three stack
	 * vertically in the order added. Only the content row has weighty 1.0, so it takes all extra
	 * height while the title and buttons keep their preferred heights. mainPanel must be empty
	 * first, or these rows are added after the old ones.
	 */
	private void buildMainPanel(final boolean includeTitlePanel) {

		if (includeTitlePanel) {
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			gbc.insets = new Insets(0, 0, 0, 0);
			mainPanel.add(getTitlePanel(), gbc);
		}

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.insets = new Insets(0, 0, 0, 0);
		mainPanel.add(getContentPanel(), gbc);

		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(0, 0, 0, 0);
		mainPanel.add(getSouthPanel(), gbc);
	}

	@Override
	protected Container buildPanel() {
		return getMainPanel();
	}

	public void displayTitlePanel(final boolean value) {

		if (titlePanelDisplayed != value) {
			// The panel is emptied and rebuilt instead of only inserting the title, because
			// GridBag rows follow the order components were added and the title has to come first.
			getMainPanel().removeAll();
			getMainPanel().validate();
			getMainPanel().repaint();
			buildMainPanel(value);
			// Validating again lays out the new rows at once, rather than waiting for the next
			// layout pass.
			getMainPanel().validate();
		}
		titlePanelDisplayed = value;
	}

	private JPanel getButtonPanel() {

		// Help, Detail and ReadMe sit on the left. Previous and Next share a GridLayout(1,2) with
		// a 2 px gap, so both are equally wide, and they sit beside Cancel on the right.
		// BorderLayout pins the two groups to the edges.
		if (buttonPanel == null) {
			buttonPanel = new InstallerPanel();
			buttonPanel.setFocusable(false);
			buttonPanel.setBorder(BorderFactory.createEmptyBorder());

			JPanel westButtonPanel = new InstallerPanel(new FlowLayout());
			westButtonPanel.setFocusable(false);
			westButtonPanel.setBorder(BorderFactory.createEmptyBorder());
			westButtonPanel.add(getHelpButton());
			westButtonPanel.add(getMoreLessButton());
			westButtonPanel.add(getReadMeButton());

			final GridLayout layout = new GridLayout(1, 2);
			layout.setHgap(2);
			JPanel nextPrevButtonPanel = new InstallerPanel(layout);
			nextPrevButtonPanel.setBorder(BorderFactory.createEmptyBorder());
			nextPrevButtonPanel.add(getPreviousButton());
			nextPrevButtonPanel.add(getNextButton());

			JPanel eastButtonPanel = new InstallerPanel(new FlowLayout());
			eastButtonPanel.setBorder(BorderFactory.createEmptyBorder());
			eastButtonPanel.setFocusable(false);
			eastButtonPanel.add(nextPrevButtonPanel);
			eastButtonPanel.add(getCancelButton());

			buttonPanel.setLayout(new BorderLayout());
			buttonPanel.add(westButtonPanel, BorderLayout.WEST);
			buttonPanel.add(eastButtonPanel, BorderLayout.EAST);
		}
		return buttonPanel;
	}

	private JButton makeButton(final String text, final char mnemonic) {
		JButton button = new InstallerButton(text);
		// The mnemonic underlines its letter in the label and lets a keyboard shortcut press the
		// button.
		button.setMnemonic(mnemonic);
		return button;
	}

	public JButton getCancelButton() {

		if (cancelButton == null) {
			cancelButton = makeButton("Cancel", 'C');
			Dimension d = getMinimumButtonSize();
			cancelButton.setMinimumSize(d);
			cancelButton.setPreferredSize(d);
		}
		return cancelButton;
	}

	public JPanel getContentPanel() {

		if (contentPanel == null) {
			contentPanel = new InstallerPanel();
			contentPanel.setFocusable(false);
			contentPanel.setLayout(new BorderLayout());
		}
		return contentPanel;
	}

	public JButton getFinishButton() {

		if (finishButton == null) {
			finishButton = makeButton("Finish", 'F');
			Dimension d = getMinimumButtonSize();
			finishButton.setMinimumSize(d);
			finishButton.setPreferredSize(d);
		}

		return finishButton;
	}

	public JButton getHelpButton() {

		if (helpButton == null) {
			helpButton = makeButton("Help...", 'H');
			// Tab skips Help, and clicking it leaves focus where it was, so the Previous/Next
			// focus handling in WizardTask is not triggered.
			helpButton.setFocusable(false);
			Dimension d = getMinimumButtonSize();
			helpButton.setMinimumSize(d);
			helpButton.setPreferredSize(d);
		}
		return helpButton;
	}

	public JPanel getMainPanel() {

		if (mainPanel == null) {
			mainPanel = new InstallerPanel();
			mainPanel.setFocusable(false);
			mainPanel.setLayout(new GridBagLayout());
			// From UX: at least 380x300 and 580x425 by default.
			mainPanel.setMinimumSize(UX.MIN_WINDOW_SIZE);
			mainPanel.setPreferredSize(UX.DEFAULT_WINDOW_SIZE);
			// Built with the title row, which matches the initial true value of
			// titlePanelDisplayed.
			buildMainPanel(true);
		}
		return mainPanel;
	}

	/**
	 * The getters called here can call this method again before the field is set. The innermost
	 * call then sees all six buttons at their natural sizes, and the outer calls recompute the
	 * same maximum. The Finish button is not measured and just takes the result.
	 */
	private Dimension getMinimumButtonSize() {
		if (minimumButtonDimension == null) {

			Dimension n = getNextButton().getPreferredSize();
			Dimension p = getPreviousButton().getPreferredSize();
			Dimension c = getCancelButton().getPreferredSize();
			Dimension h = getHelpButton().getPreferredSize();
			Dimension d = getMoreLessButton().getPreferredSize();
			Dimension r = getReadMeButton().getPreferredSize();

			int width = Math.max(n.width, p.width);
			width = Math.max(width, c.width);
			width = Math.max(width, h.width);
			width = Math.max(width, d.width);
			width = Math.max(width, r.width);

			int height = Math.max(n.height, p.height);
			height = Math.max(height, c.height);
			height = Math.max(height, h.height);
			height = Math.max(height, d.height);
			height = Math.max(height, r.height);

			// Example: widths 62, 70 and 58 give 70, and a tallest height of 18 is raised to the
			// UX floor of 20, giving 70x20.
			minimumButtonDimension = new Dimension(Math.max(width, UX.MIN_BUTTON_SIZE.width), Math.max(height, UX.MIN_BUTTON_SIZE.height));
		}
		return minimumButtonDimension;
	}

	public JButton getMoreLessButton() {

		if (moreLessButton == null) {
			moreLessButton = makeButton("Detail >>", 'D');
			Dimension d = getMinimumButtonSize();
			moreLessButton.setMinimumSize(d);
			moreLessButton.setPreferredSize(d);
		}
		return moreLessButton;
	}

	public JButton getReadMeButton() {

		if (readMeButton == null) {
			readMeButton = makeButton("ReadMe", 'R');
			Dimension d = getMinimumButtonSize();
			readMeButton.setMinimumSize(d);
			readMeButton.setPreferredSize(d);
		}
		return readMeButton;
	}

	public JButton getNextButton() {

		if (nextButton == null) {
			nextButton = makeButton("Next", 'N');
			Dimension d = getMinimumButtonSize();
			nextButton.setMinimumSize(d);
			nextButton.setPreferredSize(d);
		}

		return nextButton;
	}

	public JButton getPreviousButton() {

		if (previousButton == null) {
			previousButton = makeButton("Previous", 'P');
			Dimension d = getMinimumButtonSize();
			previousButton.setMinimumSize(d);
			previousButton.setPreferredSize(d);
		}

		return previousButton;
	}

	private JPanel getSouthPanel() {

		if (southPanel == null) {
			southPanel = new InstallerPanel();
			southPanel.setFocusable(false);
			southPanel.setLayout(new BorderLayout());

			southPanel.add(getButtonPanel(), BorderLayout.CENTER);
		}
		return southPanel;
	}

	public TitlePanel getTitlePanel() {
		if (titlePanel == null) {
			titlePanel = new TitlePanel(controller, true);
		}
		return titlePanel;
	}

	public void showMoreDetailText(final boolean value) {
		// True shows "Detail >>", the button's starting label, and false shows "<< Detail".
		getMoreLessButton().setText(value ? "Detail >>" : "<< Detail");
	}
}
