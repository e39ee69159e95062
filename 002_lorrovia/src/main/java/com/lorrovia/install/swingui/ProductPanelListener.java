package com.lorrovia.install.swingui;

import java.util.EventListener;

/**
 * The <code>ProductPanelListener</code> class tracks events for 
 * {@link com.lorrovia.install.swingui.ProductPanel ProductPanel}
 */
public interface ProductPanelListener extends EventListener
{

    /**
     * revision tracking
     */
    String REVISION_ID = "$Id: ProductPanelListener.java,v 1.7 2006/06/20 15:00:29 jdoe Exp $";

    /**
     * tag tracking
     */
    String REVISION_TAG = "$Name: delivery_1_4_14 $";


    /**
     * notification of a value change
     * 
     * @param e
     * @see com.lorrovia.install.swingui.ProductPanelEvent
     */
    public void valueChanged(ProductPanelEvent e);
    
    
}
