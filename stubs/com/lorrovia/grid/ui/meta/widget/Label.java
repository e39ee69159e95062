// Stand-in for com.lorrovia.grid.ui.meta.widget.Label of the maker's web UI framework
// (com.lorrovia.grid.ui), which cannot be had.
package com.lorrovia.grid.ui.meta.widget;

public class Label {

    private final String text;

    public Label(String text) {
        this.text = text;
    }

    public String toString() {
        return text;
    }
}
