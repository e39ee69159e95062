// Stand-in for com.lorrovia.grid.ui.meta.widget.iface.Action of the maker's web UI framework
// (com.lorrovia.grid.ui), which cannot be had: what a button of a page runs on the posted request.
package com.lorrovia.grid.ui.meta.widget.iface;

import com.lorrovia.grid.ui.framework.UIRequest;
import com.lorrovia.grid.ui.framework.UIResponse;

public interface Action {

    void execute(UIRequest request, UIResponse response);
}
