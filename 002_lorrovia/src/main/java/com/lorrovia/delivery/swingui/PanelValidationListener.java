package com.lorrovia.delivery.swingui;

/**
 * <p>
 * for those panels that cannot validate current settings immediately - they must do some work to
 * see if the settings are correct
 * </p>
 * 
 */
public interface PanelValidationListener {
    public static final String REVISION_ID = "$Id: PanelValidationListener.java,v 1.3 2006/04/12 17:16:08 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    /*
     * publics/constants
     */
    public static final int NULL_STATE = -1;

    public static final int NOT_VALIDATED = 0;
    public static final int VALIDATED = 1;

    /*
     * behavior - protocol
     */
    void validationComplete(int state);
}
