// Stand-in for com.lorrovia.grid.ui.framework.UIResponse, the response of the maker's web UI
// framework (com.lorrovia.grid.ui), which cannot be had; config/interview only passes it on.
package com.lorrovia.grid.ui.framework;

public class UIResponse {
}
