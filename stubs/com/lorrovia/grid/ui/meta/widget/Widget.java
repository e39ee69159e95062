// Stand-in for the common base of the input fields (TextField, ComboBox, CheckBox) of the maker's
// web UI framework com.lorrovia.grid.ui, which cannot be had.
package com.lorrovia.grid.ui.meta.widget;

public abstract class Widget {

    protected String toolTip;

    public void setToolTip(String toolTip) {
        this.toolTip = toolTip;
    }

    /**
     * The value the field posts.
     */
    public abstract String getValue();

    /**
     * The message of the field if the value fails its validation, else null.
     */
    public String validate(String value) {
        return null;
    }

    protected String toolTipText() {
        return toolTip == null ? "" : " (" + toolTip + ")";
    }
}
