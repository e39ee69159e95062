// Stand-in for com.lorrovia.grid.ui.meta.widget.VerticalPanel of the maker's web UI framework
// (com.lorrovia.grid.ui), which cannot be had: shows its widgets one under the other.
package com.lorrovia.grid.ui.meta.widget;

public class VerticalPanel extends Panel {

    public String toString() {
        return join("\n");
    }
}
