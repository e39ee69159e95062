// Stand-in for com.lorrovia.grid.ui.meta.widget.TextField of the maker's web UI framework
// (com.lorrovia.grid.ui), which cannot be had: a text input with an optional validation.
package com.lorrovia.grid.ui.meta.widget;

public class TextField extends Widget {

    private String text;
    private final int columns;
    private int maxLength;
    private boolean passwordField;
    private String validationPattern;
    private String validationMessage;
    private boolean numeric;
    private long min;
    private long max;

    public TextField(String text, int columns) {
        this.text = text;
        this.columns = columns;
    }

    /**
     * A field that takes a whole number from min to max.
     */
    public static TextField createNumeric(int value, int min, int max, int columns) {
        TextField tf = new TextField(Integer.toString(value), columns);
        tf.setRegularExpressionValidation("-?\\d{1,10}", "Enter a number from " + min + " to " + max);
        tf.numeric = true;
        tf.min = min;
        tf.max = max;
        return tf;
    }

    /**
     * A field that takes a TCP port number.
     */
    public static TextField createPortNumber() {
        TextField tf = createNumeric(0, 1, 65535, 6);
        tf.validationMessage = "Enter a port number from 1 to 65535";
        return tf;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setPasswordField(boolean passwordField) {
        this.passwordField = passwordField;
    }

    /**
     * Refuse a value that does not match the regular expression, with the message.
     */
    public void setRegularExpressionValidation(String regexp, String message) {
        this.validationPattern = regexp;
        this.validationMessage = message;
    }

    public String getValue() {
        return text;
    }

    public String validate(String value) {
        if (validationPattern != null && !value.matches(validationPattern)) {
            return validationMessage;
        }
        if (numeric && (Long.parseLong(value) < min || Long.parseLong(value) > max)) {
            return validationMessage;
        }
        if (maxLength > 0 && value.length() > maxLength) {
            return "Enter at most " + maxLength + " characters";
        }
        return null;
    }

    public String toString() {
        return "[" + (passwordField ? text.replaceAll(".", "*") : text) + "]" + toolTipText();
    }
}
