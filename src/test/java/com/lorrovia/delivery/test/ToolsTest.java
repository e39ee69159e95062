/*
 * Runs five small test programs through MainRunner in a fresh temporary folder and checks the
 * shape of what they print. The run helper passes any JVM options as a list, gives the program no
 * arguments, and fails the test on a non-zero exit status. The checks use patterns and occurrence
 * counts rather than exact output where a timing or random part varies.
 */
package com.lorrovia.delivery.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorrovia.MainRunner;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The small test programs run and print their results.
 */
public class ToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The jvmArgs go to the JVM as options, such as the time zone property; the main class itself
     * gets no arguments.
     */
    private String run(String main, String... jvmArgs) throws Exception {
        MainRunner r = MainRunner.run(tmp.getRoot(), null, null, Arrays.asList(jvmArgs), main);
        assertEquals(r.output, 0, r.status);
        return r.output;
    }

    @Test
    public void chmodPerformance() throws Exception {
        String out = run(ChmodPerformance.class.getName());
        // The two timings are printed with nothing between them, and the chmod program leaves a
        // testfile in the working folder.
        assertTrue(out, out.matches("INTERNAL \\d+EXTERNAL \\d+"));
        assertTrue(new File(tmp.getRoot(), "testfile").isFile());
    }

    @Test
    public void iclaclsParser() throws Exception {
        String out = run(IclaclsParser.class.getName());
        // Splitting on a marker gives one more piece than there are occurrences, so two MATCH 1
        // lines give three pieces.
        assertEquals(2, out.split("MATCH 1").length - 1);
        assertEquals(12, out.split("MATCH 2").length - 1);
        // A parsed ACL line is printed as three indented fields, domain, user and mask, each on
        // its own line.
        assertTrue(out, out.contains("  DOMAIN   NT AUTHORITY\n  USER     SYSTEM\n  MASK     (I)(F)"));
    }

    @Test
    public void junkGenerator() throws Exception {
        String[] lines = run(JunkGenerator.class.getName()).split("\n");
        // Ten generated sentences are expected, one per line.
        assertEquals(10, lines.length);
        for (String line : lines) {
            // Each line starts with a capital letter, continues with lowercase words separated by
            // spaces or commas, and ends in . or !.
            assertTrue(line, line.matches("[A-Z][a-z]*([ ,]+[a-z]+)*[.!]"));
        }
    }

    @Test
    public void serverParser() throws Exception {
        String out = run(ServerParser.class.getName());
        // An IPv6 address with a port is split into its host and its port.
        assertTrue(out, out.contains("::1:5644 = [::1][5644]\n"));
        // A pserver location is split into method, user, host, port and repository path.
        assertTrue(out, out.contains(":pserver:user@[::1]:1234/path/to/repository     = [pserver] [user]@[::1]:[1234] [/path/to/repository]\n"));
    }

    /** Both stamps the product writes: TextUtil's with its zone, Installer's in local time. */
    @Test
    public void timeConverterTester() throws Exception {
        // Fixing the zone makes the converted times the same on every machine.
        String out = run(TimeConverterTester.class.getName(), "-Duser.timezone=America/New_York");
        // A stamp with no zone is read in local time and printed with the local zone name, EDT in
        // this case.
        assertTrue(out, out.contains("2006.10.05 11.48.49          => 2006.10.05 11.48.49.000 EDT"));
        // A UTC stamp is shifted back five hours into the local zone, so 18.39 becomes 13.39 EST.
        assertTrue(out, out.contains("2008.12.09 18.39.49.814 UTC  => 2008.12.09 13.39.49.814 EST"));
    }
}
