/*
 * Drives ScriptingTool's console menu with a fixed stream of answers through MainRunner: it
 * selects Perl, asks about the root level and the Perl version, starts the server, sets a file's
 * mode and secures the temporary folder, then exits. The test checks the printed answers and the
 * resulting POSIX modes.
 */
package com.lorrovia.install.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorrovia.MainRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scripting menu driven on its console, with the Perl interpreter.
 */
public class ScriptingToolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void perlMenu() throws Exception {
        File file = tmp.newFile("f");
        // PERL; ISROOT low; CHECKVERSION 5.6.0; STARTSERVER; SETPERMS f 604; SETSECURE root; FINSHSERVER; EXIT
        String input = "3\n1\nlow\n2\n5.6.0\n3\n5\n" + file + "\n604\n\n\n6\n" + tmp.getRoot() + "\n4\n10\n";
        // Mode 604 given for the file reads back as rw----r--, and securing the temporary folder
        // leaves it rwx------.
        MainRunner r = MainRunner.run(tmp.getRoot(), input, null, ScriptingTool.class.getName());
        assertEquals(r.output, 0, r.status);
        assertTrue(r.output, r.output.contains("Selected = PERL"));
        assertTrue(r.output, r.output.contains("(low/medium/high): Permitted"));
        assertTrue(r.output, r.output.contains("5.6.0: Adequate"));
        assertEquals("rw----r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(tmp.getRoot().toPath())));
    }
}
