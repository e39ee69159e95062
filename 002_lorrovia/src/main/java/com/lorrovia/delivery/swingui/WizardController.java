package com.lorrovia.delivery.swingui;

import com.lorrovia.delivery.logging.Message;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public abstract class WizardController extends Task {
    public static final String REVISION_ID = "$Id: WizardController.java,v 1.4 2006/04/12 17:16:08 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    /**
     * Exit status code which means that the user finished this session by clicking Finish.
     */
    public static final int EXIT_FINISH = 0;
    /**
     * Exit status code which means that there was a fatal error during this session. Do
     * not proceed, depend on the log for details.
     */
    public static final int EXIT_ERROR = 1;
    /**
     * Exit status code which means that the user cancelled this session by choosing
     * Exit.
     */
    public static final int EXIT_CANCEL = 2;

    /**
     * Chosen exit status.
     */
    private static int exitStatus = WizardController.EXIT_CANCEL;

    public static boolean exit(Component dialogOwner) {
        return exit(dialogOwner, "Are you sure you want to exit?");
    }

    /**
     * Prompts the user with the given exit message. When the user confirms exit, the
     * method returns true (indicating that it is ok to exit). If the user indicates to
     * not exit, then the method returns false.
     *
     * @return true if the user indicates that it is ok to exit.
     */
    static boolean exit(Component dialogOwner, String exitMessage) {
        // A closed dialog returns CLOSED_OPTION, which is handled like No: no exit.
        int result = JOptionPane.showOptionDialog(dialogOwner, exitMessage, "Confirm",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);

        if (result == JOptionPane.YES_OPTION) {
            // Confirming records a cancel status, overwriting any earlier value.
            setExitStatus(WizardController.EXIT_CANCEL);
            return true;
        }

        // user was cancelled so we should not exit now
        return false;
    }

    /**
     * Prompts the user if he wants to save his answers. If the user indicates he would
     * like to save them, he is prompted for a file location. If the user clicks No then
     * this method returns true without prompting for a filename. If the user clicks
     * Cancel, this method simply returns false to allow the user to make additional
     * changes before exiting.
     *
     * @return true if it is ok to exit.
     */
    static boolean exitWithPromptForSave(Component dialogOwner, InstallControllerBase controller) {
        // prompt the user if he wants to save his answers
        int result = JOptionPane.showOptionDialog(dialogOwner, "Do you want to save your answers?", "Confirm",
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);

        // Yes saves and then exits, No exits without saving, and Cancel or closing the dialog
        // keeps the wizard open.
        if (result == JOptionPane.YES_OPTION) {
            JFileChooser chooser = new JFileChooser();
            FileFilter filter = new FileFilter() {
                public boolean accept(File file) {
                    // The filter only limits what the chooser lists, keeping directories so the
                    // user can navigate. The chosen file is passed on as selected, with no
                    // extension added here.
                    return file.isDirectory() || file.getName().endsWith(".cfg");
                }

                public String getDescription() {
                    return "Lawson Installer Answers File (.cfg)";
                }
            };

            chooser.setFileFilter(filter);

            int returnVal = chooser.showSaveDialog(dialogOwner);
            // if the save dialog is cancelled, fall through and return false
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                // A failed save is logged and shown to the user. The method then returns false, so
                // the wizard stays open.
                try {
                    controller.saveConfig(chooser.getSelectedFile());
                    setExitStatus(WizardController.EXIT_CANCEL);
                    return true;
                }
                catch (Exception e) {
                    console.error(new Message(e.getLocalizedMessage()), e);
                    JOptionPane.showMessageDialog(dialogOwner, e.getMessage());
                }

            }
        } else if (result == JOptionPane.NO_OPTION) {
            // user does not want to save his answers -- so exit
            setExitStatus(WizardController.EXIT_CANCEL);
            return true;
        }

        // user was cancelled so we should not exit now
        return false;
    }

    public static int getExitStatus() {
        return exitStatus;
    }

    /**
     * Any function that wants to indicate an exit condition calls this method.
     */
    public static void setExitStatus(int exitStatus) {
        // Static, so one status is shared by every wizard in the JVM. It starts as EXIT_CANCEL,
        // and the last call wins.
        WizardController.exitStatus = exitStatus;
    }

    /**
     * Dispose of any UI and other system resources.
     */
    protected void dispose() {}

    /**
     * Wizard controllers always have access to the form via the wizard task.
     */
    public Form getForm() {
        // Overrides Task's form lookup. getWizardTask() must return non-null whenever the form is
        // requested.
        return getWizardTask().getForm();
    }

    /**
     * Wizard controllers always have access to the wizard task...
     */
    public abstract WizardTask getWizardTask();
}
