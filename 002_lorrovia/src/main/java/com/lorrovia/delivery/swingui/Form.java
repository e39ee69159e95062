package com.lorrovia.delivery.swingui;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Panel;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Base for forms that build their container once through buildPanel and find their enclosing
 * window by walking up the parent chain.
 */
public abstract class Form {
	/** The RCS revision id. */
	public static final String REVISION_ID = "$Id: Form.java,v 1.4 2006/04/12 17:16:08 jdoe Exp $";
	
	/** The RCS revision tag. */
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	private Container ivPanel;

protected abstract Container buildPanel();
public void defaultCursor() {
	getRootComponent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
}
public JFrame getFrame() {
	Container aContainer = getPanel();
	while (aContainer != null && !(aContainer instanceof JFrame)) {
		aContainer = aContainer.getParent();
	}
	// The loop stops only at a JFrame or at null, so this test passes only for a JFrame and the
	// cast holds.
	if (aContainer instanceof java.awt.Frame) {
		return (JFrame)aContainer;
	} else {
		// Returns null while the panel is not inside a JFrame; callers must check for it.
		System.out.println("Form '" + this + "' does not have an associated Frame");
		return null;
	}
}
/**
 * @return javax.swing.ImageIcon
 * @param filename java.lang.String Filename to search for the image in the classpath
 */
public ImageIcon getImageIcon(String filename) {
	return getImageIcon(filename, null);
}
/**
 * @return javax.swing.ImageIcon
 * @param filename java.lang.String Filename to search for the image in the classpath
 * @param description java.lang.String Description of the image
 */
public ImageIcon getImageIcon(String filename, String description) {
	// Tries the system class loader first, then this class's loader. Returns null when neither
	// finds the file.
	URL url = ClassLoader.getSystemResource(filename);
	if (url == null)
		url = getClass().getClassLoader().getResource(filename);
	if (url == null)
		return null;
	return new ImageIcon(url, description);
}
public Container getPanel() {
	// buildPanel runs once as long as it returns non-null. A null result would trigger another
	// build on the next call.
	if (ivPanel == null)
		setPanel(buildPanel());
	return ivPanel;
}
public Container getParentPanel() {
	Container aContainer = getPanel().getParent();
	// A panel placed directly in a Frame has no enclosing panel, so the form's own panel is
	// returned.
	if (aContainer instanceof Frame)
		return getPanel();  // There is no parent panel
	while (aContainer != null && !(aContainer instanceof JPanel) && !(aContainer instanceof Panel)) {
		aContainer = aContainer.getParent();
	}
	if (aContainer == null)
		return getPanel();  // There is no parent panel
	return aContainer;
}
public Dimension getPreferredSize() {
	return new Dimension(20, 20);
}
/**
 * Returns null when no applet, frame or dialog encloses the panel. In that case defaultCursor and
 * waitCursor throw a NullPointerException.
 */
public Container getRootComponent() {
	Container aContainer = getPanel();
	while ((aContainer != null) &&
			  !(aContainer instanceof JApplet) &&
			  !(aContainer instanceof JFrame) &&
			  !(aContainer instanceof JDialog)) {
		aContainer = aContainer.getParent();  // Continue up the ancestors until we reach an applet, frame or dialog
	}
	return aContainer;
}
public Dialog getRootDialog() {
	Container p = getPanel();  // Start with this panel
	while (p != null) { // Look for a Dialog container
		if (p instanceof Dialog)
			return (Dialog)p;
		p = p.getParent();
	}
	return null;
}

public Frame getRootFrame() {
	Container p = getPanel();  // Start with this panel
	while (p != null) { // Look for a Frame container
		if (p instanceof Frame)
			return (Frame)p;
		p = p.getParent();
	}
	return null;
}
protected void handleException(Throwable exception) {
	System.out.println("--------- UNCAUGHT EXCEPTION ---------");
	exception.printStackTrace(System.out);
}
/**
 * Enables or disables this form.
 * @param enable boolean
 */
public void setEnabled(boolean enable) {
	// do nothing
}
private void setPanel(Container aPanel) {
	ivPanel = aPanel;
}
public void waitCursor() {
	getRootComponent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
}
}
