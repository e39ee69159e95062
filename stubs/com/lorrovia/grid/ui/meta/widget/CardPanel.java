// Stand-in for com.lorrovia.grid.ui.meta.widget.CardPanel of the maker's web UI framework
// (com.lorrovia.grid.ui), which cannot be had: shows the card named by the value of its controller.
package com.lorrovia.grid.ui.meta.widget;

import java.util.HashMap;
import java.util.Map;

public class CardPanel {

    private String title;
    private boolean border;
    private boolean ignoreInvisible;
    private Widget controller;
    private final Map<String, Panel> cards = new HashMap<String, Panel>();

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBorder(boolean border) {
        this.border = border;
    }

    public void setIgnoreInvisible(boolean ignoreInvisible) {
        this.ignoreInvisible = ignoreInvisible;
    }

    public void setController(Widget controller) {
        this.controller = controller;
    }

    public void addCard(String name, Panel card) {
        cards.put(name, card);
    }

    public String toString() {
        Panel card = controller == null ? null : cards.get(controller.getValue());
        return title + ":" + (card == null ? "" : "\n" + card);
    }
}
