// Stand-in for com.lorrovia.grid.ui.meta.widget.ComboBox of the maker's web UI framework
// (com.lorrovia.grid.ui), which cannot be had: a choice among items, each a value with a caption.
package com.lorrovia.grid.ui.meta.widget;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComboBox extends Widget {

    private String id;
    private final Map<String, String> items = new LinkedHashMap<String, String>();
    private String selectedItem;

    public void setId(String id) {
        this.id = id;
    }

    public void addItem(String value, String caption) {
        items.put(value, caption);
    }

    public void setSelectedItem(String value) {
        this.selectedItem = value;
    }

    /**
     * The selected value; the first item's when the selection is none of the items, as a browser shows it.
     */
    public String getValue() {
        return items.containsKey(selectedItem) || items.isEmpty() ? selectedItem : items.keySet().iterator().next();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : items.entrySet()) {
            String item = e.getKey() + "=" + e.getValue();
            sb.append(sb.length() == 1 ? "" : " | ").append(e.getKey().equals(getValue()) ? "*" + item + "*" : item);
        }
        return sb.append("}").append(toolTipText()).toString();
    }
}
