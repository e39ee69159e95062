/*
 * Drives the install progress page. It creates its own InstallProgressPanelForm, starts with the
 * detail log hidden, and appends log lines to the form's text pane, showing lines that start with
 * "Error:" or "Fatal:" in red. Showing or hiding the log toggles the detail panel's visibility and
 * revalidates the main panel so the layout reflows.
 */
package com.lorrovia.delivery.swingui;

import com.lorrovia.delivery.logging.Message;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class InstallProgressPanelTask extends WizardPanelTaskBase {
    public static final String REVISION_ID = "$Id: InstallProgressPanelTask.java,v 1.5 2006/04/12 17:16:08 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
	
	public InstallProgressPanelTask() {
		super(new InstallProgressPanelForm());
		this.initialize();
		this.addListeners();

	}

	private void addListeners() {

	}

	public void appendDetail(String detail) {

		// Blank or whitespace-only lines are dropped; detail must be non-null.
		if (detail.trim().length() <= 0)
			return;

		JTextPane textPane = this.getTaskForm().getInstallDetailTextArea();
		StyledDocument doc = textPane.getStyledDocument();

		MutableAttributeSet attrSet = new SimpleAttributeSet();

		/*
		 * Error and fatal lines are shown in red.
		 */

		if (detail.startsWith("Error:") || detail.startsWith("Fatal:")) {
			StyleConstants.setForeground(attrSet, Color.red);

		}

		/*
		 * Append the line to the end of the detail text pane.
		 */
		try {
			// Inserting at doc.getLength() appends after the existing text, and the added newline
			// keeps each detail on its own line, so "Error: x" is stored as "Error: x\n" in red.
			doc.insertString(doc.getLength(),
					new StringBuffer().append(detail).append("\n").toString(),
					attrSet);
		} catch (BadLocationException e) {
			// A failed insert is reported to the console and does not stop the caret update below.
			console.info(new Message(e.getLocalizedMessage()));
		}

		// Moving the caret to the end makes the scroll pane follow the newest line.
		textPane.setCaretPosition(doc.getLength());

	}

	public InstallProgressPanelForm getTaskForm() {
		return (InstallProgressPanelForm) this.getForm();
	}

	private void initialize() {

		this.getTaskForm().getProgressPanelDetail().setVisible(false);

	}

	public boolean isShowingDetail() {
		return this.getTaskForm().getProgressPanelDetail().isVisible() ? true
				: false;
	}

	public void setShowDetail(boolean value) {

		// Nothing is done when the requested state already holds.
		if (value == this.isShowingDetail())
			return;

		this.getTaskForm().getProgressPanelDetail().setVisible(value);
		// validate recomputes the layout so the header and the log share the space after the
		// visibility change.
		this.getTaskForm().getMainPanel().validate();

	}

	public void setupPanel() {

	}

}
