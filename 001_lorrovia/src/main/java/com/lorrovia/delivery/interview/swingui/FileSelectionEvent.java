package com.lorrovia.delivery.interview.swingui;

import java.io.File;
import java.util.EventObject;

/**
 * Carries the file approved in a FileSelectionButton's chooser; the source is the button that
 * fired it.
 */
public class FileSelectionEvent extends EventObject {
    private static final long serialVersionUID = 6111184592350688566L;

    private File selectedFile;

    /**
     * Konstruktor
     * 
     * @param theSource
     *            die Komponente, die das Ereignis ausgelöst hat
     * @param theSelectedFile
     *            die gewählte Datei
     */
    public FileSelectionEvent(Object theSource, File theSelectedFile) {
        super(theSource);
        this.selectedFile = theSelectedFile;
    }

    /**
     * Ermittelt die Datei, die im Auswahldialog gewählt wurde.
     * 
     * @return Selected File in Filesystem.
     */
    public File getSelectedFile() {
        return this.selectedFile;
    }

}
