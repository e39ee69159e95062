// Stand-in for com.lorrovia.grid.ui.meta.widget.iface.Param of the maker's web UI framework
// (com.lorrovia.grid.ui), which cannot be had: a named value of a page, fixed or taken from a field.
package com.lorrovia.grid.ui.meta.widget.iface;

import com.lorrovia.grid.ui.meta.widget.Widget;

public class Param {

    private final String name;
    private final String value;
    private final Widget widget;

    public Param(String name, String value) {
        this.name = name;
        this.value = value;
        this.widget = null;
    }

    public Param(String name, Widget widget) {
        this.name = name;
        this.value = null;
        this.widget = widget;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return widget == null ? value : widget.getValue();
    }

    /**
     * The message of the field if the value fails its validation, else null.
     */
    public String validate(String value) {
        return widget == null ? null : widget.validate(value);
    }
}
