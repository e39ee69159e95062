package com.lorrovia.install.swingui;

/*
 * This interface defines a row in the list of components. It must be
 * implemented by the GUI.
 */
public interface ComponentRow {

    public static final String REVISION_ID = "$Id: ComponentRow.java,v 1.7.6.1 2007/01/14 18:18:11 devuser2 Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    /**
     * The panel passes one combo index to both setOption and setAction(int), so options and
     * actions must share the same order.
     */
    Object[] getOptions();

    String getAction();

    int getOption();

    void setAction(String action);

    void setAction(int action);

    void setOption(int index);

    String getDescription();

    boolean isRequired();
}
