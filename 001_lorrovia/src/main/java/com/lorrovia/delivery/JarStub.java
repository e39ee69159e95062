package com.lorrovia.delivery;

import java.io.File;
import java.net.URL;

/**
 * A stub class for inclusion in a jar that is not meant to be run directly.
 */
public class JarStub {

    public static void main(String[] args) {

        String name = "JarStub";
        try {
            // Any link in this chain may be null or blocked by security checks; the name then
            // stays "JarStub".
            URL url = JarStub.class.getProtectionDomain().getCodeSource().getLocation();
            File jarfile = new File(url.getPath());
            name = jarfile.getName();
        } catch (NullPointerException ignore) { /* use default */
        } catch (SecurityException ignore) { /* use default */
        }
        System.out.format("%s: This jar is not intended for direct execution\n", name);
    }
}
