/*
 * Builds the summary page view as a chain of nested components: a read-only, non-focusable HTML
 * editor pane inside a scroll pane, inside a panel with a 10-pixel empty margin, inside the main
 * panel. Each getter creates its component on the first call and caches it, and building the main
 * panel creates the whole chain.
 */
package com.lorrovia.delivery.swingui;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SummaryPanelForm extends Form {
    public static final String REVISION_ID = "$Id: SummaryPanelForm.java,v 1.3 2006/04/12 17:16:08 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
	
	private JPanel mainPanel = null;

	private JEditorPane summaryEditorPane = null;

	private JPanel summaryPanel = null;

	private JScrollPane summaryScroller = null;

	protected Container buildPanel() {
		return getMainPanel();
	}

	/**
	 * @return Returns the mainPanel.
	 */
	public JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setFocusable(false);

			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(getSummaryPanel(), BorderLayout.CENTER);
			
		}
		return mainPanel;
	}
	/**
	 * @return Returns the summaryEditorPane.
	 */
	public JEditorPane getSummaryEditorPane() {
		if (summaryEditorPane == null) {
			// The pane starts with the text/html content type and empty text, so later setText
			// calls are parsed as HTML.
			summaryEditorPane = new JEditorPane("text/html", "");	
			summaryEditorPane.setFocusable(false);

			summaryEditorPane.setEditable(false);
		}
		return summaryEditorPane;
	}

	/**
	 * @return Returns the summaryPanel.
	 */
	private JPanel getSummaryPanel() {
		if (summaryPanel == null) {
			summaryPanel = new JPanel();
			summaryPanel.setFocusable(false);

			summaryPanel.setLayout(new BorderLayout());
			// The border gives the scroller a 10-pixel gap on every side within the main panel's
			// CENTER area.
			summaryPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			summaryPanel.add(this.getSummaryScroller(), BorderLayout.CENTER);
		}
		return summaryPanel;
	}

	/**
	 * @return Returns the summaryScroller.
	 */
	public JScrollPane getSummaryScroller() {
		if (summaryScroller == null) {
			summaryScroller = new JScrollPane(getSummaryEditorPane());
		}
		return summaryScroller;
	}

}
