/*
 * Builds a modal passkey dialog from the installer's styled widgets: a prompt line, two masked
 * fields and an error line on a grid, above OK, Help and Close buttons. showDialog sets the prompt
 * and error texts, sizes and centres the window, then blocks until the window is disposed. The
 * caller then reads getPassword. Only the OK handler stores a passkey. Help shows helpText in a
 * message box, and Close or the window's close box just dispose.
 */
package com.lorrovia.delivery.secure.swingui;

import com.lorrovia.delivery.secure.PasswordGetter;
import com.lorrovia.delivery.swingui.InstallerButton;
import com.lorrovia.delivery.swingui.InstallerLabel;
import com.lorrovia.delivery.swingui.InstallerPanel;
import com.lorrovia.delivery.swingui.InstallerPasswordField;
import com.lorrovia.delivery.swingui.UX;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;

/**
 * Modal dialog that asks for a passkey twice.  The passkey is accepted only when both
 * values match; closing the dialog leaves the passkey null.
 */
public class PasswordPopUp extends JDialog implements UX {
    private static final long serialVersionUID = 1L;

    private String helpText = PasswordGetter.DEFAULT_HELP;
    private String password = null;

    private JLabel promptLabel = new InstallerLabel();
    private InstallerLabel errorLabel = new InstallerLabel();
    private JPasswordField passwordField = new InstallerPasswordField();
    private JPasswordField confirmField = new InstallerPasswordField();

    public PasswordPopUp() {
        // No owner and modal set to true, so setVisible in showDialog does not return until
        // dispose is called.
        super((Frame)null, "Passkey", true);
        // Closing the window ends the modal wait just as the Close button does, and leaves
        // password as it was.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // The error label is highlighted once, so any text showDialog or a mismatch puts there
        // shows in the error colour and font.
        errorLabel.highlight(true);

        JPanel fieldPanel = new InstallerPanel(new GridBagLayout());
        fieldPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        GridBagConstraints gbc = new GridBagConstraints();
        // REMAINDER gives the prompt a row of its own, so the first addField row starts on the
        // next line.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 5, 0);
        fieldPanel.add(promptLabel, gbc);
        addField(fieldPanel, "Passkey:", passwordField);
        addField(fieldPanel, "Confirm passkey:", confirmField);
        // The same constraints are reused for the error label, now stretched across the full row.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        fieldPanel.add(errorLabel, gbc);

        JPanel buttonPanel = new InstallerPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new InstallerButton("OK");
        // This colour marks OK as the button that Enter presses, matching setDefaultButton below.
        okButton.setBackground(BUTTON_DEFAULT_BACKGROUND);
        JButton helpButton = new InstallerButton("Help");
        JButton closeButton = new InstallerButton("Close");
        buttonPanel.add(okButton);
        buttonPanel.add(helpButton);
        buttonPanel.add(closeButton);

        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                char[] value = passwordField.getPassword();
                // Arrays.equals compares the characters, so two empty fields match and an empty
                // passkey is accepted as "". For "abc" and "abd", both fields are cleared, focus
                // returns to the first field and the dialog stays open.
                if (!Arrays.equals(value, confirmField.getPassword())) {
                    errorLabel.setText("The passkeys do not match");
                    passwordField.setText("");
                    confirmField.setText("");
                    passwordField.requestFocusInWindow();
                    return;
                }
                // The passkey is stored before dispose so that it is set once setVisible returns
                // in showDialog.
                password = new String(value);
                dispose();
            }
        });
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // helpText is read at click time, so a setHelpText call made after construction
                // still takes effect.
                JOptionPane.showMessageDialog(PasswordPopUp.this, helpText, "Help", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        getContentPane().setBackground(BACKGROUND_COLOUR);
        getContentPane().add(fieldPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Enter in either field runs the OK handler.
        getRootPane().setDefaultButton(okButton);
        setMinimumSize(PASSWORD_WINDOW_SIZE);
    }

    /**
     * Puts one labelled field on a row: the label keeps its natural width with a 5 pixel gap, and
     * the field takes the rest of the row and all extra width.
     */
    private static void addField(JPanel panel, String text, JPasswordField field) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 5, 5);
        panel.add(new InstallerLabel(text), gbc);
        // Fresh constraints stop the label's anchor and insets from carrying over to the field.
        gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(0, 0, 5, 0);
        panel.add(field, gbc);
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public void showDialog() {
        showDialog(PasswordGetter.DEFAULT_PROMPT);
    }

    public void showDialog(String prompt) {
        showDialog(prompt, null);
    }

    /**
     * Shows the dialog and returns when it is closed.
     *
     * @param prompt text above the passkey fields
     * @param error text of the error line (null or empty for none)
     */
    public void showDialog(String prompt, String error) {
        // A null prompt falls back to the default prompt, while an empty one is shown as it is.
        promptLabel.setText(prompt == null ? PasswordGetter.DEFAULT_PROMPT : prompt);
        // A null or empty error leaves the error line blank.
        errorLabel.setText(error);
        // Packing after the texts are set sizes the dialog to them, and it never shrinks below the
        // minimum size set in the constructor.
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * @return the passkey entered, or null when the dialog was closed without one
     */
    public String getPassword() {
        // Stays null until OK is pressed with matching values.
        return password;
    }
}
