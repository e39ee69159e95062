// Stand-in for com.lorrovia.grid.ui.meta.widget.iface.Navigation of the maker's web UI framework
// (com.lorrovia.grid.ui), which cannot be had: where the browser goes when the wizard is done.
package com.lorrovia.grid.ui.meta.widget.iface;

public interface Navigation {
}
