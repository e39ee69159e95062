/*
 * A panel whose only content is a lowered etched border. Its minimum and preferred sizes are both
 * fixed at 2 by 2 pixels, so a layout that stretches it along one axis draws it as a thin etched
 * line.
 */
package com.lorrovia.delivery.swingui;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class EtchedLinePanel extends JPanel {
	/** The RCS revision id. */
	public static final String REVISION_ID = "$Id: EtchedLinePanel.java,v 1.4 2006/04/12 17:16:08 jdoe Exp $";
	
	/** The RCS revision tag. */
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	/** The serial version UID. */
	private static final long serialVersionUID = 8098670583924257551L;

public EtchedLinePanel() {
	super();
	setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)); 
}
public Dimension getMinimumSize() {
	return new Dimension(2, 2);
}
public Dimension getPreferredSize() {
	return new Dimension(2, 2);
}
}
