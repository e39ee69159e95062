package com.lorrovia.install.swingui;

import java.awt.GridBagConstraints;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;

/**
 * The <code>ProductPanelForm</code> class displays select product instance
 */
public class ProductPanelForm extends com.lorrovia.delivery.swingui.Form
{
	/**
	 * revision tracking
	 */
	public static final String REVISION_ID = "$Id: ProductPanelForm.java,v 1.8 2006/06/20 15:00:29 jdoe Exp $";

	/**
	 * tag tracking
	 */
	public final static String REVISION_TAG = "$Name: delivery_1_4_14 $";

     

    private javax.swing.JPanel mainPanel = null;
    private javax.swing.JPanel installProductPanel = null;

    /**
     * Return the root container for this panel.
     *
     * @return A Container object for this panel
     */
    protected java.awt.Container buildPanel()
    {
        return getMainPanel();
    }
    public JPanel getMainPanel()
    {
        if (mainPanel == null)
        {
            mainPanel = new javax.swing.JPanel();
            mainPanel.setFocusable(false);
            mainPanel.setLayout(new java.awt.BorderLayout());
            // Placed NORTH so the stacked product panels keep their preferred height and sit at
            // the top instead of stretching to fill the form.
            mainPanel.add(getInstallProductPanel(), java.awt.BorderLayout.NORTH);
        }
        return mainPanel;
    }
    protected JPanel getInstallProductPanel()
    {
        if (installProductPanel == null)
        {
            installProductPanel = new JPanel();
            installProductPanel.setFocusable(false);
            installProductPanel.setLayout(new java.awt.GridBagLayout());
            installProductPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        }
        return installProductPanel;
    }
    /**
     * Add the ProductPanel component to this panel, with default vertical spacing.
     */
    public void addProductPanel(ProductPanel productPanel)
    {
        // A spacing of -1 adds no spacer, because addHorizontalSpace ignores values that are not
        // positive.
        addProductPanel(productPanel, -1);
    }
    
    /**
     * Add the ProductPanel component to this panel, with specified vertical spacing.
     *
     * @param productPanel The ProductPanel component to add
     * @param horizontalSpacing How much space (in pixels) to put between the selected instance components and the next
     *   component, if any.  If the ProductPanel component is not the last component, specify a value of 0.
     */
    public void addProductPanel(ProductPanel productPanel, int horizontalSpacing)
    {
        // Each product panel takes a whole row (REMAINDER) and stays left-aligned, so successive
        // calls stack the panels vertically in call order.
        java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();

        gbc.anchor = java.awt.GridBagConstraints.WEST;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        getInstallProductPanel().add(productPanel, gbc);
        // Adds a vertical strut of the given height below the panel. A value of 0 places the next
        // component directly beneath it.
        addHorizontalSpace(horizontalSpacing);
    }

    /**
     * Add the specified amount of vertical space, if positive
     */
    public void addHorizontalSpace(int pixels)
    {
        // Zero or a negative value adds nothing. A value of 15 adds a 15-pixel-high strut on its
        // own row.
        if (pixels <= 0)
            return;

        java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();

        gbc.anchor = java.awt.GridBagConstraints.WEST;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        getInstallProductPanel().add(Box.createVerticalStrut(pixels), gbc);
    }
}
