package com.lorrovia.install.swingui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import com.lorrovia.MainRunner;
import com.lorrovia.SwingDriver;
import com.lorrovia.delivery.swingui.WizardController;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;

import org.junit.Test;

/**
 * The example wizard shows its Intro and EULA panels (Next off until Accept), then runs through its
 * progress panel to Finish, which exits with status 0.
 */
public class TestInstallUITest {

    @Test
    public void runsThroughTheProgressPanelToFinish() throws Exception {
        // Without a display the test is skipped, not failed.
        assumeFalse(GraphicsEnvironment.isHeadless());
        // The wizard runs in its own JVM through main below, and its exit status is the one Finish
        // gives.
        MainRunner r = MainRunner.run(new File("."), null, null, TestInstallUITest.class.getName());
        assertEquals(r.output, WizardController.EXIT_FINISH, r.status);
    }

    /** In the JVM of the test above: TestInstallUI, driven through its panels. */
    public static void main(String[] args) throws Exception {
        SwingDriver.run(() -> {
            SwingDriver.find(JEditorPane.class, p -> p.getText().contains("example"));
            SwingDriver.click("Next");
            SwingDriver.find(JEditorPane.class, p -> p.getText().contains("placeholder"));
            // On the EULA panel Next stays disabled until the license terms are accepted.
            SwingDriver.find(JButton.class, b -> "Next".equals(b.getText()) && !b.isEnabled());
            SwingDriver.click("Accept License Terms");
            SwingDriver.click("Next");
            SwingDriver.click("Next");
            SwingDriver.find(JLabel.class, l -> "Click the Finish button to exit".equals(l.getText()));
            SwingDriver.click("Finish");
        }, TestInstallUI.class, args);
    }
}
