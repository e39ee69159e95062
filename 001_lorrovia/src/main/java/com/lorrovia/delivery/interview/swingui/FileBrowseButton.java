/*
 * Browse button whose chooser accepts only files, with "Select a File" as its approve button text.
 */
package com.lorrovia.delivery.interview.swingui;

import javax.swing.JTextField;

class FileBrowseButton extends FileSelectionButton {
    private static final long serialVersionUID = -7702929707683550873L;

    public FileBrowseButton(JTextField targetField) {
        super(targetField, FILE);
        this.setDialogText("Select a File");
    }

}
