/*
 * Builds, on first request, the Swing components of an install progress page: a header stack of
 * bold title, subtitle, progress bar, detail label and a spacer, above a scrollable read-only text
 * pane. Each getter creates its component once and caches it in a field, so repeated calls return
 * the same instance. Building the main panel pulls in every child through these getters, and
 * buildPanel hands that main panel to the Form base class. The three text labels copy their
 * minimum and preferred size from one hidden template label, which gives each a one-line height
 * even while its text is empty.
 */
package com.lorrovia.delivery.swingui;

import com.lorrovia.delivery.logging.MessageProducer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * 
 * <p>
 * Wraps the Swing JPanel contained in the InstallProgressPanel
 * </p>
 * 
 */
public class InstallProgressPanelForm extends Form {
	
    public static final String REVISION_ID = "$Id: InstallProgressPanelForm.java,v 1.4 2006/04/12 17:16:08 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
	
	protected MessageProducer console;
	private JLabel detailField = null;

	/**
	 * This label is never added to any panel; it is only measured, as a size template for the text
	 * labels.
	 */
	private JLabel dummyLabel = null;

	private JScrollPane installDetailScroller = null;

	private JTextPane installDetailTextArea = null;

	private JPanel mainPanel = null;

	private JProgressBar progressBar = null;

	private JPanel progressPanelDetail = null;

	private JPanel progressPanelHeader = null;

	private JLabel subTitleField = null;

	private JLabel titleField = null;

	protected Container buildPanel() {
		return getMainPanel();
	}

	/**
	 * @return Returns the detailField.
	 */
	public JLabel getDetailField() {
		if (detailField == null) {
			detailField = new JLabel();
			// Minimum and preferred size both come from the template's minimum size, so the label
			// keeps a one-line height when its text is empty, while HORIZONTAL fill in the header
			// still stretches its width.
			detailField.setMinimumSize(this.getLabelTemplate()
					.getMinimumSize());
			detailField.setPreferredSize(this.getLabelTemplate()
					.getMinimumSize());
		}
		return detailField;
	}


	/**
	 * @return Returns the installDetailScroller.
	 */
	public JScrollPane getInstallDetailScroller() {
		if (installDetailScroller == null) {
			// The scroller wraps the pane returned by getInstallDetailTextArea, so both accessors
			// share one text pane instance.
			installDetailScroller = new JScrollPane(
					this.getInstallDetailTextArea());

		}
		return installDetailScroller;
	}

	/**
	 * @return Returns the installDetailTextArea.
	 */
	public JTextPane getInstallDetailTextArea() {
		if (installDetailTextArea == null) {
			installDetailTextArea = new JTextPane();
			// The pane is read-only, so lines reach it only through code writing to its
			// StyledDocument, not by typing.
			installDetailTextArea.setEditable(false);
		}
		return installDetailTextArea;
	}

	private JLabel getLabelTemplate() {
		if (dummyLabel == null) {
			// The short sample text makes the measured minimum size include one line of text
			// height; an empty label would measure smaller.
			dummyLabel = new JLabel("ABC");
		}
		return dummyLabel;
	}

	/**
	 * @return Returns the mainPanel.
	 */
	public JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setFocusable(false);

			mainPanel.setLayout(new BorderLayout());
			// There is a 10-pixel empty margin on every side. The header goes NORTH at its
			// preferred height and the detail panel takes the remaining CENTER space.
			mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			mainPanel.add(getProgressPanelHeader(), BorderLayout.NORTH);
			mainPanel.add(getProgressPanelDetail(), BorderLayout.CENTER);

		}
		return mainPanel;
	}

	/**
	 * @return Returns the progressBar.
	 */
	public JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar();
			// The default minimum is 0, so the value reads as a percentage: setValue(45) fills 45
			// of 100.
			progressBar.setMaximum(100);
		}
		return progressBar;
	}

	/**
	 * @return Returns the progressPanelDetail.
	 */
	public JPanel getProgressPanelDetail() {
		if (progressPanelDetail == null) {
			progressPanelDetail = new JPanel();
			progressPanelDetail.setFocusable(false);

			progressPanelDetail.setLayout(new BorderLayout());
			// The detail panel holds only the scroller, so hiding this panel hides the whole text
			// log while the header stays.
			progressPanelDetail.add(InstallProgressPanelForm.this
					.getInstallDetailScroller(), BorderLayout.CENTER);
		}
		return progressPanelDetail;
	}

	/**
	 * @return Returns the progressPanelHeader.
	 */
	private JPanel getProgressPanelHeader() {

		if (progressPanelHeader == null) {
			progressPanelHeader = new JPanel();
			progressPanelHeader.setFocusable(false);

			// Every child gets gridwidth REMAINDER, so each one ends its own row and the five are
			// stacked in a single column in the order added.
			progressPanelHeader.setLayout(new GridBagLayout());

			GridBagConstraints gbc = null;
			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			// The text rows are indented 2 pixels on the left while the bar uses 0. Every row
			// except the detail label and the strut leaves 7 pixels below it.
			gbc.insets = new Insets(0, 2, 7, 0);
			progressPanelHeader.add(getTitleField(), gbc);
			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			gbc.insets = new Insets(0, 2, 7, 0);
			progressPanelHeader.add(getSubTitleField(), gbc);

			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.insets = new Insets(0, 0, 7, 0);
			gbc.weightx = 1.0;
			progressPanelHeader.add(getProgressBar(), gbc);
			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			gbc.insets = new Insets(0, 2, 0, 0);
			progressPanelHeader.add(getDetailField(), gbc);

			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.weightx = 1.0;
			// A fixed 10-pixel vertical spacer separates the header rows from the detail panel
			// below.
			progressPanelHeader.add(Box.createVerticalStrut(10), gbc);

		}
		return progressPanelHeader;
	}

	/**
	 * @return Returns the subTitleField.
	 */
	public JLabel getSubTitleField() {
		if (subTitleField == null) {
			subTitleField = new JLabel();
			subTitleField.setMinimumSize(this.getLabelTemplate()
					.getMinimumSize());
			subTitleField.setPreferredSize(this.getLabelTemplate()
					.getMinimumSize());
		}
		return subTitleField;
	}

	/**
	 * @return Returns the titleField.
	 */
	public JLabel getTitleField() {
		if (titleField == null) {
			titleField = new JLabel();
			titleField.setMinimumSize(this.getLabelTemplate().getMinimumSize());
			titleField.setPreferredSize(this.getLabelTemplate()
					.getMinimumSize());
			// force bold font
			Font font = titleField.getFont();
			// The look and feel's font family and size are kept; only the style switches to bold.
			Font newFont = new Font(font.getName(), Font.BOLD, font.getSize());
			titleField.setFont(newFont);
		}
		return titleField;
	}
}
