/*
 * Browse button whose chooser accepts only directories and whose approve button reads "Select a
 * Directory".
 */
package com.lorrovia.delivery.interview.swingui;

import javax.swing.JTextField;

class DirectoryBrowseButton extends FileSelectionButton {
    private static final long serialVersionUID = 6519653400588890011L;

    public DirectoryBrowseButton(JTextField targetField) {
        super(targetField, DIRECTORY);
        this.setDialogText("Select a Directory");
    }

}
