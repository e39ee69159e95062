// Stand-in for com.lorrovia.grid.ui.meta.widget.HorizontalPanel of the maker's web UI framework
// (com.lorrovia.grid.ui), which cannot be had: shows its widgets side by side.
package com.lorrovia.grid.ui.meta.widget;

public class HorizontalPanel extends Panel {

    public String toString() {
        return join(" ");
    }
}
