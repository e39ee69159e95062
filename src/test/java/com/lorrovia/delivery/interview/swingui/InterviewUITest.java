/*
 * Runs the Interview main class with -s in a separate JVM. There, a main method of this file
 * drives its Swing windows through SwingDriver and prints what it found, and each test then reads
 * that output and, for the first, the answers file. One test types a bad port, expects its label
 * to be marked, then corrects the port, picks the second mode and finishes. The other shows a
 * panel that has a failing check script and expects its error after Next.
 */
package com.lorrovia.delivery.interview.swingui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.lorrovia.MainRunner;
import com.lorrovia.SwingDriver;
import com.lorrovia.delivery.swingui.UX;
import com.lorrovia.install.Interview;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Interview -s shows the interview panels, marks a wrong value, and Finish saves the answers.
 */
public class InterviewUITest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void marksAWrongValueAndFinishSavesTheAnswers() throws Exception {
        // The test needs a display for the Swing windows; without one it is skipped rather than
        // failed.
        assumeFalse(GraphicsEnvironment.isHeadless());
        File xml = tmp.newFile("interview.xml");
        // The port default 8080 is how the driving main finds the field, and fast is listed first,
        // so index 1 is safe.
        Files.write(xml.toPath(), ("<config><panel title=\"Server\">"
                + "<question tag=\"SRV_NAME\" type=\"name\" default=\"alpha\">Server name</question>"
                + "<question tag=\"SRV_PORT\" type=\"port\" default=\"8080\">Port number</question></panel>"
                + "<panel title=\"Options\"><question tag=\"SRV_MODE\" type=\"option\" default=\"fast\">Mode"
                + "<option value=\"fast\"/><option value=\"safe\"/></question></panel></config>").getBytes());
        File answers = new File(tmp.getRoot(), "answers.cfg");
        // Null input closes standard input at once, and a null env keeps the inherited
        // environment; this class's main then starts Interview with the same arguments.
        MainRunner r = MainRunner.run(tmp.getRoot(), null, null, InterviewUITest.class.getName(),
                "-s", "-u", answers.getPath(), xml.getPath());
        assertEquals(r.output, 0, r.status);
        // The marked label holds the question text wrapped in HTML.
        assertTrue(r.output, r.output.contains("marked: <html><body>Port number</body></html>"));
        String saved = new String(Files.readAllBytes(answers.toPath()));
        assertTrue(saved, saved.contains("SRV_PORT=8090") && saved.contains("SRV_MODE=safe"));
    }

    @Test
    public void showsAPanelWithoutQuestionsWhoseCheckFails() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        File script = tmp.newFile("check.sh");
        // The script prints one Error line and exits with 1, and that line is what the test
        // expects to see on screen.
        Files.write(script.toPath(), "echo 'Error: no database'\nexit 1\n".getBytes());
        script.setExecutable(true);
        File xml = tmp.newFile("check.xml");
        Files.write(xml.toPath(), ("<config><panel title=\"Check\" validateScript=\"check.sh\">"
                + "<annotation>Checks the machine.</annotation></panel><panel title=\"Server\">"
                + "<question tag=\"HOST\" type=\"name\">Host</question></panel></config>").getBytes());
        MainRunner r = MainRunner.run(tmp.getRoot(), null, null, FailingCheck.class.getName(),
                "-s", "-u", new File(tmp.getRoot(), "answers.cfg").getPath(), xml.getPath());
        assertEquals(r.output, 0, r.status);
        assertTrue(r.output, r.output.contains("shown: Error: no database"));
    }

    /** In the JVM of the test above: the panel is shown, and Next shows the check's error. */
    public static class FailingCheck {
        public static void main(String[] args) throws Exception {
            SwingDriver.run(() -> {
                // This waits for the annotation, which shows that the check panel is up before
                // Next is clicked.
                SwingDriver.find(JLabel.class, l -> String.valueOf(l.getText()).contains("Checks the machine."));
                SwingDriver.click("Next");
                JLabel error = SwingDriver.find(JLabel.class, l -> String.valueOf(l.getText()).startsWith("Error"));
                System.out.println("shown: " + error.getText());
                // This ends the run at once with status 0, which the test asserts.
                System.exit(0);
            }, Interview.class, args);
        }
    }

    /** In the JVM of the test above: Interview -s, driven through its panels. */
    public static void main(String[] args) throws Exception {
        SwingDriver.run(() -> {
            JTextField port = SwingDriver.find(JTextField.class, f -> "8080".equals(f.getText()));
            // 80x0 contains a letter, so the port's label is expected to turn COLOUR_RUBY.
            SwingDriver.type(port, "80x0");
            JLabel label = SwingDriver.find(JLabel.class, l -> UX.COLOUR_RUBY.equals(l.getForeground()));
            System.out.println("marked: " + label.getText());
            SwingDriver.click("Next");
            // The same port field is typed into afterwards, so the first panel is expected to
            // still be showing after Next and Exit.
            SwingDriver.click("Exit");
            SwingDriver.type(port, "8090");
            SwingDriver.click("Next");
            // The Options panel holds the only combo box, and the test takes the first one shown.
            JComboBox<?> mode = SwingDriver.find(JComboBox.class, c -> true);
            SwingDriver.onEdt(() -> {
                mode.setSelectedIndex(1);
                return null;
            });
            // The test then expects SRV_PORT=8090 and SRV_MODE=safe in the answers file.
            SwingDriver.click("Finish");
        }, Interview.class, args);
    }
}
