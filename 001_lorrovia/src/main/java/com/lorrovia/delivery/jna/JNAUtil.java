package com.lorrovia.delivery.jna;

import com.lorrovia.delivery.util.OsUtil;
import com.sun.jna.Native;

/**
 * Determines whether JNA is usable: the JNA classes must be found, be at
 * least {@link #MIN_VERSION}, and the native library for this platform
 * (the C library on UNIX, advapi32 on Windows) must load.
 */
public class JNAUtil {

    // Set by main for diagnostic output...
    private static boolean trace = false;

    /*
     * This will be set if the JVM takes a hard error while loading the
     * native library, so callers can fall back to a strategy based solely
     * on the OS without worrying about errors from JNA any further.  It can
     * also be set through the setter.
     */
    private static boolean neverUseJNA = false;
    /**
     * Set once by the static block. haveJNA also requires the native library to load.
     */
    private static boolean foundJNA = false;

    /**
     * The minimum version of JNA we depend on, notice that a version newer
     * than this is considered good enough
     */
    private static final String MIN_VERSION = "4.0.0";

    /**
     * Check for existence of JNA on the classpath, and its version unless
     * we were loaded by the One-JAR class loader.
     */
    static {
        try {
            ClassLoader loader =
                JNAUtil.class.getClassLoader();

            // The bootstrap loader shows up as null, so the system loader is used in its place.
            if (loader == null) {
                loader = ClassLoader.getSystemClassLoader();
            }

            // loadClass throws ClassNotFoundException rather than returning null when JNA is
            // absent, which the catch below turns into false.
            foundJNA = loader != null && loader.loadClass("com.sun.jna.Native") != null;

            // The implementation version isn't checked under One-JAR
            if (foundJNA) {
                final Package pkg = Native.class.getPackage();

                // Under One-JAR, or with no Package object, presence of the class alone counts as
                // found.
                if (pkg != null
                    && ! "com.simontuffs.onejar.JarClassLoader".equals(loader.getClass().getName())) {

                    final String v = pkg.getImplementationVersion();
                    // A jar manifest with no implementation version counts as not found.
                    foundJNA = v != null && lateEnough(v);
                }
            }
        } catch (ClassNotFoundException e) {
            foundJNA = false;
        }
    }

    /**
     * Compare a version against MIN_VERSION.
     * @param version version in dot notation, optionally followed by a space
     * and more text ("4.1.0 latest")
     * @return true if it's good enough
     */
    private static boolean lateEnough(final String version) {

        // Each compared part must be a plain integer, since parseInt throws otherwise. For
        // example, "4.1.0 latest" becomes "4.1.0", which is compared part by part with "4.0.0".
        final String wanted[] = MIN_VERSION.split("\\.");
        String have[];
        final int i = version.indexOf(' ');

        if (i >= 0) {
            have = version.substring(0, i).split("\\.");
        } else {
            have = version.split("\\.");
        }

        boolean eq = false;
        // Only as many parts as the shorter version has are compared. So "4.0" equals "4.0.0" and
        // passes, "3.9.9" fails on the first part, and "4.1.0" passes on the second.
        for (int p = 0; p < Math.min(have.length, wanted.length); p++) {

            final int h = Integer.parseInt(have[p]);
            final int w = Integer.parseInt(wanted[p]);

            if (h > w) {
                return true;
            }

            if (h < w) {
                return false;
            }

            // eq only reflects the last part compared, because any part that differs has already
            // returned.
            eq = h == w;
        }

        // This is false only when no part was compared, as with a version of "." which splits to
        // nothing.
        return eq;
    }

    /**
     * For ease of use at install-time, a convenience static method.
     * @return true if the JNA classes were found AND the native library for
     * this platform (libc on UNIX, advapi32 on Windows) also loads correctly
     */
    public static boolean haveJNA() {

        // The class lock keeps concurrent callers from loading the library at the same time and
        // gives them a consistent view of neverUseJNA.
        synchronized (JNAUtil.class) {

            if (trace) {
                System.out.format("haveJNA Entry: " +
                    "neverUseJNA = %s, " +
                    "foundJNA = %s\n",
                    neverUseJNA ? "TRUE" : "FALSE",
                    foundJNA ? "TRUE" : "FALSE");
            }

            // Once set, neverUseJNA sticks, and no later call retries the load.
            if (neverUseJNA) {
                return false;
            }

            /*
             * We need to swallow these hard errors here, so the user need not
             * do anything about it!
             */
            try {

                // Load the native library for this platform...
                if (OsUtil.isUnix()) {
                    // The loaded proxy is discarded, because the call is only a test that linking
                    // works.
                    Native.loadLibrary("c",
                        UnixPermsUtil.CLibrary.class);

                    if (trace) {
                        System.out.println("Loaded UNIX C library");
                    }
                } else {
                    Native.loadLibrary("advapi32",
                        MyAdvapi32.class);

                    if (trace) {
                        System.out.println("Loaded Windows ADVAPI32 library");
                    }
                }

            /*
             * The native library could not be linked on this platform.
             */
            } catch (final UnsatisfiedLinkError e) {
                if (trace) {
                    System.out.format("Library link error: %s\n",
                        e.getMessage());
                    e.printStackTrace();
                }
                // Later calls return false straight away without trying the load again.
                neverUseJNA = true;

            /* A JNA class needed by the library interface is missing */
            } catch (NoClassDefFoundError e) {
                if (trace) {
                    System.out.format("No Class Definition error: %s\n",
                        e.getMessage());
                    e.printStackTrace();
                }
                neverUseJNA = true;
            }

            // Both conditions are needed: the classes at the right version and the native library
            // linked.
            return !neverUseJNA && foundJNA;
        }
    }

    /**
     * Convenience method for testing (call it once).  DO NOT set the
     * neverUseJNA global setting this way!
     */
    public static void main(String args[]) {
        trace = true;
        final boolean found = haveJNA();
        System.out.println("Found JNA = " + (found ? "YES" : "NO"));
        // The exit status is 0 when JNA is usable, so a script can test it.
        System.exit(found ? 0 : 1);
    }

    public static boolean isNeverUseJNA() {
        return neverUseJNA;
    }

    /**
     * @param state true to stop JNA from being used
     */
    public static void setNeverUseJNA(final boolean state) {
        neverUseJNA = state;
    }
}
