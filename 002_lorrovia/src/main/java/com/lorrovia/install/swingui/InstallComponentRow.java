/*
 * Adapts an InstallComponent to the ComponentRow interface by passing every call straight to it,
 * so the row keeps no state of its own. The row's options are the component's actions and its
 * option is the component's index, so a combo box position and an action index refer to the same
 * entry.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.install.InstallComponent;

public class InstallComponentRow implements ComponentRow {

    public static final String REVISION_ID = "$Id: InstallComponentRow.java,v 1.8.6.1 2007/01/14 18:18:11 devuser2 Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    private InstallComponent component;

    public InstallComponentRow(InstallComponent component) {
        this.component = component;
    }

    public String getAction() {
        return (component.getAction());
    }

    /**
     * This array becomes the combo box items, in order.
     */
    public Object[] getOptions() {
        return (component.getActions());
    }

    /**
     * Used as the combo box selected index, so it is expected to fall within the actions array.
     */
    public int getOption() {
        return (component.getIndex());
    }

    public void setAction(String action) {
        component.setAction(action);
    }

    public void setAction(int index) {
        component.setAction(index);
    }

    public void setOption(int index) {
        component.setIndex(index);
    }

    public String getDescription() {
        return component.getDescription();
    }

    public boolean isRequired() {
        return component.isRequired();
    }
}
