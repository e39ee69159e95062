package com.lorrovia.delivery.swingui;

import com.lorrovia.delivery.logging.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * This class takes in a List of Strings to be displayed as text in a modal JDialog or a
 * modeless JFrame, with buttons that close the window when selected.
 * 
 * Whenever a String starts with "Error:" or "Fatal:", it will be displayed in red. For all other
 * Strings (including those that start with "Warning:" or "Info:"), the text will be displayed 
 * in the default color.
 */
public class TextDisplayTask extends Task {
	 
    /**
     * The RCS ID of this file, which will be automatically updated whenever the file
     * is checked in.
     */
    public static final String REVISION_ID = "$Id: TextDisplayTask.java,v 1.5 2006/04/12 17:16:08 devuser Exp $"; 
    
    /**
     * The RCS tag of this file, which will be automatically updated whenever the file
     * is checked in using a sticky tag. 
     */
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $"; 
	
    /**
	 * Reference to the dialog, if one is active. 
	 */
    private JDialog dialog = null;
    
    /**
	 * Reference to the frame, if one is active. This must be set if the dialog is not the parent.
	 */
    private JFrame frame = null;
    
    /**
	 * Labels of the buttons to display on the view.
	 */
    private String[] options;
    
    /**
	 * Internal hashtable linking button names to JButton instances on the form.
	 */
    private Hashtable optionTable;
    
    /**
	 * int indicating which option has been selected.
	 */
    private int selectedOption;
    
    /**
     * Must run before pack(), because pack() sizes the window from the main panel's preferred
     * size. A null parent centres the window on the screen.
     */
    private static void buildPanel(final TextDisplayTask textDisplayTask, Window window, Component parent, Container contentPane, List textList){
        contentPane.setLayout(new BorderLayout());
        contentPane.add(textDisplayTask.getPanel());
        
        // For example, eleven non-empty strings without embedded newlines count as 11 and get
        // 600x400; ten keep the default size.
        if (numberOfLines(textList) > 10) {
            Dimension d = new Dimension(600, 400);
            textDisplayTask.getTaskForm().getMainPanel().setPreferredSize(d);
        }
        window.pack();
        window.setLocationRelativeTo(parent);
    }
    
    /**
	 * Loads the text from the textList into the passed JTextPane.
	 * In order to highlight the error messages in red, this method needs to take in a JTextPane.
     * It also accepts no string to color mapping.  Only red for errors and the default color for all others.
	 * @param textPane JTextPane to which text will be appended.
	 * @param textList List<String> of strings to be loaded into the JTextPane.
	 * @param scrollToEnd boolean which indicates whether the dialog should scroll to the end of the
	 * list when complete (if true), or should remain at the beginning of the list (if false).
	 */
	private static void loadTextArea(JTextPane textPane, final List textList, boolean scrollToEnd) {
		// Create the stylized document.
        StyledDocument doc = (StyledDocument)textPane.getStyledDocument();

		for (int i=0; i<textList.size(); i++) {
            // Elements must be non-null Strings. Anything else fails the cast, and null fails at
            // startsWith.
            String line = (String) textList.get(i);
            
			// Create an attribute set with the default color.  
			MutableAttributeSet attrSet = new SimpleAttributeSet();
			// If the string starts with "Error:" or "Fatal:", set the color to red.
 			if (line.startsWith("Error:") || line.startsWith("Fatal:")) {
				// The prefix test is case-sensitive and anchored at the start, so "error:" or a
				// leading space keeps the default color.
				StyleConstants.setForeground(attrSet, Color.red); 
            }
			// Insert the string at the end of the document.
			try {
				// Appending at getLength() keeps list order. The added newline puts each string on
				// its own line, so the document always ends with a newline.
				doc.insertString(doc.getLength(), line + "\n", attrSet);
			} catch(BadLocationException e){
            // A failed insert is only logged, and the remaining strings still load.
            console.info(new Message(e.getLocalizedMessage()));
			}
			// Scroll to the bottom of the text pane.
            textPane.setCaretPosition(doc.getLength());
		}
		
		// Set the caret back to the beginning of the pane if needed.
		if (scrollToEnd) {
			textPane.setCaretPosition(textPane.getDocument().getLength());	
		}
        else{
            // The loop left the caret at the end, so resetting it to 0 scrolls the view back to
            // the first line.
            textPane.setCaretPosition(0);
        }
	}
	
	
	/**
	 * Returns the number of lines of scrolling to be displayed for the passed List of Strings.
	 * @param textList The List<String> of Strings.
	 * @return int representing the number of lines will need to be scrolled.
	 */
	private static int numberOfLines(List textList) {
		// Counts one for each non-empty string plus one for each '\n' in it. Wrapped lines are not
		// counted. Examples: "a\nb" gives 2, "a\n" gives 2, "\n" gives 2, and "" gives 0.
		int lines = 0;
		
		for (int i=0; i<textList.size(); i++) { 
            String line = (String) textList.get(i);
            
            if (line.length() > 0) {
    			lines++;	// increment for the line itself.	
            }
			
			int index = -1;
			while (index+1 < line.length()) {	
				index = line.indexOf((char)10, index+1);	// check for a \n
				if (index == -1) {
					break;	// if there's no more newlines that word wrap will take care of
				}
				lines++;	// if \n is at the end of the line, this will still catch it
			}
		}
		
		return lines;	// return the number of lines going to be displayed.
	}
	
    /**
     * With the single "Exit" option, the returned index is always 0.
     */
    public static int showDialog(String windowTitle, Component parent, List textList, boolean scrollToEnd, String borderText) {
        return showDialog(windowTitle, parent, textList, new String[]{"Exit"}, scrollToEnd, borderText);
    }

    	/**
	 * Open a modal dialog and display the passed List<String> 
    	 * with a list of Strings.
    	 * 	
	 * @param windowTitle String which will be displayed as the title of the dialog.
	 * @param parent Component to act as the parent for the dialog- will position against it for display.
	 * @param textList List<String> of Strings to be appended to the text area.
	 * @param options the options to show in the dialog (eg. {"Retry", "Cancel"}).
	 * @param scrollToEnd boolean which indicates whether the dialog should scroll to the end of the
	 * list when complete (if true), or should remain at the beginning of the list (if false).
	 * @return the index in options of the option selected.
	 */
    public static int showDialog(String windowTitle, Component parent, List textList, String[] options, boolean scrollToEnd, String borderText) {

    	// No owner frame; parent is used only for positioning. Being modal, setVisible(true) below
    	// blocks the caller.
    	JDialog dialog = new JDialog((Frame) null, windowTitle, true);	// create a modal dialog.
    	
    	final TextDisplayTask textDisplayTask = 
    		new TextDisplayTask(dialog, true, borderText, options);       	// start a new dialog 
		// The title-bar close does nothing, so only an option button can close the dialog, and the
		// index is set before setVisible returns.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    	buildPanel(textDisplayTask, dialog, parent, dialog.getContentPane(), textList);

    	// Set the layout for the passed JDialog and add the form to it.
    	dialog.getContentPane().setLayout(new BorderLayout());
    	dialog.getContentPane().add(textDisplayTask.getPanel());
        
    	// If the number of lines in the dialog is greater than what can be shown,
    	// modify the size on the form.
    	if (numberOfLines(textList) > 10) {
            // Set before pack() so the window is sized to the larger view.
            Dimension d = new Dimension(600, 400);
            textDisplayTask.getTaskForm().getMainPanel().setPreferredSize(d);
    	}
    		
    	dialog.pack();
    	dialog.setLocationRelativeTo(parent);
    	
        // options must be non-empty, or this throws ArrayIndexOutOfBoundsException. Its first
        // label's button becomes the default button triggered by Enter. Labels should be unique:
        // the table keeps only the last button per label, so that button gets every listener for
        // the label.
        JButton defaultButton = textDisplayTask.getButton(options[0]);
        dialog.getRootPane().setDefaultButton(defaultButton);
        defaultButton.requestFocus();
        
    	dialog.addWindowListener(new WindowAdapter() {
		public void windowOpened(WindowEvent e) {
		    // Text loads on windowOpened, after pack() and positioning, so the window size comes
		    // from the preferred size and not from the text.
		    TextDisplayTask.loadTextArea(textDisplayTask.getTaskForm().getTextArea(), textList, scrollToEnd);
		}
    	});
    	
    	// Blocks until a button disposes the dialog. Only then is the selected index read.
    	dialog.setVisible(true);
    	
        return textDisplayTask.getSelectedOption();
    }

    /**
     * Wraps the string as a one-element list. Its embedded '\n' characters still count toward the
     * ten-line threshold.
     */
    public static int showDialog(String windowTitle, Component parent, String text, boolean scrollToEnd,
            String borderText) {
        List list = new ArrayList();
        list.add(text);
        return showDialog(windowTitle, parent, list, scrollToEnd, borderText);
    }

    /**
	 * Open a modal dialog displaying the passed String.
	 *  
	 * @param windowTitle String which will be displayed as the title of the dialog.
	 * @param parent Component to act as the parent for the dialog- will position against it for display.
	 * @param text String to be appended to the text area.
	 * @param options the options to show in the dialog (eg. {"Retry", "Cancel"}).
	 * @param scrollToEnd boolean which indicates whether the dialog should scroll to the end of the
	 * text when complete (if true), or should remain at the beginning (if false).
	 * @return the index in options of the option selected.
	 */
    public static int showDialog(String windowTitle, Component parent, String text, String[] options, boolean scrollToEnd, String borderText) {
        List list = new ArrayList();
        list.add(text);
        return showDialog(windowTitle, parent, list, options, scrollToEnd, borderText);
    }
    
    /**
	 * Open a modeless JFrame displaying the passed List of Strings.
	 *  
	 * @param windowTitle String which will be displayed as the title of the frame.
	 * @param parent JFrame to act as the parent for the frame- will position against it for display.
	 * @param textList List<String> of Strings to be appended to the text area.
	 * @param scrollToEnd boolean which indicates whether the frame should scroll to the end of the
	 * list when complete (if true), or should remain at the beginning of the list (if false).
	 * @return Frame referencing the frame opened (so that it can be disposed if needed).
	 */
    public static JFrame showFrame(String windowTitle, JFrame parent, List textList, boolean scrollToEnd, String borderText) {
        // Modeless: this method returns right after setVisible without waiting for a button. The
        // caller gets the frame so it can dispose it later.
        final JFrame frame = new JFrame(windowTitle);	// create a modeless frame
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        
        String [] options = {"Exit"};
        final TextDisplayTask textDisplayTask = new TextDisplayTask(frame, true, borderText, options); 
        buildPanel(textDisplayTask, frame, parent, frame.getContentPane(), textList);

     	JButton defaultButton  = textDisplayTask.getButton(options[0]);
        frame.getRootPane().setDefaultButton(defaultButton);
        defaultButton.requestFocus();
        
	    frame.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
			 	TextDisplayTask.loadTextArea(textDisplayTask.getTaskForm().getTextArea(), textList, scrollToEnd);
			}
	    });    	
    	
	    // If the main window is closed with this one open, make sure this closes as well.
    	parent.addWindowListener(new WindowAdapter()	{
    		// Fires only when the parent is disposed, not on a mere close request. parent must be
    		// non-null, or the listener registration throws NullPointerException.
    		public void windowClosed(WindowEvent e)
    		{
        		frame.dispose();
    		}
    	});
    	
        frame.setVisible(true);
        
        return frame;
    }
    
    /**
     * Constructs a new TextDisplayTask with the given list of option label names.
     * When the user selects one of the options, that will close the dialog. 
     * Clients are responsible for checking on which button was pressed after the
     * dialog is closed (by using the getSelectedOption() method).
     * 
     * @param dialog the JDialog for which this class is helping to display messages.
     * @param displayButtonPanel true if the button panel should be displayed, false if not.
     * @param options array of String labels for each of the buttons that need to be added
     */
    public TextDisplayTask(JDialog dialog, boolean displayButtonPanel, String borderText, String[] options) {
    		// initialize() must run before addFormListeners(), because listeners are attached to
    		// the buttons it puts into optionTable.
    		super(new TextDisplayForm(displayButtonPanel, borderText));
        this.dialog = dialog;
        this.options = options;
        this.initialize();
		this.addFormListeners();
    }
    
    /**
     * Constructs a new TextDisplayTask with the given list of option label names.
     * When the user selects one of the options, that will close the frame. 
     * Clients are responsible for checking on which button was pressed after the
     * frame is closed (by using the getSelectedOption() method).
     * 
     * @param frame the JFrame for which this class is helping to display messages.
     * @param options array of String labels for each of the buttons that need to be added
     */
    public TextDisplayTask(JFrame frame, boolean displayButtonPanel, String borderText, String[] options) {
    		super(new TextDisplayForm(displayButtonPanel, borderText));
        this.frame = frame;
        this.options = options;
        this.initialize();
		this.addFormListeners();
    }
    
    /** 
     * Hooks up a default action listener for each of the buttons so that when the
     * user selects one of the options, it saves the selected option and closes the
     * dialog.
     */
    private void addFormListeners() {
        //create actions
        for (int i=0; i<options.length; i++) {
            JButton button = getButton(options[i]);
            final int optionNumber = i;
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                		// Stored before disposing, so a caller blocked in showDialog reads this
                		// index once the dialog closes.
                		setSelectedOption(optionNumber);
                		
                		// Throw a runtime exception if both the frame and dialog are somehow null.
                		if (dialog == null && frame == null) {
                			throw new RuntimeException("both frame and dialog are null");
                		}
                		
						if (dialog != null) {
							dialog.dispose();
						}
						
						if (frame != null) {
							frame.dispose();
						}
                }
            });
        }
    }
    
    /**
     * Returns a JButton representing the given option name. 
     * 
     * @param option the String name of the option for which you want the button.
     * @return the JButton representing the given option.
     */
    JButton getButton(String option) {
        // Returns null for a label that is not in options.
        return (JButton) optionTable.get(option);
    }
    
    /**
     * Returns an integer representation of the option selected, where the numbers start
     * at 0, and correspond to the indices of the buttons in the String[] that was used
     * to construct the dialog.
     * 
     * @return an integer representation of the option selected.
     */
    public int getSelectedOption() {
        return selectedOption;
    }
    
    /**
     * Typesafe method for accessing the form for this task.
     * 
     * @return TextDisplayForm instance for use by this task.
     */
    TextDisplayForm getTaskForm() {
    		// The cast holds because both constructors pass a TextDisplayForm to super.
    		return (TextDisplayForm)getForm();
    }
    
    /**
     * Fills in the various data structures.
     */
    private void initialize() {
        // Buttons are added in array order, so panel order matches the option indices that
        // getSelectedOption() returns.
        optionTable = new Hashtable();
        for (int i=0; i<options.length; i++) {
            JButton button = new JButton(options[i]);
            getTaskForm().getButtonPanel().add(button);
            optionTable.put(options[i], button);
        }
    }
    
    private void setSelectedOption(int option) {
        selectedOption = option;
    }
}
