// Stand-in for com.lorrovia.grid.ui.meta.widget.Panel of the maker's web UI framework
// (com.lorrovia.grid.ui), which cannot be had: a container of widgets.
package com.lorrovia.grid.ui.meta.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class Panel {

    protected final List<Object> children = new ArrayList<Object>();

    /**
     * Add a widget and return it.
     */
    public Object add(Object widget) {
        children.add(widget);
        return widget;
    }

    /**
     * Show the children joined by the separator.
     */
    protected String join(String separator) {
        return children.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
