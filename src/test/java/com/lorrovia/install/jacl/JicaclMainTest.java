package com.lorrovia.install.jacl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * What runs off Windows: Jicacl's arguments (a missing path fails, an
 * unknown switch stops).
 */
public class JicaclMainTest {

    @Test
    public void arguments() {
        // A path that does not exist returns 1. An unknown switch returns -1.
        assertEquals(1, Jicacl.main_internal(new String[] { "no-such-path", "/grant:r", "*S-1-5-32-544:(F)" }));
        assertEquals(-1, Jicacl.main_internal(new String[] { "/deny" }));
    }
}
