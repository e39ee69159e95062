package com.lorrovia.delivery.swingui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * The TextDisplayForm is the JPanel used in the dialog/frame to actually display the listed messages,
 * and contains the buttons to dismiss the dialog/frame. 
 * 
 * Typically it should not be instantiated directly. Use the TextDisplayTask's showDialog() or 
 * showFrame() static methods to display a text-based message to the user.
 *
 */
public class TextDisplayForm extends Form {
    /**
     * The RCS ID of this file, which will be automatically updated whenever the file
     * is checked in.
     */
    public static final String REVISION_ID = "$Id: TextDisplayForm.java,v 1.4 2006/04/12 17:16:08 devuser Exp $"; 
    
    /**
     * The RCS tag of this file, which will be automatically updated whenever the file
     * is checked in using a sticky tag. 
     */
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $"; 

	
    
	/**
	 * The String which is displayed as the title of the border of the text area panel.
	 */
	private String borderText;
	
    /**
     * The panel containing the buttons to be displayed on the form. The individual buttons
     * are added programmatically by the TextDisplayTask class.
     */
    private JPanel buttonPanel = null;
    
    /**
     * boolean indicating whether to display the button panel or not. If false, the Exit button
     * will not be displayed.
     */
    private boolean displayButtonPanel = true;
    
    /**
     * The JPanel used by this form as its main view.
     */
    private JPanel mainPanel = null;
    
    /**
     * This JScrollPane is added to the textArea panel.
     */
    private JScrollPane scrollPane = null;
    
    /**
     * The JTextPane displaying the list of strings to the user.
     */
    private JTextPane textArea = null;
    
    /**
     * A JPanel used to get the fancy border that is displayed around the scroll pane/text view area.
     */
    private JPanel textAreaPanel = null;
    
    /**
	 * The TextDisplayForm constructor.
	 * @param displayButtonPanel true if this form will display the button panel (containing the Exit button); 
	 * false if the panel will not be displayed.
	 * @param borderText String to display as the title of the view's border.
	 */
	public TextDisplayForm(boolean displayButtonPanel, String borderText) {
		super();
		this.displayButtonPanel = displayButtonPanel;
		this.borderText = borderText;
	}
	
    /**
     * The whole view is the main panel. Building it pulls in the text area and, when enabled, the
     * button panel through the lazy getters below.
     */
    protected Container buildPanel() {
        return getMainPanel();
    }
	
    /**
     * This method initializes the buttonPanel.
     */
    public JPanel getButtonPanel() {
        // Created once on first call, so buttons the task adds before display stay on the same
        // instance the main panel later places in the south area.
        if (buttonPanel == null) {
        		buttonPanel = new JPanel();
			buttonPanel.setFocusable(false);
	        buttonPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 0, 0, 0));
	        buttonPanel.setLayout(new FlowLayout());
        }
        return buttonPanel;
    }

    /**
     * This method initializes the mainPanel.
     */
    public JPanel getMainPanel() {
        if (mainPanel == null) {
        		mainPanel = new JPanel();
			mainPanel.setFocusable(false);
	        mainPanel.setLayout(new BorderLayout());
	        mainPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
	        // Default size is 600x260. The task replaces it with 600x400 when the text counts more
	        // than ten lines.
	        mainPanel.setPreferredSize(new java.awt.Dimension(600,260));
	        mainPanel.add(getTextAreaPanel(), BorderLayout.CENTER);
	        // The flag is read only when the main panel is first built, which is why the
	        // constructor sets it first. The button panel is still created and filled by the task
	        // even when it is not shown here.
	        if (displayButtonPanel) {
	        		mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
	        }
        }
        return mainPanel;
    }

    /**
     * This method initializes scrollPane	
     */
    public JScrollPane getScrollPane() {
        if (scrollPane == null) {
        		scrollPane = new JScrollPane();
			scrollPane.setFocusable(false);
			scrollPane.setViewportView(getTextArea());
        }
        return scrollPane;
    }

    
    public JTextPane getTextArea() {
        if (textArea == null) {
            textArea = new JTextPane();
            // Read-only, so the user can select and scroll but not change the messages. Text goes
            // in through the styled document instead.
            textArea.setEditable(false);
        }
        return textArea;
    }

    public JPanel getTextAreaPanel() {
        if (textAreaPanel == null) {
            textAreaPanel = new JPanel();
            textAreaPanel.setLayout(new BorderLayout());
            // An etched titled border wraps an inner empty margin of 5 pixels on the left, bottom
            // and right, so the scroll pane stays clear of the border line. borderText is read
            // only on this first build.
            textAreaPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(
            		BorderFactory.createEtchedBorder(), borderText),
                    BorderFactory.createEmptyBorder(0,5,5,5)));
            textAreaPanel.add(getScrollPane(), BorderLayout.CENTER);
        }
        return textAreaPanel;
    }

}
