package com.lorrovia.delivery.swingui;

import com.lorrovia.delivery.logging.Message;

import java.awt.BorderLayout;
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
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * This class is used to control the display and functionality of the text display form. This form can be used
 * for displaying scrolling report type messages.
 */
public class TextDisplayTask extends Task implements UX
{
    private JDialog dialog = null; // the dialog for the task
    private JFrame frame = null; // the frame for the task
    private String[] options; // Set of option names

    private Hashtable<String,JButton> optionTable; // A table keyed by OptionNames that hold references to
                                               // the button for that option
    
    private int selectedOption; // The last index that was chosen
    
    
    private static void buildPanel(TextDisplayTask textDisplayTask, Window window, Component parent, Container contentPane,
                                   List<String> textList)
    {
        contentPane.setLayout(new BorderLayout());

        // Add the panel of the wizard
        contentPane.add(textDisplayTask.getPanel());
        
        /* 
         * Enlarge the panel for long text, then pack first and
         * setLocationRelativeTo the parent afterwards.
         */
        if (numberOfLines(textList) > 10)
        {
            Dimension d = new Dimension(600, 400);
            textDisplayTask.getTaskForm().getMainPanel().setPreferredSize(d);
        }
        window.pack();
        window.setLocationRelativeTo(parent);
    }

    
    private static void loadTextArea( JTextPane textPane, List<String> textList, boolean scrollToEnd )
    {
        StyledDocument doc = textPane.getStyledDocument();
        for ( int i = 0; i < textList.size(); i++ )
        {
            String line = (String) textList.get( i );
       
            // set the foreground, background and font for the line
            MutableAttributeSet attrSet = new SimpleAttributeSet();
            StyleConstants.setForeground( attrSet, FOREGROUND_COLOUR );
            StyleConstants.setBackground( attrSet, BACKGROUND_COLOUR );
            StyleConstants.setFontFamily( attrSet, UX.NORMAL_TEXT_FONT.getFamily() );
            StyleConstants.setFontSize( attrSet, UX.NORMAL_TEXT_FONT.getSize() );

            // If any of the lines start with Fatal: or Error: they are highlighted in ruby.
            if (line.startsWith("Error:") || line.startsWith("Fatal:"))
            {
                StyleConstants.setForeground(attrSet, COLOUR_RUBY );    
            }
            
            try
            {
                doc.insertString( doc.getLength(), line + "\n", attrSet );
            }
            catch ( BadLocationException e )
            {
                console.info( new Message(e.getLocalizedMessage()));
            }
            textPane.setCaretPosition(doc.getLength());
        }
        // put the cursor at the end if requested, otherwise at the beginning
        if ( scrollToEnd )
        {
            textPane.setCaretPosition( textPane.getDocument().getLength() );
        }
        else
        {
            textPane.setCaretPosition( 0 );
        }
    }
    
    /**
     * count the number of lines in the collection of lines
     * @param textList List of strings to count
     * @return the number of lines
     */
    private static int numberOfLines(List<String> textList)
    {
        int lines = 0;
        for (int i = 0; i < textList.size(); i++)
        {
            String line = (String) textList.get(i);
            if (line.length() > 0)
                lines++;
            int index = -1;
            while (index + 1 < line.length())
            {
                index = line.indexOf('\n', index+1);
                if (index == -1)
                    break;
                lines++;
            }
        }
        return lines;
    }
    
    
    /**
     * Show a modal dialog containing a list of strings displayed as lines in a multi line display. Note: this
     * will pass back only the Exit option as the selected option - which is the equivalent of [ok]
     * @param windowTitle the title of the window
     * @param parent the parent component
     * @param textList the list of strings to display
     * @param scrollToEnd true if the text needs to be scrolled to the end
     * @param borderText the text to put in the border around the text area
     * @return the index of the selected option
     */
    public static int showDialog(String windowTitle, Component parent, List<String> textList, boolean scrollToEnd, String borderText)
    {
        return showDialog( windowTitle, parent, textList, new String[] {"Exit"}, scrollToEnd, borderText);        
    }


    /**
     * Show a modal dialog containing a list of strings displayed as lines in a multi line display
     * @param windowTitle the title of the window
     * @param parent the parent component
     * @param textList the list of strings to display
     * @param options the labels of the buttons to display. The first option is the default option if the user
     *                hits return. If there is only one option, it is selected if the user hits the close [X]
     *                button on the window.
     * @param scrollToEnd true if the text needs to be scrolled to the end
     * @param borderText the text to put in the border around the text area
     * @return the index of the button that was pressed in options.
     */
    public static int showDialog(String windowTitle, Component parent, List<String> textList, String[] options, boolean scrollToEnd, String borderText)
    {
        final JDialog dialog = new JDialog( (Frame)null, windowTitle, true );
        final TextDisplayTask textDisplayTask = new TextDisplayTask( dialog, true, borderText, options );

        dialog.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );

        buildPanel(textDisplayTask, dialog, parent, dialog.getContentPane(), textList);
        dialog.getContentPane().setLayout(new BorderLayout());

        // Add the panel of the wizard
        dialog.getContentPane().add( textDisplayTask.getPanel() );

        dialog.setMinimumSize( UX.MIN_POPUP_WINDOW_SIZE );
        /* 
         * Enlarge the panel for long text, then pack first and
         * setLocationRelativeTo the parent afterwards.
         */
        if (numberOfLines(textList) > 10)
        {
            Dimension d = new Dimension(600, 400);
            textDisplayTask.getTaskForm().getMainPanel().setPreferredSize(d);
        }
        dialog.pack();
        dialog.setLocationRelativeTo( parent );

        final JButton defaultButton = (JButton)textDisplayTask.getButton( options[0] );
        dialog.getRootPane().setDefaultButton( defaultButton );
        defaultButton.requestFocus();

        dialog.addWindowListener( new WindowAdapter()
            {
                @Override
                public void windowOpened( WindowEvent e )
                {
                    loadTextArea( textDisplayTask.getTaskForm().getTextArea(), textList, scrollToEnd );
                }
            } );

        // show the dialog - if the user clicked on a button, the selected option
        // holds its index, otherwise it stays 0
        dialog.setVisible( true );

        return textDisplayTask.getSelectedOption();
    }


    /**
     * show a dialog containing a single string
     * @param windowTitle the title for the window
     * @param parent the parent component for this dialog
     * @param text the text to put in the dialog
     * @param borderText the text to put in the border around the text area
     * @return the option selected. Note that for a single option, this will return 0 if the user
     * selected the close window [x] or if the user selected the 0th option
     */
    public static int showDialog(String windowTitle, Component parent, String text, boolean scrollToEnd, String borderText)
    {
        List<String> list = new ArrayList<String>();
        list.add(text);
        return showDialog(windowTitle, parent, list, scrollToEnd, borderText);
    }


    /**
     * show a dialog containing a single string
     * @param windowTitle the title for the window
     * @param parent the parent component for this dialog
     * @param text the text to put in the dialog
     * @param options the array of options to use for this dialog
     * @param borderText the text to put in the border around the text area
     * @return the option selected. Note that for a single option, this will return 0 if the user
     * selected the close window [x] or if the user selected the 0th option
     */
    public static int showDialog(String windowTitle, Component parent, String text, String[] options, boolean scrollToEnd, String borderText)
    {
        List<String> list = new ArrayList<String>();
        list.add(text);
        return showDialog(windowTitle, parent, list, options, scrollToEnd, borderText);
    }

    /**
     * Show a frame containing a list of strings displayed as lines in a multi line display
     * @param windowTitle the title of the frame
     * @param parent the parent frame
     * @param textList the list of strings to display
     * @param scrollToEnd true if the text needs to be scrolled to the end
     * @param borderText the text to put in the border around the text area
     * @return the JFrame that got created
     */
    public static JFrame showFrame( String windowTitle, final JFrame parent, final List<String> textList, boolean scrollToEnd,
                                    String borderText )
    {
        final JFrame frame = new JFrame( windowTitle );

        frame.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
        frame.setBackground( BACKGROUND_COLOUR );
        frame.setForeground( FOREGROUND_COLOUR );

        frame.setMinimumSize( UX.MIN_POPUP_WINDOW_SIZE );
        
        // A single Exit button is enough.
        String[] options = new String [] {"Exit"};
        final TextDisplayTask textDisplayTask = new TextDisplayTask( frame, true, borderText, options );
        
        buildPanel(textDisplayTask, frame, parent, frame.getContentPane(), textList);

        final JButton defaultButton = (JButton)textDisplayTask.getButton( options[0] );
        frame.getRootPane().setDefaultButton( defaultButton );
        defaultButton.requestFocus();

        frame.addWindowListener( new WindowAdapter()
            {
                @Override
                public void windowOpened( WindowEvent e )
                {
                    loadTextArea(textDisplayTask.getTaskForm().getTextArea(), textList, scrollToEnd);
                }
            } );

        // Make sure that if the parent goes away, the child frame follows.
        parent.addWindowListener( new WindowAdapter()
            {
                @Override
                public void windowClosed( WindowEvent e )
                {
                    frame.dispose();
                }
            } );

        frame.setVisible( true );

        return frame;
    }

    
    
    /**
     * Constructor for a TextDisplayTask.
     */
    public TextDisplayTask(JDialog dialog, boolean displayButtonPanel, String borderText, String[] options)
    {
        super(new TextDisplayForm(displayButtonPanel, borderText));
        
        this.dialog = dialog;
        this.options = options;
        
        initialize();
        addFormListeners();
    }
     
     
    /**
     * Constructor for a TextDisplayTask.
     */
    public TextDisplayTask(JFrame frame, boolean displayButtonPanel, String borderText, String[] options)
    {
        super(new TextDisplayForm(displayButtonPanel, borderText));
        
        this.frame = frame;
        this.options = options;
        
        initialize();
        addFormListeners();
    }


    /**
     * add listeners for form actions
     */
    private void addFormListeners()
    {
        // Add in an action for each of the buttons to their respective option numbers
        for ( int i = 0; i < options.length; i++ )
        {
            // Get the button, set its ActionListener to set the SelectedOption 
            final JButton button = getButton( options[i] );
            final int optionNumber = i;
            button.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    TextDisplayTask.this.setSelectedOption( optionNumber );
                    if ( dialog == null && frame == null)
                        throw new RuntimeException("both frame and dialog are null");
                    if ( dialog != null)
                       dialog.dispose();
                    if ( frame != null)
                       frame.dispose();
                }
            } );
        }


    }


    /*
     * Get the button for the given option
     */
    JButton getButton(String option)
    {
        return (JButton)this.optionTable.get(option);
    }


    public int getSelectedOption()
    {
        return selectedOption;
    }
    

    /*
     * This method is used to get the task form.
     */
    TextDisplayForm getTaskForm()
    {
        return(TextDisplayForm)getForm();

    }


    /*
     * Initialize the buttons for the dialog
     */
    private void initialize()
    {
        optionTable = new Hashtable<String,JButton>();
        // add the buttons to the table and to the panel
        for (int i = 0; i < options.length; i++)
        {
            JButton button = new InstallerButton(options[i]);
            button.setMnemonic(findValidMnemonic(options[i]));

            getTaskForm().getButtonPanel().add(button);
            optionTable.put(options[i], button);
        }
    }


    /*
     * Find a valid mnemonic for the given string - meaning don't return a character that some other
     * button is already using. If we can't find one at all, return the null char.
     */
    private char findValidMnemonic(String s)
    {
        // convert the string to all uppercase so that we don't have to worry about lots of
        // uppercase/lowercase comparing
        s = s.toUpperCase();
        
        // if we're down to an empty string, we've peeled off a char for every
        // letter and still couldn't find a mnemonic that's not already being used,
        // so we return the null char
        if (s.length() <= 0)
        {
            return '\u0000';
        }
        
        // Loop over all of the keys of the option table (the keys are the option strings)
        for (Iterator<String> keys = optionTable.keySet().iterator(); keys.hasNext();)
        {
            char i = (char)((JButton)optionTable.get(keys.next())).getMnemonic();

            // check to see if the first character of the supplied string matches any of the
            // mnemonics of the buttons
            if (i == s.charAt(0))
            {
                return findValidMnemonic(s.substring(1)); // Starts looking from the 2nd char on...
            }

        }

        // we get to here, we've found a mnemonic that's not already in use
        return s.charAt(0);
    }


    private void setSelectedOption(int optionNumber)
    {
        this.selectedOption = optionNumber;
    }

}
