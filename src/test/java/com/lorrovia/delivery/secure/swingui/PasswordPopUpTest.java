package com.lorrovia.delivery.secure.swingui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.lorrovia.MainRunner;
import com.lorrovia.SwingDriver;
import com.lorrovia.delivery.secure.PasswordGetter;
import com.lorrovia.delivery.secure.PasswordGetterGUI;
import com.lorrovia.delivery.secure.PasswordReader;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.junit.Before;
import org.junit.Test;

/**
 * GUI side of the passkey: PasswordReader -s asks in the passkey dialog, refuses two different values and
 * prints the accepted passkey; Help shows the help text and Close cancels.
 */
public class PasswordPopUpTest {

    @Before
    public void needsADisplay() {
        // Both tests need a display, the second one in this JVM.
        assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @Test
    public void readerRefusesDifferentValuesAndPrintsTheAcceptedPasskey() throws Exception {
        // Runs this class's main in its own JVM, which starts PasswordReader -s.
        MainRunner r = MainRunner.run(new File("."), null, null, PasswordPopUpTest.class.getName(), "-s");
        assertEquals(r.output, 0, r.status);
        assertTrue(r.output, r.output.contains("refused: The passkeys do not match\n"));
        // The accepted passkey is printed on a line of its own.
        assertTrue(r.output, r.output.contains("\nGood-pass1\n"));
    }

    /** In the JVM of the test above: PasswordReader -s, driven through its dialog. */
    public static void main(String[] args) throws Exception {
        SwingDriver.run(() -> {
            // Two different values first, so the dialog shows its refusal.
            enter("Good-pass1", "Good-pass2");
            JLabel error = SwingDriver.find(JLabel.class, l -> "The passkeys do not match".equals(l.getText()));
            System.out.println("refused: " + error.getText());
            enter("Good-pass1", "Good-pass1");
        }, PasswordReader.class, args);
    }

    private static void enter(String passkey, String again) throws Exception {
        // Waits for the dialog, then takes both fields in walk order: passkey first, repeat
        // second.
        SwingDriver.find(JPasswordField.class, f -> true);
        List<JPasswordField> fields = SwingDriver.all(JPasswordField.class);
        SwingDriver.onEdt(() -> {
            // Set on the event dispatch thread, not typed: a password field needs no focus for
            // this.
            fields.get(0).setText(passkey);
            fields.get(1).setText(again);
            return null;
        });
        SwingDriver.click("OK");
    }

    @Test
    public void helpShowsTheTextAndCloseCancels() throws Exception {
        // asked again after a weak passkey, with no prompt of its own: the default prompt shows
        FutureTask<String> read = new FutureTask<String>(() -> new PasswordGetterGUI().read(null, "Passkey not strong enough"));
        new Thread(read).start();
        SwingDriver.find(JLabel.class, l -> PasswordGetter.DEFAULT_PROMPT.equals(l.getText()));
        SwingDriver.click("Help");
        SwingDriver.find(JLabel.class, l -> l.getText() != null && l.getText().startsWith("Valid passkeys must meet"));
        // OK closes the help text; Close then cancels, so read gives null.
        SwingDriver.click("OK");
        SwingDriver.click("Close");
        assertNull(read.get());
    }
}
