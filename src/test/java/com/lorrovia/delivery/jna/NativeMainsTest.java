/*
 * Runs the main methods of four native and platform helper classes through MainRunner, with a
 * temporary folder as the working folder, and checks what they print on a Linux machine. The run
 * helper fails the test on any non-zero exit status, using the program's output as the message,
 * and otherwise returns that output for the content checks. The chmod case sets the mode through
 * the helper and reads it back through the standard POSIX attribute view.
 */
package com.lorrovia.delivery.jna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorrovia.MainRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The mains of JNAUtil, UnixPermsUtil, OsUtil and JarStub on Linux. */
public class NativeMainsTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so the file made by the
     * chmod test never carries over into another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The input and environment arguments are both null, so the program gets no typed input and no
     * extra variables.
     */
    private String run(String mainClass, String... args) throws Exception {
        MainRunner r = MainRunner.run(tmp.getRoot(), null, null, mainClass, args);
        // Passing the output as the assertion message shows what the program printed whenever its
        // exit status is not 0.
        assertEquals(r.output, 0, r.status);
        return r.output;
    }

    @Test
    public void mainsReportThisMachine() throws Exception {
        assertTrue(run("com.lorrovia.delivery.jna.JNAUtil").contains("Found JNA = YES"));
        assertTrue(run("com.lorrovia.delivery.util.OsUtil").contains("Name:\t\tLinux"));
        assertTrue(run("com.lorrovia.delivery.JarStub").contains("This jar is not intended for direct execution"));
        String id = run("com.lorrovia.delivery.jna.UnixPermsUtil", "id");
        // The (?s) flag lets the trailing \s* also match a final line break, so the check accepts
        // exactly one line holding two numeric ids.
        assertTrue(id, id.matches("(?s)you: UID = \\d+, EUID = \\d+\\s*"));
    }

    @Test
    public void unixPermsUtilSetsTheMode() throws Exception {
        File f = tmp.newFile("f.txt");
        run("com.lorrovia.delivery.jna.UnixPermsUtil", "chmod", "640", f.getPath());
        // Mode 640 is split into octal digits: 6 gives rw-, 4 gives r-- and 0 gives ---, which
        // makes rw-r-----.
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
    }
}
