package com.lorrovia.install.swingui;

/**
 * The <code>ProductPanelEvent</code> class tracks events for 
 * {@link com.lorrovia.install.swingui.ProductPanel ProductPanel}
 */
public class ProductPanelEvent extends java.util.EventObject
{
    /*
     * ProductPanelEvent notifies a listener when a ProductPanel
     * value has changed.
     */


    /**
     * revision tracking
     */
    public static final String REVISION_ID = "$Id: ProductPanelEvent.java,v 1.7 2006/06/20 15:00:29 jdoe Exp $";

    /**
     * tag tracking
     */
    public final static String REVISION_TAG = "$Name: delivery_1_4_14 $";

    
    /**
     * The typed new name, which may be empty, or the selected existing instance, which may be null
     * when nothing is selected.
     */
    private String value;


    /**
     * track if this is an existing instance
     */
    private boolean existingInstance;

    
	/**
	 * constructor
	 * 
	 * @param source
	 * @param newValue
	 * @param existingInstance
	 */
    public ProductPanelEvent(Object source, String newValue, boolean existingInstance)
    {
        // The source is the ProductPanel that fired the event.
        super(source);
        this.value = newValue;
        // True when the value came from the existing-instance combo box rather than from the name
        // field.
        this.existingInstance = existingInstance;
    }

    /**
     * returns the listener event value
     * 
     * @return
     */
    public String getValue()
    {
        return value;
    }
    
    /**
     * is the value tied to an existing instance
     * 
     * @return
     */
    public boolean isExistingInstance()
    {
        return existingInstance;
    }
}
