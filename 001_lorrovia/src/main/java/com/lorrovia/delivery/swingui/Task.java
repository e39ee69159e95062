package com.lorrovia.delivery.swingui;

import com.lorrovia.delivery.logging.Log;
import com.lorrovia.delivery.logging.MessageProducer;
import com.lorrovia.delivery.logging.MessageProducerFactory;

import java.awt.Container;
import java.util.logging.Logger;

/**
 * Base class for all task objects. Each subclass represents a type of functionality. A task
 * holds the form that it displays.
 */
public abstract class Task
{
    /**
     * One logger is shared by every task.
     */
    protected static final Logger logger = Log.getLogger("interview");
    private Form ivForm;
    protected static MessageProducer console; // Output Console
    
    Task()
    {
        // console is static, so each new task replaces it for all tasks with the factory's current
        // writer.
        console = MessageProducerFactory.getWriter();
    }
    public Task(Form aForm)
    {
        // Chaining sets console before the form is stored.
        this(); // Set the static instance of console
        setForm(aForm);
    }
    /*
     * In case this task exposes a form, tell the form to forget what
     * cursor is being used, therefore setting it to the default cursor.
     */
    public void defaultCursor()
    {
        // getForm can return null, so this shortcut and the other cursor and panel shortcuts need
        // a form to be set.
        getForm().defaultCursor();
    }
    
    /**
     * get the form. Can be null
     */
    public Form getForm()
    {
        return ivForm;
    }
    
    /**
     * get the name of the task - override this in your subclass if it's interesting
     */
    public String getName()
    {
        return "";
    }
    
    // This is a shortcut to really call getForm().getPanel()
    public Container getPanel()
    {
        return getForm().getPanel();
    }
    /**
     * set the form for the task
     */
    protected void setForm(Form aForm)
    {
        this.ivForm = aForm;
    }
    
    /*
     * In case this task exposes a form, and may take long enough to finish,
     * set the cursor in the form to wait.
     */
    public void waitCursor()
    {
        getForm().waitCursor();
    }
}
