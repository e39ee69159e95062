// Stand-in for com.lorrovia.grid.ui.framework.UIInputValidationException of the maker's web UI
// framework (com.lorrovia.grid.ui), which cannot be had: refuses the input of one field.
package com.lorrovia.grid.ui.framework;

public class UIInputValidationException extends RuntimeException {

    private final String field;
    private final String title;

    /**
     * @param field the parameter name of the refused field, or ""
     * @param title the title of the message
     * @param message the message shown to the user
     */
    public UIInputValidationException(String field, String title, String message) {
        super(message);
        this.field = field;
        this.title = title;
    }

    public String getField() {
        return field;
    }

    public String getTitle() {
        return title;
    }
}
