// Stand-in for com.lorrovia.grid.ui.meta.widget.CheckBox of the maker's web UI framework
// (com.lorrovia.grid.ui), which cannot be had: posts "true" or "false".
package com.lorrovia.grid.ui.meta.widget;

public class CheckBox extends Widget {

    private final String text;
    private final boolean checked;

    public CheckBox(String text, boolean checked) {
        this.text = text;
        this.checked = checked;
    }

    public CheckBox(String text, String toolTip, boolean checked) {
        this(text, checked);
        setToolTip(toolTip);
    }

    public String getValue() {
        return Boolean.toString(checked);
    }

    public String toString() {
        return (checked ? "[x] " : "[ ] ") + text + toolTipText();
    }
}
