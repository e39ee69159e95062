package com.lorrovia.delivery.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorrovia.MainRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The logging test program runs its iterations at the message levels it is given. */
public class LoggingTestProgramTest {

    @Test
    public void runsAndFiltersByLevel() throws Exception {
        // Runs in the current directory.
        MainRunner r = MainRunner.run(new File("."), null, null, "com.lorrovia.delivery.logging.test.Test", "e,0");
        assertEquals(0, r.status);
        assertTrue(r.output.contains("ITERATION  999"));
        assertTrue(r.output, r.output.contains("Fatal message (inner): Second Parameter"));
        // Split on \r?\n, so lines compare exactly whichever line ending the program prints.
        List<String> lines = Arrays.asList(r.output.split("\\r?\\n"));
        assertTrue(lines.contains("Error message"));
        // at error level with no tracing the program's own warnings and traces are not shown
        assertFalse(lines.contains("Warning message"));
        assertFalse(lines.contains("Trace 1"));
    }
}
