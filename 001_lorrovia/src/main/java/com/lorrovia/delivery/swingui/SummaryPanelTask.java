package com.lorrovia.delivery.swingui;

import javax.swing.JComponent;

/**
 * This class is used to control the display and functionality of the summary panel. This panel
 * can be used to display the summary of the actions that the installer will perform, or the 
 * summary of actions that the installer performed. This is basically a read-only panel.
 */
public class SummaryPanelTask extends WizardPanelTaskBase
{
    private InstallControllerBase controller;
    
    /**
     * Instantiate a new SummaryPanelTask
     * @param controller the controller that handles this task
     */
     public SummaryPanelTask(InstallControllerBase controller)
     {
        // getTaskForm casts getForm() back to SummaryPanelForm, so this must stay the form type
        // passed here.
        super(new SummaryPanelForm());
        
        // Must not be null: the title, subtitle and summary text all come from it.
        this.controller = controller;
        initialize();
        addFormListeners();
     }
     
     
     /**
      * add listeners for form actions
      */
     private void addFormListeners()
     {
     }


     /**
      * @see com.lorrovia.delivery.swingui.WizardPanelTaskBase#canFinish()
      */
     @Override
     public boolean canFinish()
     {
         // The panel is read-only, so there is no input to check before finishing.
         return true;
     }


     /**
      * @see com.lorrovia.delivery.swingui.WizardPanelTaskBase#canPrevious()
      */
     @Override
     public boolean canPrevious()
     {
         // Going back is also always allowed.
         return true;
     }
     
     
     /* (non-Javadoc)
      * @see com.lorrovia.delivery.swingui.WizardPanelTaskBase#getDefaultFocusableComponent()
      */
     @Override
     public JComponent getDefaultFocusableComponent()
     {
         // Focus goes to the scroller because the form makes the editor pane non-focusable.
         return this.getTaskForm().getSummaryScroller();
     }

    
     
     /**
      * @see com.lorrovia.delivery.swingui.WizardPanelTaskBase#getPanelSubTitle()
     */
    @Override
    public String getPanelSubTitle()
    {
        return controller.getSummaryPanelSubTitle();
    }

    
    /**
     * @see com.lorrovia.delivery.swingui.WizardPanelTaskBase#getPanelTitle()
     */
    @Override
    public String getPanelTitle()
    {
        return controller.getSummaryPanelTitle();
    }
     
     
     /**
      * this method is used to get the task form
      */
     SummaryPanelForm getTaskForm()
     {
     	return (SummaryPanelForm)getForm();
     }

     
     /**
      * this method initializes the panel as necessary
      */
     private void initialize()
     {
     }
     
     
     /**
      * Overridden to do specific actions at panel setup time
      * @see com.lorrovia.delivery.swingui.WizardPanelTaskBase#setupPanel()
      */
     @Override
     public void setupPanel()
     {
         // Fetched every time the panel is set up, so the summary reflects the controller's state
         // when the panel is shown.
         String summaryText = controller.getSummaryHtmlText();
         this.getTaskForm().getSummaryEditorPane().setText(summaryText);
         this.getTaskForm().getSummaryEditorPane().setCaretPosition(0); // set the position so the beginning of the text is shown
     }


}
