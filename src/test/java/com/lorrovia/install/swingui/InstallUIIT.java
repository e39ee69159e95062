/*
 * Builds the hello example product with PackageBuilder from target/installer.jar, then runs the
 * product jar's Launch in a child JVM whose main drives the Swing wizard through SwingDriver and
 * prints markers. The parent checks the exit status, the order of the markers and the config file
 * written under the base folder. A second copy of the payload whose install.sh exits 3 must end
 * with EXIT_ERROR.
 */
package com.lorrovia.install.swingui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.lorrovia.MainRunner;
import com.lorrovia.SwingDriver;
import com.lorrovia.delivery.swingui.WizardController;
import com.lorrovia.install.Launch;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * java -jar product.jar with a display: the install wizard shows the default Intro panel, asks
 * before Cancel exits, refuses an empty instance name and installs the example product; Finish exits
 * with status 1 when the install failed.
 */
public class InstallUIIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wizardInstallsTheExampleProduct() throws Exception {
        // The wizard needs a display, so the test is skipped when headless.
        assumeFalse(GraphicsEnvironment.isHeadless());
        File example = new File("examples/hello").getAbsoluteFile();
        File base = tmp.newFolder("base");
        MainRunner r = wizard(new File(example, "payload"), base);
        assertEquals(r.output, WizardController.EXIT_FINISH, r.status);
        // main prints intro, asked and refused in this order, so the sequence shows the Cancel
        // question appeared and an empty name disabled Next.
        assertTrue(r.output, r.output.contains("intro\nasked: What do you want done with your answers?\nrefused\n"));
        // The instance name moon and the value earth typed over World in main end up in this file.
        assertEquals("GREETING_NAME=earth\n", new String(Files.readAllBytes(new File(base, "moon/etc/hello.conf").toPath())));
        // a product whose install script fails
        File failing = new File(tmp.getRoot(), "failing");
        // Copies the payload with cp -r so the install script can be replaced without touching the
        // example.
        MainRunner.exec(tmp.getRoot(), null, null, Arrays.asList("cp", "-r", new File(example, "payload").getPath(), failing.getPath()));
        Files.write(new File(failing, "install/install.sh").toPath(), "exit 3\n".getBytes());
        r = wizard(failing, tmp.newFolder("failed"));
        assertEquals(r.output, WizardController.EXIT_ERROR, r.status);
    }

    /** Builds the example product from the payload, then runs the wizard below as java -jar hello-1.0.jar. */
    private MainRunner wizard(File payload, File base) throws Exception {
        // A fresh packages folder on each call keeps the two builds apart.
        File packages = tmp.newFolder();
        // The payload folder reaches the build in HELLO_SRC; a nonzero build status stops the test
        // before the wizard runs.
        MainRunner r = MainRunner.java(tmp.getRoot(), null, Collections.singletonMap("HELLO_SRC", payload.getPath()),
                "-jar", new File("target/installer.jar").getAbsolutePath(),
                "com.lorrovia.install.PackageBuilder", "-p", packages.getPath(),
                new File("examples/hello/hello.xml").getAbsolutePath());
        assertEquals(r.output, 0, r.status);
        // the product jar first on the class path, then this test's
        return MainRunner.java(tmp.getRoot(), null, Collections.singletonMap("HELLO_BASE", base.getPath()),
                "-cp", new File(packages, "hello-1.0.jar").getPath() + File.pathSeparator
                + System.getProperty("java.class.path"), InstallUIIT.class.getName());
    }

    /** In the JVM of the test above: the product jar's main, driven through the wizard. */
    public static void main(String[] args) throws Exception {
        SwingDriver.run(() -> {
            // Waits until a password field exists, then fills every one with the same value before
            // confirming with OK.
            SwingDriver.find(JPasswordField.class, f -> true);
            for (JPasswordField f : SwingDriver.all(JPasswordField.class)) {
                SwingDriver.onEdt(() -> {
                    f.setText("Good-pass1");
                    return null;
                });
            }
            SwingDriver.click("OK");
            SwingDriver.find(JEditorPane.class, p -> p.getText().contains("Welcome"));
            System.out.println("intro");
            SwingDriver.click("Next");
            SwingDriver.click("Cancel");
            // The first Cancel must bring up this question; the second Cancel dismisses it and
            // leaves the wizard on the page with the demo name field.
            JLabel question = SwingDriver.find(JLabel.class, l -> "What do you want done with your answers?".equals(l.getText()));
            System.out.println("asked: " + question.getText());
            SwingDriver.click("Cancel");
            JTextField name = SwingDriver.find(JTextField.class, f -> "demo".equals(f.getText()));
            // Emptying the name must disable Next; the find waits for a disabled Next button.
            SwingDriver.type(name, "");
            SwingDriver.find(javax.swing.JButton.class, b -> "Next".equals(b.getText()) && !b.isEnabled());
            System.out.println("refused");
            SwingDriver.type(name, "moon");
            SwingDriver.click("Next");
            SwingDriver.type(SwingDriver.find(JTextField.class, f -> "World".equals(f.getText())), "earth");
            SwingDriver.click("Next");
            SwingDriver.click("Install");
            // Finish ends the child JVM, and its exit status is what the parent test checks.
            SwingDriver.click("Finish");
        }, Launch.class, args);
    }
}
