/*
 * Renders an array of interview nodes as a Swing wizard page, one sub-panel at a time. Each
 * InterviewPanel node opens a sub-panel that holds the nodes after it, up to the next
 * InterviewPanel. buildPanel walks those nodes and records each checkValid result in the shared
 * conditions array. It turns visible questions into widgets wrapped in ComponentBinding objects,
 * turns annotations into HTML labels, and lets other nodes act on the context. Binding listeners
 * write edits back into the questions and then rebuild the panel or recompute its defaults.
 * validateCurrentPanel checks and saves answers on a worker thread and reports back on the event
 * thread; panels with no active questions that pass verification are skipped unless the install
 * type answer is INSTALL_FULL.
 */
package com.lorrovia.delivery.interview.swingui;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.interview.InterviewAnnotation;
import com.lorrovia.delivery.interview.InterviewClient;
import com.lorrovia.delivery.interview.InterviewContext;
import com.lorrovia.delivery.interview.InterviewNode;
import com.lorrovia.delivery.interview.InterviewOption;
import com.lorrovia.delivery.interview.InterviewPanel;
import com.lorrovia.delivery.interview.InterviewQuestion;
import com.lorrovia.delivery.interview.InterviewType;
import com.lorrovia.delivery.interview.InterviewValidation;
import com.lorrovia.delivery.swingui.InstallerComboBox;
import com.lorrovia.delivery.swingui.InstallerLabel;
import com.lorrovia.delivery.swingui.InstallerPasswordField;
import com.lorrovia.delivery.swingui.InstallerTextField;
import com.lorrovia.delivery.swingui.JYesNoField;
import com.lorrovia.delivery.swingui.PanelValidationListener;
import com.lorrovia.delivery.swingui.TextDisplayTask;
import com.lorrovia.delivery.swingui.UX;
import com.lorrovia.delivery.swingui.WizardPanelTaskBase;
import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.TextUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Interview panel implementation.
 * 
 */
public class InterviewPanelTask extends WizardPanelTaskBase
{
	/**
	 * Answer store, written with answers.save() after each round of value checks that passes in
	 * validateCurrentPanel or verifyAnswers.
	 */
	protected Answers answers;

	/**
	 * Holds the bindings of the widgets now shown and the node range of the current sub-panel; its
	 * binding list is replaced on every rebuild.
	 */
	protected ComponentBindingManager componentBindingManager;

	/**
	 * One entry per node, parallel to nodes, filled in by checkValid as the nodes are walked. The
	 * whole array is passed to each checkValid call, and entry 0 is set to VALID before the first
	 * build.
	 */
	protected InterviewContext.Condition[] conditions;
	protected InterviewContext context;
	/**
	 * Widget that gets focus after a build: the node named by nodeInFocus, or else the first
	 * question widget; null when the panel has no question widget. It is the last focus fallback
	 * after a validation dialog.
	 */
	protected JComponent defaultFocusableComponent; 
	
	/**
	 * While false, fireActionStatusChanged drops events; enablePanelComponents sets it, so status
	 * events are muted while the widgets are disabled for validation.
	 */
	protected boolean fireActionStatusEvents = true;
	/**
	 * True while the panel shown is followed by another panel that getInterviewPanelNodeIndex can
	 * find, and the shown panel was not itself marked as skipped.
	 */
	protected boolean hasNextSubPanel = false;
	/**
	 * Set during a build when the sub-panel holds at least one valid optional question, shown or
	 * not.
	 */
	protected boolean hasOptional = false;
    /**
     * Supplies nodes, answers and sizes for the second constructor; null after the first
     * constructor, and setupPanel then does nothing.
     */
    protected InterviewClient client;
	/**
	 * Pixel width limit for question labels; makeHTMLLabel wraps the text at this width.
	 */
	protected int maxLabelWidth;
	protected InterviewNode[] nodes;
	protected String panelTitle, panelSubTitle;
	/**
	 * Annotation labels are sized to 90 percent of this width.
	 */
	protected int preferredPanelWidth;
    /**
     * When true, optional questions get widgets; when false, they only act on the context and stay
     * hidden. Changing it through setShowMore rebuilds the current panel.
     */
    protected boolean showMore;
    /**
     * Chooses JYesNoField over JCheckBox for boolean questions; no code shown here sets it to
     * false.
     */
    protected boolean useYesNoField = true;

    // false when no panel could be found to display.
    protected boolean hasAValidPanel = true;
    // false after a validation failure; all questions are then shown.
    protected boolean panelValidated = true;
    /**
     * Set during a build when at least one question widget is added; while it is true, shouldSkip
     * never skips the panel.
     */
    protected boolean hasActiveQuestions = false;
	
	/**
	 * Wraps an option so the combo box shows its display text and getComponentValue can get the
	 * option's value back.
	 */
	protected static class ComboBoxItem
	{
		InterviewOption option;
		public ComboBoxItem(InterviewOption theOption)
		{
			option = theOption;
		}
		public InterviewOption getOption()
		{
			return option;
		}
		public String toString()
		{
			// Falls back to the raw value when the display text is null or only whitespace, so an
			// option with a value never shows as an empty row.
			if (option.getDisplay() != null && option.getDisplay().trim().length() > 0)
				return option.getDisplay();
			return option.getValue();
		}
	}
	
	/**
	 * Ties one widget, and its browse button if it has one, to the question and node index it
	 * edits. It installs listeners that write edits back into the question through putValue.
	 */
	protected class ComponentBinding
	{
		JButton browseButton;
		public JComponent component;
		/**
		 * Starts true and is cleared once the value passes putValue, so later validation passes
		 * skip it. setQuestionStatus sets it again when the value becomes invalid.
		 */
		public boolean needsValidation = true;
		int nodeIndex;
		InterviewPanelTask panelTask;
		public InterviewQuestion question;
		
		public ComponentBinding(JComponent theComponent, JButton theBrowseButton, InterviewQuestion theQuestion, int theNodeIndex)
		{
			panelTask = InterviewPanelTask.this;
			component = theComponent;
			browseButton = theBrowseButton;
			question = theQuestion;
			nodeIndex = theNodeIndex;
			
			// Listeners are attached in the constructor, so each binding made by buildWidget
			// reacts to edits from the moment it exists.
			addListeners();
		}
		
		private void addListeners()
		{
			// For combo boxes the hook is the model's contentsChanged event, which
			// DefaultComboBoxModel fires when the selection changes; the item listener added below
			// does nothing.
			if (component instanceof JComboBox)
			{
				InstallerComboBox comboBox = (InstallerComboBox)component;
				DefaultComboBoxModel<?> model = (DefaultComboBoxModel<?>)comboBox.getModel(); 
				model.addListDataListener(new ListDataListener()
				{
					public void contentsChanged(ListDataEvent e) 
						{
		                    String currentValue = question.getValue(context);
		                    String newValue = getComponentValue();
		                    // A null selection or an unchanged value is ignored, so reloadValue
		                    // putting the stored value back into the widget does not start another
		                    // rebuild.
		                    if ((newValue != null) && ( ! newValue.equals(currentValue)) ){
		                        // On rejection the question keeps its old value; the message and
		                        // the refocus are posted with invokeLater so they run after the
		                        // current event.
		                        if (!question.putValue(newValue, context)) {
		                                Runnable r = new Runnable(){
		                                    public void run() {
		                                        JOptionPane.showMessageDialog(getPanel(), question.getDisplayType() + " expected");
		                                        component.requestFocus();
		                                    }
		                                };
		                                SwingUtilities.invokeLater(r);
		                         } 
		                        else 
		                            {
		                            // After an accepted change the whole sub-panel is rebuilt with
		                            // this node focused, because the new answer can change which
		                            // later nodes are valid.
		                            updateJComboBoxQuestion(newValue);
		                            buildPanel(componentBindingManager.currentPanelNumber, nodeIndex);
		                            }
		                    }
						}
					public void intervalAdded(ListDataEvent e) {}
					public void intervalRemoved(ListDataEvent e) {}
				});
				comboBox.addItemListener(new ItemListener() 
				{
					public void itemStateChanged(ItemEvent e) 
					{
					}
				});
			} 
            else if (component instanceof JCheckBox)
            {
                // Check boxes and yes/no fields take the same accept-or-warn-then-rebuild path on
                // each action event; their value is always TRUE or FALSE, never null.
                JCheckBox checkBox = (JCheckBox)component;
                
                checkBox.addActionListener(new ActionListener() 
                {
                    public void actionPerformed(ActionEvent e) 
                    {
                        String currentValue = question.getValue(context);
                        String newValue = getComponentValue();

                        if ( newValue.equals(currentValue) ) {
                            return;
                        }
                        if (!question.putValue(newValue, context)) {
                            Runnable r = new Runnable(){
                                public void run() {
                                    JOptionPane.showMessageDialog(getPanel(), question.getDisplayType() + " expected");
                                    component.requestFocus();
                                }
                            };
                            SwingUtilities.invokeLater(r);
                        } 
                        else 
                        {
                            buildPanel(componentBindingManager.currentPanelNumber, nodeIndex);
                        }
                    }
                });
            }
            else if (component instanceof JYesNoField)
            {
                JYesNoField yesNoField = (JYesNoField)component;
                
                yesNoField.addActionListener(new ActionListener() 
                {
                    public void actionPerformed(ActionEvent e) 
                    {
                        String currentValue = question.getValue(context);
                        String newValue = getComponentValue();

                        if ( newValue.equals(currentValue) ) {
                            return;
                        }
                        if (!question.putValue(newValue, context)) {
                            Runnable r = new Runnable(){
                                public void run() {
                                    JOptionPane.showMessageDialog(getPanel(), question.getDisplayType() + " expected");
                                    component.requestFocus();
                                }
                            };
                            SwingUtilities.invokeLater(r);
                        } 
                        else 
                        {
                            buildPanel(componentBindingManager.currentPanelNumber, nodeIndex);
                        }
                    }
                });
            }
			else
			{
				// For text fields, keyTyped arrives before the typed character reaches the
				// document, so the read is posted with invokeLater to see the updated text.
				component.addKeyListener(new KeyAdapter() 
				{
					public void keyTyped(final KeyEvent e)
					{
						Runnable r = new Runnable()
						{
                            public void run() {
                                String currentValue = question.getValue( context);
                                String newValue = getComponentValue();
                                

                                if ( (newValue != null) && ( ! newValue.equals(currentValue)) ) {
                                    updateStringQuestion(newValue);
                                }
                            }
                        };
						SwingUtilities.invokeLater(r);
						}
				    });
				// Focus loss also catches text that changed without a key event, such as a path
				// set by the browse button.
				component.addFocusListener(new FocusAdapter() 
				{
					public void focusLost(FocusEvent e) 
					{
                        String currentValue = question.getValue( context);
                        String newValue = getComponentValue();
                        
                        /*
                         *  some FocusLost events call this method
                         *  multiple times for the same value.  In
                         *  those cases, do not do redundant work
                         */
                        
                        if ( (newValue != null) && ( ! newValue.equals(currentValue)) ) {
                            updateStringQuestion(newValue);
                        }
					}
				});
			}
		}
		
		public JButton getBrowseButton()
		{
			return browseButton;
		}
		
		public JComponent getComponent()
		{
			return component;
		}

        /**
         * Retrieve the value of a component
         */

        
		public String getComponentValue()
		{
			// Maps the widget to the string stored in the question: TRUE or FALSE for boolean
			// widgets, the option value (or null with no selection) for a combo box, and the raw
			// text for text and password fields. Any other widget type throws.
			if (component instanceof JCheckBox)
			{
				if (((JCheckBox)component).isSelected())
					return "TRUE";
				else
					return "FALSE";
			}
            else if (component instanceof JYesNoField)
            {
                if (((JYesNoField)component).isYes())
                    return "TRUE";
                else
                    return "FALSE";
            }
			else if (component instanceof JComboBox)
			{
				ComboBoxItem item = (ComboBoxItem)((InstallerComboBox)component).getSelectedItem();
				if (item == null)
					return null;
				return item.getOption().getValue();
			}
			else if (component instanceof JTextField)
				return ((JTextField)component).getText();
			throw new RuntimeException("Unhandled component " + component);
		}

		public int getNodeIndex()
		{
			return nodeIndex;
		}

        public InterviewQuestion getQuestion() {
            return question;
        }

        /**
         * Returns true if the value of the question needs to be validated.
         */
        public boolean needsValidation() {
            return needsValidation;
        }

        /**
         * Loads the value of the question into the component.
         */
        public void reloadValue() {
            // Copies the question's current value from the context into the widget; used after
            // defaults are recomputed.
            setComponentValue(question.getValue(context));
        }

        /**
         * Recalculate the dependent conditions on this questions
         * and reset all the visible questions after this one
         * to the spec values.
         *  
         */
        void resetDefaultComponentValues(int skipNodeIndex) {
            // Re-runs checkValid for the nodes after the panel node, up to but not including
            // lastNodeIndex, and calls act on each valid one that is neither a panel nor a
            // validation node. Defaults that depend on the edited answer are recomputed this way.
            // Every binding except the one at skipNodeIndex then reloads its widget.
            int i = componentBindingManager.panelNodeIndex;
            int nbr = componentBindingManager.lastNodeIndex;
            
            // Recompute default values from spec
            for (i = i + 1; i < nbr; i++) {
                conditions[i] = nodes[i].checkValid(conditions,context);
                
                if ((conditions[i] == InterviewContext.Condition.VALID) 
                        && ( ! (nodes[i] instanceof InterviewPanel)) 
                        && ( ! (nodes[i] instanceof InterviewValidation))) {
                    nodes[i].act(context);
                }
            }
            
            // Update visual components with default values
            // from spec.
            for (i = 0; i < componentBindingManager.componentBindingList.size(); i++) {
                ComponentBinding componentBinding = (ComponentBinding)componentBindingManager.componentBindingList.get(i);
                if (componentBinding.nodeIndex != skipNodeIndex ) {
                    componentBinding.reloadValue();
                }
            }
        }       
		
        /**
         * This is the public interface for setting the value
         * of a component.  Basically a copy of getComponentValue().
         */
		public void setComponentValue(String value)
        {
            // Boolean widgets read the value through getBooleanValue, which calls a method on it
            // and so needs a non-null value; a combo value with no matching option clears the
            // selection.
            if (component instanceof JCheckBox)
            {
                ((JCheckBox)component).setSelected(getBooleanValue(value));
            }
            else if (component instanceof JYesNoField)
            {
                ((JYesNoField)component).setValue(getBooleanValue(value));
            }
            else if (component instanceof InstallerComboBox)
            {
                InstallerComboBox comboBox = (InstallerComboBox)component;
                comboBox.setSelectedItem(getComboBoxItem(comboBox, value));
            }
            else if (component instanceof JTextField)
            {
                ((JTextField)component).setText(value);
            }
            else
                throw new RuntimeException("Unhandled component " + component);
        }
		
		public void setValidated()
		{
			needsValidation = false;
		}
		
		private void updateJComboBoxQuestion(String newValue) {
		    // Only updates the label highlight, which marks an empty or null selection; the
		    // listener has already stored the value.
		    if ("".equals(newValue) || (newValue == null)) {
		        setQuestionStatus(false);
		    } else {
		            setQuestionStatus(true);
		    }
		}
		
		private void updateStringQuestion(String newValue) {
            // The value counts as valid when putValue accepts it and it is either non-empty or the
            // question allows blanks. An empty string with allowBlank false is still offered to
            // putValue but gets flagged.
            if (question.putValue(newValue, context) && (!(newValue.equals("")) || question.allowBlank()) ){
		            setQuestionStatus(true);
		    }
		    else {   
		            setQuestionStatus(false);
		    }
		    // Passing this node index keeps the field being typed into from being overwritten with
		    // a recomputed default.
		    resetDefaultComponentValues(nodeIndex);
		}
		
		
		/*
		 * Reaches into the InterviewPanel and highlights the label
		 * in front of this component when its value is not valid.
		 */
		private void setQuestionStatus(boolean valid ) {
			// Only text fields and combo boxes reach this method, and buildWidget adds a label
			// just before each of them, so the child before this widget is taken as its label. If
			// the widget is no longer among the children, nothing changes.
			int myPosition = -1;
			Component[] components = getTaskForm().getInterviewPanel().getComponents();
			
			for (int compPosition = 0; components.length > compPosition ; compPosition++) {
				if(this.component.equals(components[compPosition])) {
					myPosition = compPosition;
				}
				
			}
			if(myPosition == -1) {
				return;
			}
			InstallerLabel label = (InstallerLabel) getTaskForm().getInterviewPanel().getComponent(myPosition - 1);
			label.highlight(!valid);
			// needsValidation follows the result, so an invalid value is checked again by the next
			// validation pass.
			needsValidation = !valid;
	
		}
	}
	
	/**
	 * currentPanelNumber counts sub-panels from 0 and panelNodeIndex is the node index of the
	 * current InterviewPanel. lastNodeIndex is the bound used by resetDefaultComponentValues: the
	 * node before the next panel node, or nodes.length on the last panel.
	 */
	protected static class ComponentBindingManager
	{
		public java.util.List<ComponentBinding> componentBindingList = new java.util.ArrayList<ComponentBinding>();
		public int currentPanelNumber,lastNodeIndex, panelNodeIndex;
	}
	
	
	public InterviewPanelTask(InterviewNode[] theNodes, Answers theAnswers, InterviewContext theContext, int theMaxLabelWidth, int thePreferredPanelWidth)
	{
		super(new InterviewPanelForm());
		
		// initialize must run before buildPanel, because it creates the binding manager that
		// buildPanel fills.
		initialize();
		addListeners();
		nodes = theNodes;
		answers = theAnswers;
		context = theContext;
		maxLabelWidth = theMaxLabelWidth;
		preferredPanelWidth = thePreferredPanelWidth;
		conditions = new InterviewContext.Condition[theNodes.length];
		
		// Node 0 is set to VALID before any checkValid runs. The first build then shows sub-panel
		// 0, or the first later sub-panel that buildPanel does not skip past.
		conditions[0] = InterviewContext.Condition.VALID;
		// build the default panel
		componentBindingManager.currentPanelNumber = 0;
		buildPanel(componentBindingManager.currentPanelNumber);
		fireActionStatusChanged();
	}
	
	public InterviewPanelTask(InterviewClient theClient) {
        super(new InterviewPanelForm());
        
        // Loading the nodes and building the panel wait until setupPanel, which takes everything
        // from the client.
        this.client = theClient;
        
        initialize();
        addListeners();
    }
	
	/**
	 * Adds listeners needed to this task.
	 */
	private void addListeners() {
    }
	
	
	/**
	 * Counts the number of InterviewPanel items in nodes
	 */
	private int panelCount(){
	    // Counts every InterviewPanel node whatever its condition, so the limit buildPanel uses
	    // for auto-advancing includes panels that are invalid or empty.
	    int count = 0;
	    List<InterviewNode> asList = Arrays.asList(nodes ) ;
	    for (InterviewNode node : asList ) {
	        if (node instanceof InterviewPanel ) count++;
	    }
	    return count;
	}

	private boolean buildPanel(int panelNumber)
	{
		// A focus index of -1 means no node asked for focus, which is also what lets buildPanel
		// move past a skipped panel.
		return buildPanel(panelNumber, -1);
	}
	
	boolean buildPanel(int panelNumber, int nodeInFocus)
    {
        logger.entering(InterviewPanelTask.class.getName(),String.format("buildPanel(panel=%d focus=%d)",panelNumber,nodeInFocus));

        // When the built panel is to be skipped and no node asked for focus, this moves on through
        // nextSubPanel. nextSubPanel increments currentPanelNumber and calls back here, so one
        // call passes a run of skippable panels, stopping once the panel number reaches
        // panelCount. A rebuild caused by an edit passes a focus index and so never leaves the
        // panel being edited.
        boolean skip = buildPanelInner(panelNumber, nodeInFocus);
        
        if (skip && ( nodeInFocus < 0)) {
            if ( panelCount() > panelNumber ) {
                skip = nextSubPanel();
            }
        }
        
        return skip;
    }

    @SuppressWarnings("serial")
    private boolean buildPanelInner(final int panelNumber, int nodeInFocus)
	{
	    logger.entering(InterviewPanelTask.class.getName(),String.format("buildPanelInner(panel=%d focus=%d)",panelNumber,nodeInFocus));

	    // Clears the old widgets and starts a fresh binding list, so bindings from other panels
	    // are never kept.
	    getTaskForm().getInterviewPanel().removeAll();
	    getTaskForm().getMainPanel().validate();
	    getTaskForm().getInterviewPanel().repaint();
	    
	    componentBindingManager.componentBindingList = new ArrayList<ComponentBinding>();
	    
	    int i = -1;
	    // If the panel number cannot be found, the panel is reported as a skip with hasAValidPanel
	    // false, and the exception is not passed on.
	    try {
	        i = getInterviewPanelNodeIndex(panelNumber);
	        hasAValidPanel = true;
	    } catch (RuntimeException e) {
	        hasAValidPanel = false;
	        return true;
	    }
	    // Find the panel to display
	    // Set the nodes value  to the panelNodeIndex
	    componentBindingManager.panelNodeIndex = i;
	    // make the panelTitle and sub-title available for use.
	    panelTitle = ((InterviewPanel)nodes[i]).getTitle();
	    panelSubTitle = ((InterviewPanel)nodes[i]).getSubTitle();
	    logger.finest(String.format("  node %d/%d title '%s' subtitle '%s'",i,nodes.length,panelTitle,panelSubTitle));

	    // Populate this panel
	    hasOptional = false;
	    hasActiveQuestions = false;
	    // setDefaults first lets each valid non-validation node in the whole interview act, so the
	    // values shown reflect defaults from all nodes, not only earlier ones.
	    setDefaults(conditions, nodes, context);
	    
	    defaultFocusableComponent = null;

	    // walkedAgain allows the second walk below at most once, so a panel that still yields no
	    // widgets cannot loop.
	    boolean walkedAgain = false;
	    i++;
	    for ( ; i < nodes.length; i++) {
	        logger.finest(String.format("    node %d (%s)",i,nodes[i].getClass().getName()));
	        conditions[i] = nodes[i].checkValid(conditions, context);
	        
	        if (conditions[i] != InterviewContext.Condition.VALID)
	            continue;

	        if (nodes[i] instanceof InterviewQuestion) {
	            final InterviewQuestion q = (InterviewQuestion)nodes[i];

	            // Hidden optional questions still act, so their defaults reach the context even
	            // though no widget is built.
	            if ( q.isOptional() ) {
	                hasOptional = true;
	                if ( ! showMore ) {
	                    nodes[i].act(context);
	                    continue;
	                }

	            }

	            // After a failed validation (panelValidated false), each valid question gets a
	            // widget whether active or not, so the user can reach the answer that caused the
	            // failure.
	            if (((InterviewQuestion)nodes[i]).isActive() || ! panelValidated) {
	                hasActiveQuestions = true;
	                final ComponentBinding binding = buildWidget(q, i);
	                /*
	                 * Focus on the question, if specified, or if that's
	                 * the only question on the page.
	                 */
	                if (  (i == nodeInFocus) ) {
	                    // Focus requests are posted with invokeLater so they run after the new
	                    // widgets are added and laid out.
	                    defaultFocusableComponent = binding.component;
	                    Runnable r = new Runnable(){
                            public void run() {
                                binding.component.requestFocus();
                            }
	                    };

	                    SwingUtilities.invokeLater(r);
	                } 
	                else
	                    if ( ( nodeInFocus == -1 )
	                         && ( componentBindingManager.componentBindingList.size() == 1 )) {
	                        // With no node named, the list size is 1 right after the first
	                        // question widget is added, so the first question on the panel gets
	                        // focus.
	                        defaultFocusableComponent = binding.component;
	                        Runnable r = new Runnable(){
	                            public void run() {
	                                binding.component.requestFocus();
	                            }
	                        };

	                        SwingUtilities.invokeLater(r);
	                    }

	            }
	        }
	        else if (! (nodes[i] instanceof InterviewPanel )) {
	            // Annotations become full-width labels, and other non-panel nodes act on the
	            // context at once. Validation nodes are left to validateCurrentPanel and
	            // verifyAnswers.
	            if (nodes[i] instanceof InterviewAnnotation) {
	                buildWidget((InterviewAnnotation)nodes[i]);
	            }
	            else if (! (nodes[i] instanceof InterviewValidation)) {
	                nodes[i].act(context);
	            }
	        }
	        else {
	            
	            /*
	             *  got an Interview Panel instance.  
	             *  Process according to its flags
	             */

	            // Show the next and previous sub panel links.
	            hasNextSubPanel = true;
	         
	            // Asking for the next panel number tells whether a further panel exists; the
	            // exception from getInterviewPanelNodeIndex signals that none was found.
	            try {
	                getInterviewPanelNodeIndex (panelNumber+1);
	            }
	            catch (RuntimeException e) {
	                hasNextSubPanel = false;
	            } 
	            
	            // The next panel node ends this sub-panel; lastNodeIndex is set to the node just
	            // before it.
	            componentBindingManager.lastNodeIndex = i - 1;
	             
	            super.fireActionStatusChanged();
	             
	            getTaskForm().getMainPanel().validate();
	            getTaskForm().getInterviewPanel().validate();
	             
	            // Now that the next & previous links are set, check if this
	            // panel should be the last panel.
	             
	            boolean skip =  shouldSkip();
	             
	            // shouldSkip runs after hasNextSubPanel and lastNodeIndex are set. Its
	            // verifyAnswers call can disable the widgets, and enablePanelComponents(true)
	            // afterwards turns them back on in both cases.
	            if (skip) {
	                panelSubTitle = "** Validated; press 'Next' to continue **";
	                hasNextSubPanel = false;
	            } 
	            else if (! hasActiveQuestions && ! panelValidated && ! walkedAgain) {
	                // walk this panel again, now showing all its questions
	                walkedAgain = true;
	                // Clears the panel and resets i to the panel node, so the loop's increment
	                // restarts the walk at its first child.
	                getTaskForm().getInterviewPanel().removeAll();
	                i = getInterviewPanelNodeIndex(panelNumber);
	                continue;
	            }
	                 
	            // Show and enable this panel
	            enablePanelComponents(true);
	            fireActionStatusChanged();
	            return skip;
	        }
	    }
	    // Reaching the end of the loop means no later panel node exists, so this is the last
	    // sub-panel and its nodes run to the end of the array.
	    super.fireActionStatusChanged();

	    logger.finest("  ** last panel **");
	    boolean skip =  shouldSkip();

	    // A skipped last panel also clears hasAValidPanel, so skipPanel reports the whole task as
	    // skippable.
	    if (skip) {
	        panelSubTitle = "** Validated **";
	        hasNextSubPanel = false;
	        hasAValidPanel = false;
	    } else {
	        /*
	         *  no successor - last panel - enable it
	         */
	        getTaskForm().getMainPanel().validate();
	        getTaskForm().getInterviewPanel().validate();

	        enablePanelComponents(true);
	        fireActionStatusChanged();
	    }
	    hasNextSubPanel = false;
	    // lastNodeIndex becomes nodes.length here, one past the last index.
	    componentBindingManager.lastNodeIndex = i;
	    
	    return skip;
	}
	
	private boolean shouldSkip()
	{
	    boolean skip;
	    
	    // A panel is skipped only when it built no question widgets, the OPTIONS.INSTALLTYPE
	    // answer is not INSTALL_FULL, and verifyAnswers returns null. At FINEST logging all three
	    // are computed for the log, so verifyAnswers runs even when there are active questions; it
	    // saves answers and disables the widgets. Otherwise && short-circuits and it runs only
	    // when the first two conditions hold.
	    if (logger.isLoggable(Level.FINEST)) {
	        logger.finest(String.format("  %s",(hasActiveQuestions?"Active questions":"No Active questions")));
	        String type = context.getAnswer("OPTIONS.INSTALLTYPE","",null);
	        logger.finest(String.format("  type = %s",type));
	        String verify = verifyAnswers();
	        logger.finest(String.format("  verify = %s",(verify==null?"Pass OK":verify)));
	        
	        skip = ! hasActiveQuestions 
	        && 
	        ! "INSTALL_FULL".equals(type)
	        && 
	        (verify == null);
	        logger.finest(String.format("  -> %s",(skip?"SKIP":"SHOW")));

	    } else {
	        skip = 
	            ! hasActiveQuestions 
	            && 
	            ! "INSTALL_FULL".equals(context.getAnswer("OPTIONS.INSTALLTYPE","",null))
	            &&
	            (verifyAnswers() == null);
	    }
	    return skip;
	}

	
	private void buildWidget(InterviewAnnotation annotation)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1.0;
		gbc.insets = new Insets(5,5,0,0);
		// The label takes the rest of the row and is wrapped at 90 percent of the preferred panel
		// width.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		String annotationString = annotation.getExpandedAnnotation(context);
        InstallerLabel label = makeHTMLLabel(annotationString, (int)(preferredPanelWidth * 0.9));
		getTaskForm().getInterviewPanel().add(label, gbc);
	}
	
	private ComponentBinding buildWidget(InterviewQuestion question, int nodeIndex)
	{
	    FileSelectionButton browseButton = null;
		
		GridBagConstraints gbc = new GridBagConstraints();
		
		JComponent component;
		InterviewType type = question.getType();
		
		// Boolean questions get either a label plus a JYesNoField, or a JCheckBox that carries the
		// question text itself. In both cases a value that does not read as true is written back
		// as FALSE, so an unset answer is stored explicitly.
		if (type.isBooleanType()) {
			
            if ( useYesNoField ) {
                gbc.anchor = GridBagConstraints.WEST;
                gbc.fill = GridBagConstraints.VERTICAL;
                gbc.weighty=1.0;
                gbc.insets = new Insets(5,5,0,0);
                String questionString = question.getExpandedQuestion(context);
                InstallerLabel label = makeHTMLLabel(questionString, maxLabelWidth);
                getTaskForm().getInterviewPanel().add(label, gbc);
                gbc = new GridBagConstraints();
                gbc.anchor = GridBagConstraints.WEST;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.gridwidth = GridBagConstraints.REMAINDER;
                gbc.weightx= 1.0;
                gbc.insets = new Insets(5,0,0,5);
                JYesNoField yesNoField = new JYesNoField();
                yesNoField.setValue(getBooleanValue(question.getValue(context)));
                if (!yesNoField.isYes())
                    question.putValue("FALSE", context);
                getTaskForm().getInterviewPanel().add(yesNoField, gbc);      
                component = yesNoField;
            }
            else {
                gbc.anchor = GridBagConstraints.WEST;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.gridwidth = GridBagConstraints.REMAINDER;
                gbc.weightx = 1.0;
                gbc.insets = new Insets(5,5,0,5);
                JCheckBox checkBox = new JCheckBox();
                checkBox.setText(question.getExpandedQuestion(context));
                checkBox.setSelected(getBooleanValue(question.getValue(context)));
                if (!checkBox.isSelected())
                    question.putValue("FALSE", context);
                getTaskForm().getInterviewPanel().add(checkBox, gbc);		
                component = checkBox;
            }
		}
        else if (type.hasOptions()) {
			// Option questions put the label in the first column and a combo box that ends the row
			// without stretching (fill NONE, weightx 0).
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.VERTICAL;
			gbc.weighty = 1.0;
			gbc.insets = new Insets(5,5,0,0);
			String questionString = question.getExpandedQuestion(context);
            InstallerLabel label = makeHTMLLabel(questionString, maxLabelWidth);
			getTaskForm().getInterviewPanel().add(label, gbc);

			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 0;
			gbc.insets = new Insets(5,5,0,5);

	        InstallerComboBox comboBox = new InstallerComboBox()
	        {
                private static final long serialVersionUID = 1743735791447802188L;

                public void processKeyEvent(KeyEvent e)
                {
                	// Enter closes an open popup and is otherwise dispatched to the parent
                	// container; Down opens a closed popup. The event then still goes through the
                	// normal combo box handling.
                	if (e.getKeyCode() == KeyEvent.VK_ENTER)
                	{
                		if (isPopupVisible())
                			hidePopup();
                		else
                			getParent().dispatchEvent(e);
                	}
                	if (e.getKeyCode() == KeyEvent.VK_DOWN && !isPopupVisible())
               			showPopup();
					super.processKeyEvent(e);
                }

	        };
			InterviewOption[] options = type.getOptions();
			for (int i = 0; i < options.length; i++)
			{
				comboBox.addItem(new ComboBoxItem(options[i]));
			}
			// Selects the option whose value equals the stored value; with no match nothing is
			// selected and getComponentValue returns null.
			comboBox.setSelectedItem(getComboBoxItem(comboBox, question.getValue(context)));
			getTaskForm().getInterviewPanel().add(comboBox, gbc);
			
			// The label is highlighted when the stored value is empty and the question does not
			// allow blanks.
			label.highlight(( "".equals(question.getValue(context)) && ! question.allowBlank() ));
			
			comboBox.putClientProperty("JComboBox.isTableCellEditor",Boolean.TRUE);
			component = comboBox;
		}
		else
		{
			// All other types become a text field, or a password field when the type is maskable.
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.VERTICAL;
			gbc.weighty = 1.0;
			gbc.insets = new Insets(5,5,0,0);
			String questionString = question.getExpandedQuestion(context);
			InstallerLabel label = makeHTMLLabel(questionString, maxLabelWidth);
			getTaskForm().getInterviewPanel().add(label, gbc);
			
			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			gbc.insets = new Insets(5,5,0,5);
			
			// File and directory types leave the row open so the browse button added below ends
			// it.
			if (!type.isFileType() && !type.isDirectoryType())
				gbc.gridwidth = GridBagConstraints.REMAINDER;
			JTextField textField;
			if (type.isMaskable())
				textField = new InstallerPasswordField();
			else
				textField = new InstallerTextField();
			textField.setText(question.getValue(context));
			getTaskForm().getInterviewPanel().add(textField, gbc);

			// The label is highlighted when putValue rejects the stored value, or when the value
			// is empty and blanks are not allowed; the putValue call also writes the value back
			// into the context.
			label.highlight((! question.putValue(question.getValue(context), context )) || ("".equals(question.getValue(context)) && ! question.allowBlank() ));
			
			if (type.isFileType() || type.isDirectoryType()) {
				
				
				browseButton = getBrowseButton(type, textField,  question);
				
				gbc = new GridBagConstraints();
				gbc.anchor = GridBagConstraints.WEST;
				gbc.gridwidth = GridBagConstraints.REMAINDER;
				gbc.insets = new Insets(5,5,0,5);
				
				getTaskForm().getInterviewPanel().add(browseButton, gbc);
			}
			component = textField;
		}
		
		// On focus the widget is scrolled into view and a status event fires.
		component.addFocusListener(new FocusAdapter() 
			{
				public void focusGained(FocusEvent e)
				{
					Rectangle rect = e.getComponent().getBounds();
					getTaskForm().getInterviewPanel().scrollRectToVisible(rect);
					fireActionStatusChanged();
				}
			});
		// The widget's name is set to its node index written as text.
		component.setName(Integer.toString(nodeIndex));
	    ComponentBinding binding = new ComponentBinding(component, browseButton, question, nodeIndex);
		componentBindingManager.componentBindingList.add(binding);
		return binding;
	}

	private FileSelectionButton getBrowseButton(InterviewType type,
			final JTextField textField,  final InterviewQuestion question) {
	    FileSelectionButton browseButton = null;
	    
		if (type.isFileType()) {
			browseButton = new FileBrowseButton(textField);
		}
		else {
			browseButton = new DirectoryBrowseButton(textField);
		}
		final JTextField tmpTextField = textField;
		// Read before the button is added, this is the container position of the text field just
		// added, so compIndex - 1 is the position of its label.
		final int compIndex = getTaskForm().getInterviewPanel().getComponents().length - 1;
		browseButton.addFileSelectionListener(new FileSelectionListener() 
		{
		    public void fileSelection(FileSelectionEvent e)
		    {
		        try 
		        {
		            File file = e.getSelectedFile();
		            // On Windows the path is made canonical, which can throw IOException;
		            // elsewhere it is made absolute.
		            String value = OsUtil.isWin() ? file.getCanonicalPath() : file.getAbsolutePath();
		            tmpTextField.setText(value);
		            ComponentBinding cb = getComponentBinding(tmpTextField);
		            // The label is only touched when a child exists at that position and is an
		            // InstallerLabel. putValue stores the chosen path, and its result decides the
		            // highlight.
		            if ((compIndex >= 1 ) && 
		                    getTaskForm().getInterviewPanel().getComponents().length>= compIndex &&
		                    getTaskForm().getInterviewPanel().getComponent(compIndex -1) instanceof InstallerLabel) 
		            {
		                
		                InstallerLabel label = (InstallerLabel) getTaskForm().getInterviewPanel().getComponent(compIndex -1);
		                label.highlight((! question.putValue(value, context )));
		            }
		            
                    cb.resetDefaultComponentValues( compIndex );

					// Focus goes back to the text field after the current event has finished.
					Runnable r = new Runnable()
					{
						public void run()
						{
			                tmpTextField.requestFocus();
						}
					};
					SwingUtilities.invokeLater(r);
		        }
		        catch (IOException e1) 
		        {
		        	// When the canonical path cannot be built, the text is never set and the
		        	// question keeps its value; a warning names the file.
		        	JOptionPane.showMessageDialog(getTaskForm().getInterviewPanel(), e1.getLocalizedMessage() + "\n" + e.getSelectedFile(), e1.getClass().toString(), JOptionPane.WARNING_MESSAGE);
		        }
		    }
		});
		return browseButton;
	}
	
    private InstallerLabel makeHTMLLabel(String text, int maxWidth)
    {
        // Convert the ascii
        // to HTML format.
        
       String formattedText = TextUtil.encodeToHTML(text);
        
        final InstallerLabel label = new InstallerLabel("<html><body>" + formattedText + "</body></html>");

        // find the length of the question text
        
        FontMetrics labelFontMetrics = label.getFontMetrics(label.getFont());
        FontMetrics errorFontMetrics = label.getFontMetrics(UX.ERROR_TEXT_FONT);
        
        // Measures the encoded text, tags included, in both the label font and UX.ERROR_TEXT_FONT,
        // and keeps the larger width so the size fits either font.
        int length = Math.max(labelFontMetrics.stringWidth(formattedText),
                              errorFontMetrics.stringWidth(formattedText));
        
        // find the width required to display out the
        // question in maxwidth rows
        
        if (maxWidth <= 0) maxWidth = 100;
        
        int width = maxWidth;
        // length/maxWidth is integer division, so rowCount is the whole quotient plus one. For
        // example, length 250 and maxWidth 100 give 250/100 = 2 and ceil(2.5) = 3. A maxWidth of
        // zero or less was already replaced by 100.
        int rowCount = (int)Math.ceil(0.5+length/maxWidth);
        
        // compute the number of rows needed, shrinking 
        // the width if not wrapping to maxWidth.
        if (length > maxWidth) {
            // Text wider than maxWidth gets one extra row and keeps width maxWidth, so 250 pixels
            // becomes 4 rows of 100. Narrower text gets one row and shrinks the label to its own
            // width, so 60 pixels becomes 1 row 60 pixels wide.
            ++rowCount;
        }
            else {
            width = length;
        }
        
        // check for <br> in the text as well.
        Pattern pattern =
            Pattern.compile("<br>");
            
        // Create a matcher with an input string
        Matcher matcher = pattern.matcher(formattedText);
        
        // Each literal <br> in the encoded text adds one more row.
        while (matcher.find()){
            rowCount++;
        }
        
        int largestfmHeight = Math.max(labelFontMetrics.getHeight(), errorFontMetrics.getHeight());
        // Height is the row count times the taller of the two font heights; making the minimum
        // size equal the preferred size keeps the layout from squeezing the label.
        int height = largestfmHeight * rowCount;
         
        label.setPreferredSize(new Dimension(width, height));
        label.setMinimumSize(label.getPreferredSize());
        return label;
    }
	
	public boolean canFinish()
	{
		// This page never offers Finish itself; Next and Previous are always allowed.
		return false;
	}
	
	public boolean canNext()
	{
		return true;
	}
	
	public boolean canPrevious()
	{
		return true;
	}

	public void displayHelp()
	{
		// Needs a bound question widget to have focus, as helpAvailable checks; otherwise binding
		// is null. Help text that is missing or blank throws.
		JComponent comp = getComponentInFocus();
		ComponentBinding binding = getComponentBinding(comp);
		String helpText = binding.getQuestion().getHelp();
		
		if (helpText == null || helpText.trim().length() == 0)
			throw new RuntimeException("Help text not found.");
		
		String title = binding.getQuestion().getExpandedQuestion(context);
       
        // Runs of spaces, tabs and line breaks are collapsed to single spaces before the help is
        // shown.
        TextDisplayTask.showDialog("Help Text", getPanel(), helpText.replaceAll("[\r\n\t ]+"," "), false, title);
	}

	public void enablePanelComponents(boolean enable)
	{
		// Disabling also mutes status events. Widgets and their browse buttons become unfocusable
		// but are not disabled.
		fireActionStatusEvents = enable;
		for (int i = 0; i < componentBindingManager.componentBindingList.size(); i++)
		{
			ComponentBinding componentBinding = (ComponentBinding)componentBindingManager.componentBindingList.get(i);

			componentBinding.component.setFocusable(enable);
			if (componentBinding.browseButton != null)
				componentBinding.browseButton.setFocusable(enable);
		}
	}
	
    /** 
     * given the range of nodes, try to identify the question
     * with the given tag
     * 
     * @param tag the question tag to look for
     * @param lastPanelNode the last node of the panel
     * @param firstPanelNode the panel node itself
     * @param theConditions the node conditions
     * @return the node index of the question, or -1
     */
	
	protected int findQuestionIndex(String tag, int lastPanelNode, int firstPanelNode, InterviewContext.Condition[] theConditions) 
	{
	    // Walks backward over the indexes strictly between firstPanelNode and lastPanelNode,
	    // looking at valid questions. Example: panel node 10, visible questions at 11 and 13, and
	    // a hidden optional question at 12 carrying the tag, with lastPanelNode 14. Index 13 does
	    // not match, 12 matches and sets the flag, and 11 is returned.
	    int i = lastPanelNode;
	    int currentVisibleQuestion = -1;
	    boolean selectPreviousQuestion = false;
	    
	    for (i = i-1; i > firstPanelNode ; i--) {
	        if(theConditions[i] == InterviewContext.Condition.VALID && nodes[i] instanceof  InterviewQuestion)
	            {
	                InterviewQuestion q = (InterviewQuestion)nodes[i];
	                // A hidden optional question cannot take focus, so when its tag matches, the
	                // next visible question found further back is returned instead.
	                if ( q.isOptional() && !showMore) 
	                    {
	                        if (q.sameTag(tag)) {
	                            selectPreviousQuestion = true;
	                        }
	                    } else 
	                        {
	                            currentVisibleQuestion = i;
	                            if (selectPreviousQuestion || q.sameTag(tag) )  {
	                                return currentVisibleQuestion;
	                            }
	                        }
	                }
	            }
	    
	    // With no match, the result is the lowest-index visible question seen, or -1 when the
	    // range holds none.
	    return currentVisibleQuestion;
	}

    public boolean finish()
    {
        fireActionStatusChanged();
        return true;
    }
    
    protected void fireActionStatusChanged()
    {
    	// Status events are forwarded only while the panel components are enabled.
    	if (fireActionStatusEvents)
    		super.fireActionStatusChanged();
    }
    
	
	private boolean getBooleanValue(String value)
	{
		// "true", "yes" and "on" in any letter case count as true and anything else as false; a
		// null value throws NullPointerException.
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on"))
			return true;
		return false;
	}
	
	private ComboBoxItem getComboBoxItem(InstallerComboBox comboBox, String value)
	{
		// Returns the first item whose option value equals value, or null when none does, which
		// clears the selection.
		for (int i = 0; i < comboBox.getItemCount(); i++)
		{
			ComboBoxItem item = (ComboBoxItem)comboBox.getItemAt(i);
			if (item.getOption().getValue().equals(value))
				return item;
		}
		return null;
	}
	
    protected ComponentBinding getComponentBinding(int questionIndex)
    {
        // Looks a binding up by node index; returns null when that node has no widget on this
        // panel, as for the -1 that findQuestionIndex can return.
        for (int i = 0; i < componentBindingManager.componentBindingList.size(); i++)
        {
            ComponentBinding componentBinding = (ComponentBinding)componentBindingManager.componentBindingList.get(i);
            if (componentBinding.getNodeIndex() == questionIndex)
                return componentBinding;
        }
        return null;
    }
	
	private ComponentBinding getComponentBinding(JComponent component)
	{
		for (int i = 0; i < componentBindingManager.componentBindingList.size(); i++)
		{
			ComponentBinding componentBinding = (ComponentBinding)componentBindingManager.componentBindingList.get(i);
			// Compares by identity, so only the widget instance built for the current panel
			// matches.
			if (componentBinding.getComponent() == component)
				return componentBinding;
		}
		return null;
	}
	
	protected JComponent getComponentInFocus()
	{
		// Scans only the direct children of the interview panel and casts each one to JComponent.
		int components = getTaskForm().getInterviewPanel().getComponentCount();
		for (int i = 0; i < components; i++)
		{
			JComponent comp = (JComponent)getTaskForm().getInterviewPanel().getComponent(i);
			if (comp != null && comp.hasFocus())
				return comp;
		}
		return null;
	}
	
	public JComponent getDefaultFocusableComponent()
	{		
		return defaultFocusableComponent;
	}
	
	public Component getFocusedComponent()
	{
		ComponentBinding componentBinding = getFocusedComponentBinding();
		if (componentBinding != null)
			return componentBinding.component;
		return null;
	}
	
	public ComponentBinding getFocusedComponentBinding()
	{
		for (int i = 0; i < componentBindingManager.componentBindingList.size(); i++)
		{
			ComponentBinding componentBinding = (ComponentBinding)componentBindingManager.componentBindingList.get(i);
			if (componentBinding.component.hasFocus())
				return componentBinding;
		}
		return null;
	}
	
	public String getFocusedComponentHelpText()
	{
		ComponentBinding componentBinding = getFocusedComponentBinding();
		if (componentBinding != null)
			return componentBinding.question.getHelp();
		return null;
	}

	protected int getInterviewPanelNodeIndex(int panel)
	{
	    // Returns the index of the panel node at which the count of panels reaches the given
	    // number, counting from 0. A panel counts only if at least one node after it, before the
	    // next panel, is displayable and valid. Example: nodes P0, Q, P1, (only invalid nodes),
	    // P2, Q give panel 0 at index 0 and panel 1 at index 4, because P1 is not counted.
	    // conditions is updated along the way.
	    int panelIndex = -1;
	    
		for (int i = 0; i < nodes.length; i++)
        {
			conditions[i] = nodes[i].checkValid(conditions, context);
			if (conditions[i] == InterviewContext.Condition.VALID)
			{
			    if (nodes[i] instanceof InterviewPanel)
			    {
			        /*
			         * count panels with visible components on them to qualify 
			         * the index.
			         */
			        int x = i+1;
			    
			        // Checks nodes after the panel until the next panel node; the first one that
			        // is displayable and valid counts the panel and ends the scan.
			        while (nodes.length > x ) {
			            // grab next available panel
			            conditions[x] = nodes[x].checkValid(conditions, context);
			            if ( nodes[x] instanceof InterviewPanel )
			                break;
			            else if ( (nodes[x].isDisplayable()) 
			                      && 
			                      (nodes[x].checkValid(conditions, context) == InterviewContext.Condition.VALID ) )
			                {
			                    panelIndex++;
			                    break;
			                }
			            x++;
			        }
			    }

			    if(panelIndex == panel)
				return i;
			}
		}
		// Thrown when fewer counted panels exist than requested; callers use it as the not-found
		// signal.
		throw new RuntimeException("Unable to find panel # " + panel);
	}

    protected int getLastPanelNode(int firstPanelNode)
    {
        // Returns the index just before the next InterviewPanel node, ignoring conditions, or
        // nodes.length when there is none. Example: with panels at 0 and 5 in 8 nodes, the result
        // for 0 is 4 and the result for 5 is 8.
        int i = firstPanelNode;
        for (i = firstPanelNode + 1; i < nodes.length; i++)
        {
			if (nodes[i] instanceof InterviewPanel)
			{
				return i - 1;
			}
        }
        return i;
    }
	
	public String getPanelSubTitle()
	{
		return panelSubTitle;
	}
	
	public String getPanelTitle()
	{
		return panelTitle;
	}

	public InterviewPanelForm getTaskForm()
	{
		return (InterviewPanelForm)getForm();
	}
	
	public boolean hasNextSubPanel()
	{
		return hasNextSubPanel;
	}
	
	public boolean hasOptional()
	{
		return hasOptional;
	}
	
	public boolean hasPreviousSubPanel()
	{
		// True for any panel number above 0, even when the earlier panels would be skipped.
		if (componentBindingManager.currentPanelNumber > 0)
			return true;
		return false;
	}
	
	public boolean hasSubPanels()
	{
		return true;
	}
	
	public boolean helpAvailable()
	{
		JComponent comp = getComponentInFocus();
		if (comp == null)
			return false;
		ComponentBinding binding = getComponentBinding(comp);
		if (binding == null)
			return false;
		String helpText = binding.getQuestion().getHelp();
		return helpText != null && helpText.trim().length() > 0;
	}

	private void initialize()
	{
		componentBindingManager = new ComponentBindingManager();
		componentBindingManager.currentPanelNumber = 0;
	}

    public boolean isShowingMore()
    {
        return showMore;
    }

	public boolean nextSubPanel()
	{
		componentBindingManager.currentPanelNumber++;
		// Returns the skip result of the panel finally built, after any further advancing inside
		// buildPanel.
		boolean isValid = buildPanel(componentBindingManager.currentPanelNumber);
		fireActionStatusChanged();
		return isValid;
	}
	
	public boolean previousSubPanel()
	{
		componentBindingManager.currentPanelNumber--;
		// Builds with no focus node, so if the previous panel is skippable, buildPanel moves
		// forward again.
		buildPanel(componentBindingManager.currentPanelNumber);
		fireActionStatusChanged();
		return true;
	}
	
    private void setDefaults(InterviewContext.Condition[] theConditions, InterviewNode[] theNodes, InterviewContext theContext)
	{
		// Walks the whole node array in order. It recomputes each node's condition, and each valid
		// node that is not a validation node, panel nodes included, acts on the context.
		for (int i = 0; i < theNodes.length; i++)
		{
			theConditions[i] = theNodes[i].checkValid(theConditions, theContext);
			if (theConditions[i] != InterviewContext.Condition.VALID)
				continue;
			
			if (theNodes[i] instanceof InterviewValidation)
				continue;
			theNodes[i].act(theContext);
		}
	}
    
    public void setShowMore(boolean b)
    {
            // Rebuilds only when the setting actually changes.
            if ( showMore != b) {
                showMore = b;
                buildPanel(componentBindingManager.currentPanelNumber);
            }
    }

  
    public void setupPanel()
    {
    
        // Does nothing without a client, or when the client reports no interview files. The panel
        // number is kept from earlier builds, since initialize set it to 0.
        if (client != null)
        {
            if (! client.hasInterviewFiles())
                return;
            answers = client.getAnswers();
            context = client.getInterviewContext();
            nodes = client.getInterviewNodes(context);
            maxLabelWidth = client.getMaxLabelWidth();
            preferredPanelWidth = client.getPreferredPanelWidth();
            conditions = new InterviewContext.Condition[nodes.length];
            // With no nodes there is no panel to show, and hasAValidPanel false makes skipPanel
            // true.
            if (conditions.length == 0) {
                hasAValidPanel = false;
                return;
            }
            conditions[0] = InterviewContext.Condition.VALID;
            buildPanel(componentBindingManager.currentPanelNumber);
        }
    }
    
    public boolean skipPanel() {
        // The task is skipped when no panel could be built or shown, or when a client is set but
        // has no interview files.
        return ! hasAValidPanel || 
                 (( client != null ) && ! client.hasInterviewFiles()) ;
    }

	public void validateCurrentPanel(final PanelValidationListener validationListener) {
	    
		// The checks run on a new thread, and every dialog, focus change and listener callback is
		// posted back with invokeLater. validationComplete gets 1 on success and 0 on failure, and
		// each outcome posts exactly one runnable that calls it.
		Thread t = new Thread()
			{
	        public void run()
				{
					final Component componentInFocus = getComponentInFocus();

	                // Widgets stay unfocusable and status events muted while the checks run; each
	                // outcome runnable turns them back on.
	                enablePanelComponents(false);
					// First pass: each question that does not allow blanks must have a widget
					// value that is not null or whitespace. The first failure shows "Field is
					// required" and ends validation.
					for (int i = 0; i < componentBindingManager.componentBindingList.size(); i++)
					{
						final ComponentBinding componentBinding = (ComponentBinding)componentBindingManager.componentBindingList.get(i);
						if (!componentBinding.getQuestion().allowBlank() && (componentBinding.getComponentValue() == null || componentBinding.getComponentValue().trim().length() == 0))
						{
							Runnable r = new Runnable(){
                                public void run() {
                                		enablePanelComponents(true);

                                		JOptionPane.showMessageDialog(getPanel(), "Field is required");
                                        componentBinding.component.requestFocus();
                                        
                                        validationListener.validationComplete(0);
                                }
                            };
                            SwingUtilities.invokeLater(r);
                            return;
						}
					}
	
					// Second pass: each value not yet validated is offered to putValue. A
					// rejection shows the question's prompt help and ends validation; accepted
					// bindings are marked so later passes skip them.
					for (int i = 0; i < componentBindingManager.componentBindingList.size(); i++)
					{
						final ComponentBinding componentBinding = (ComponentBinding)componentBindingManager.componentBindingList.get(i);
						if ((componentBinding.needsValidation) && (! componentBinding.question.putValue(componentBinding.getComponentValue(), context)))
						{
							Runnable r = new Runnable(){
                                public void run() {
                                	enablePanelComponents(true);
                                	
	                                String[] info = InterviewQuestion.promptHelp(componentBinding.question, "");
	                                TextDisplayTask.showDialog(info[0], getPanel(), info[1], false, "Help Text");
	                                
	                                componentBinding.component.requestFocus();

	                                validationListener.validationComplete(0);
                                }
                            };
                            SwingUtilities.invokeLater(r);
                            return;
	
						}
						
	                    componentBinding.needsValidation = false;
					}
	                
	                try
					{
						// Save the answers
						answers.save();
						
						// After saving, each valid node from the panel node up to the next valid
						// panel node is validated in order, and the first failure ends the loop.
						int firstPanelNode = getInterviewPanelNodeIndex(componentBindingManager.currentPanelNumber);
						int lastPanelNode = getLastPanelNode(firstPanelNode);
	                    
						for (int i = firstPanelNode + 1; i < nodes.length; i++)
						{
							conditions[i] = nodes[i].checkValid(conditions, context);
							if (conditions[i] != InterviewContext.Condition.VALID)
								continue;
						
							if (nodes[i] instanceof InterviewPanel)
								break;
						
	                        // Set before each node, so the flag from an earlier failed round is
	                        // cleared once this panel's nodes pass again.
	                        panelValidated = true;
	        				StringBuffer output = new StringBuffer();
							if (!nodes[i].validate(context, output))
							{
								// The failure message may carry a question tag; findQuestionIndex
								// maps it to a visible question in this panel, and its binding is
								// the first focus target.
								String tag = InterviewNode.getQuestionTag(output);
								
								// See if this message was tagged against a question
								// within the range of the last to the current panel
								// details.
								
								int questionIndex = findQuestionIndex (tag, lastPanelNode, firstPanelNode, conditions);
								final ComponentBinding componentBinding = getComponentBinding(questionIndex);
								
								final String message = output.toString();
								Runnable r = new Runnable(){
			                                public void run() {
			                                    	enablePanelComponents(true);
			                                        // Messages starting with Error or Fatal are shown as
			                                        // error dialogs, Warning as a warning dialog, and
			                                        // any other text as a plain message; every case
			                                        // counts as failure. Focus then falls back from the
			                                        // tagged question to the previously focused widget
			                                        // and then to the default widget.
			                                        if (message.startsWith("Error"))
			                                        	JOptionPane.showMessageDialog(getPanel(), message, "Error", JOptionPane.ERROR_MESSAGE);
			                                        else if (message.startsWith("Fatal"))
			                                        	JOptionPane.showMessageDialog(getPanel(), message, "Fatal", JOptionPane.ERROR_MESSAGE);
			                                        else if (message.startsWith("Warning"))
			                                            JOptionPane.showMessageDialog(getPanel(), message, "Warning", JOptionPane.WARNING_MESSAGE);
			                                        else
			                                        	JOptionPane.showMessageDialog(getPanel(), message);
			                                        try
			                                        {
			                                        	if (componentBinding != null)
			                                        		componentBinding.component.requestFocus();
			                                        	else if (componentInFocus != null)
			                                        		componentInFocus.requestFocus();
			                                        	else
			                                        		getDefaultFocusableComponent().requestFocus();
			                                        }
			                                        catch (NullPointerException ignore) { }
			                                        validationListener.validationComplete(0);
			                                    }
			                            };			                            
	                            // Clearing panelValidated before the rebuild makes buildPanelInner
	                            // show every valid question of the panel, active or not.
	                            panelValidated = false;
	                            buildPanel(componentBindingManager.currentPanelNumber);
	                            fireActionStatusChanged();
			       				SwingUtilities.invokeLater(r);
			       				return;
							}
						}
						Runnable r = new Runnable()
						{
							public void run()
							{
								enablePanelComponents(true);
	                            if (componentInFocus != null)
	                            	componentInFocus.requestFocus();
	                            else
	                                if (getDefaultFocusableComponent() != null)
	                                	getDefaultFocusableComponent().requestFocus();
	                            validationListener.validationComplete(1);
	                        }
	                    };
	                    SwingUtilities.invokeLater(r);
					}
					catch (IOException e)
					{
						// A failed save restores focus and reports failure without running the
						// node validations.
						final Component component = componentInFocus;
						Runnable r = new Runnable(){
		                            public void run() {
		                            	enablePanelComponents(true);
		                                if (component != null)
		                                    component.requestFocus();
		                                else if (getDefaultFocusableComponent() != null)
		                                	getDefaultFocusableComponent().requestFocus();
		                                JOptionPane.showMessageDialog(getPanel(), "Unable to save answers");
	                                    validationListener.validationComplete(0);
		                            }
		                    };
	                    SwingUtilities.invokeLater(r);
					}
	            }
	        };
	        t.start();
		}
	
	/**
	 * Runs the same checks as validateCurrentPanel at once and without dialogs, and returns the
	 * first failure message, or null when all pass. On the way it leaves the widgets disabled and
	 * events muted, saves the answers, and updates panelValidated. buildPanelInner turns the
	 * widgets back on after calling shouldSkip.
	 */
	private String verifyAnswers() 	{
		enablePanelComponents(false);
		for (int i = 0; i < componentBindingManager.componentBindingList.size(); i++){
			final ComponentBinding componentBinding = (ComponentBinding)componentBindingManager.componentBindingList.get(i);
			if (!componentBinding.getQuestion().allowBlank() && (componentBinding.getComponentValue() == null || componentBinding.getComponentValue().trim().length() == 0))
			{
				// The appended widget value is null or blank here.
				return "Field is required " + componentBinding.getComponentValue();

			}
		}
		
		for (int i = 0; i < componentBindingManager.componentBindingList.size(); i++) {
			final ComponentBinding componentBinding = (ComponentBinding)componentBindingManager.componentBindingList.get(i);
			if ((componentBinding.needsValidation) && (! componentBinding.question.putValue(componentBinding.getComponentValue(), context)))
			{
				// Only the second element of promptHelp is returned, and it becomes the failure
				// message.
				String[] info = InterviewQuestion.promptHelp(componentBinding.question, "");
				return info[1];
			}
            componentBinding.needsValidation = false;
		}
					
		try
		{
			answers.save();
		} catch (IOException e)
		{
			return "Unable to save answers";
		}

		int firstPanelNode = getInterviewPanelNodeIndex(componentBindingManager.currentPanelNumber);
		
		for (int i = firstPanelNode + 1; i < nodes.length; i++)
		{
			conditions[i] = nodes[i].checkValid(conditions, context);
			if (conditions[i] != InterviewContext.Condition.VALID)
				continue;
		
			if (nodes[i] instanceof InterviewPanel)
				break;
		
			panelValidated = true;
			StringBuffer output = new StringBuffer();
			if (!nodes[i].validate(context, output))
			{
				// A failing node leaves panelValidated false, so the next build shows every valid
				// question of the panel.
				panelValidated = false;
				return output.toString();
			}
		}
		
		return null;
	}
}
