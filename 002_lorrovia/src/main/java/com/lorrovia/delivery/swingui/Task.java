package com.lorrovia.delivery.swingui;

import com.lorrovia.delivery.logging.MessageProducer;
import com.lorrovia.delivery.logging.MessageProducerFactory;

import java.awt.Container;

/**
 * Task represents the logic behind a panel. It uses a Form as its view.
 * 
 * 
 */
public abstract class Task {
	public static final String REVISION_ID = "$Id: Task.java,v 1.4 2006/04/12 17:16:08 devuser Exp $";

	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	private Form ivForm;

	protected static MessageProducer console;

	/**
	 * console is static, so every Task construction replaces the one writer that all tasks share.
	 */
	Task() {
		console = MessageProducerFactory.getConsoleWriter();
	}

	/**
	 * Creates a new task
	 * 
	 * @param aForm --
	 *            the associated form
	 */
	public Task(Form aForm) {
		// this() runs first, so console is set before the form is attached.
		this();
		setForm(aForm);
	}

	/**
	 * This delegates to the form, so the form must already be set.
	 */
	public void defaultCursor() {
		getForm().defaultCursor();
	}

	/**
	 * Gets the form.
	 * 
	 * @return Form
	 */
	public Form getForm() {
		return ivForm;
	}

	public String getName() {
		return "";
	}

	public Container getPanel() {
		return getForm().getPanel();
	}

	/**
	 * Sets the form.
	 * 
	 * @param aForm --
	 *            the form.
	 */
	protected void setForm(Form aForm) {
		ivForm = aForm;
	}

	public void waitCursor() {
		getForm().waitCursor();
	}

}
