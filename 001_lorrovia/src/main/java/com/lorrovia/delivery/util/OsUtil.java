package com.lorrovia.delivery.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

/**
 * OS detection utility
 * <p>Detected OS may be one of:
 * <ul>
 * <li>OS400 (aka OS/400, System i) - letter: Q</li>
 * <li>Linux - letter: I</li>
 * <li>OSF (aka True64, aka Digital Unix, aka DEC) - letter: L</li>
 * <li>AIX - letter: R</li>
 * <li>SunOS (aka Sun) - letter: 2</li>
 * <li>HP-UX (aka HP) - letter: H</li>
 * <li>Windows (32 bit) - letter: N</li>
 * <li>Windows (64 bit) - letter: W</li>
 * <li>Itanium - letter: T</li>
 * <li>Darwin (aka Mac OS X) - letter: A</li>
 * <li>PPC Linux - letter: P</li>
 * </ul>
 */
public class OsUtil {
    /**
     * IBM System i OS400 id character
     */
    public static final char OSID_OS400 = 'Q';
    /**
     * Linux id character
     */
    public static final char OSID_LINUX = 'I';
    /**
     * HP OSF/1 OS id character. aka DEC/OSF1, aka Digital UNIX, aka True UNIX
     */
    public static final char OSID_DEC = 'L';
    /**
     * AIX OS id character
     */
    public static final char OSID_AIX = 'R';
    /**
     * Sun OS id character
     */
    public static final char OSID_SUN = '2';
    /**
     * HP-UX OS id character
     */
    public static final char OSID_HPUX = 'H';
    /**
     * HP-UX (Itanium) OS id character
     */
    public static final char OSID_HP_ITANIUM = 'T';
    /**
     * Windows OS id character (32 bit)
     */
    public static final char OSID_WINDOWS_32 = 'N';
    /**
     * Windows OS id character (64 bit)
     */
    public static final char OSID_WINDOWS_64 = 'W';
    /**
     * Mac OS X aka Darwin OS id character
     */
    public static final char OSID_DARWIN = 'A';
    /**
     * PPC Linux OS id character
     */
    public static final char OSID_LINUX_PPC = 'P';

    /**
     * Legal OS id characters
     */
    public static String legal = "";
    static {
        // Built once at class load from the enum in declaration order, giving "QILR2HTNWAP". A
        // later setLetter call does not change this string.
        for (OS os:OS.values()) {
            legal += os.getLetter();
        }
    }

    /**
     * enum of supported OS
     */
    public enum OS {
        /**
         * OS400
         */
        OS400(OSID_OS400),
        /**
         * Linux
         */
        LINUX(OSID_LINUX),
        /**
         * DEC
         */
        DEC(OSID_DEC),
        /**
         * AIX
         */
        AIX(OSID_AIX),
        /**
         * SUN
         */
        SUN(OSID_SUN),
        /**
         * HP-UX
         */
        HPUX(OSID_HPUX),
        /**
         * Itanium
         */
        HP_ITANIUM(OSID_HP_ITANIUM),
        /**
         * Windows (32 bit)
         */
        WINDOWS_32(OSID_WINDOWS_32),
        /**
         * Windows (64 bit)
         */
        WINDOWS_64(OSID_WINDOWS_64),
        /**
         * Darwin
         */
        DARWIN(OSID_DARWIN),
        /**
         * PPC Linux
         */
        LINUX_PPC(OSID_LINUX_PPC);

        private char letter;

        private OS(char b) {
            this.setLetter(b);
        }

        /**
         * @return OS id letter for this OS (see OSID_* constants)
         */
        public char getLetter() {
            return letter;
        }

        /**
         * set OS id letter for this OS (see OSID_* constants)
         * @param letter
         *            the letter to set for this OS
         */
        public void setLetter(char letter) {
            // The letter lives on the shared enum constant, so a change is seen by every caller.
            // getOsFromLetter still matches only the OSID_* constants.
            this.letter = letter;
        }
    }

    private static final long pid;
    /**
     * Stays the Windows 32-bit letter when os.name matches none of the prefixes checked below.
     */
    private static char osLetter = OSID_WINDOWS_32;
    private static Boolean calledFromQsh = null;

    static {

        // On common JVMs the runtime name has the form "pid@host", so "4711@build01" gives 4711.
        // If the part before '@' is not a number, this throws and the class fails to initialise.
        RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
        String jvm = rt.getName();
        pid = Long.valueOf(jvm.split("@")[0]);

        // Both properties are lower-cased so the prefix tests below ignore case. For example,
        // "HP-UX" becomes "hp-ux" and matches "hp".
        String osName = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();
        if (osName.startsWith("windows")) {
            // Any architecture containing "64" counts as 64-bit, so "amd64" gives W while "x86"
            // gives N.
            if (arch.matches(".*64.*")) {
                osLetter = OSID_WINDOWS_64;
            }
            else {
                osLetter = OSID_WINDOWS_32;
            }
        }
        else if (osName.startsWith("hp")) {
            // Only an ia64 architecture selects Itanium; every other HP architecture gets the
            // HP-UX letter.
            if (arch.startsWith("ia64")) {
                osLetter = OSID_HP_ITANIUM;
            }
            else {
                osLetter = OSID_HPUX;
            }
        }
        else if (osName.startsWith("sun")) {
            osLetter = OSID_SUN;
        }
        else if (osName.startsWith("aix")) {
            osLetter = OSID_AIX;
        }
        else if (osName.startsWith("osf")) {
            osLetter = OSID_DEC;
        }
        else if (osName.startsWith("linux")) {
            // The prefix also covers "ppc64" and "ppc64le".
            if (arch.startsWith("ppc")) {
                osLetter = OSID_LINUX_PPC;
            }
            else {
                osLetter = OSID_LINUX;
            }
        }
        else if (osName.startsWith("os/400")) {
            osLetter = OSID_OS400;
        }
        else if (osName.startsWith("mac os") || osName.startsWith("macos")) {
            osLetter = OSID_DARWIN;
        }
    }

    /**
     * @return calling process id
     */
    static public long getpid() {
        return pid;
    }

    /**
     * @return the OS id letter for this OS, see OSID_* constants
     */
    static public char getOsLetter() {
        return osLetter;
    }

    /**
     * Only the first character is used; an empty string throws StringIndexOutOfBoundsException.
     */
    public static String getOsFromLetter(final String letter) {
        return getOsFromLetter(letter.charAt(0));
    }

    /**
     * Any character other than the OSID_* letters gives "Unknown platform".
     */
    public static String getOsFromLetter(final char letter) {
        if (letter == OSID_WINDOWS_32) {
            return "Windows";
        }
        else if (letter == OSID_WINDOWS_64) {
            return "Windows 64-bit";
        }
        else if (letter == OSID_HPUX) {
            return "HP";
        }
        else if (letter == OSID_HP_ITANIUM) {
            return "Itanium";
        }
        else if (letter == OSID_SUN) {
            return "Sun";
        }
        else if (letter == OSID_AIX) {
            return "AIX";
        }
        else if (letter == OSID_DEC) {
            return "OSF";
        }
        else if (letter == OSID_LINUX) {
            return "Linux";
        }
        else if (letter == OSID_OS400) {
            return "System i";
        }
        else if (letter == OSID_DARWIN) {
            return "Mac OS X";
        }
        else if (letter == OSID_LINUX_PPC) {
            return "Linux PPC";
        }
        else {
            return "Unknown platform";
        }
    }

    /**
     * @return true if Windows platform
     */
    static public boolean isWin() {
        return (osLetter == OSID_WINDOWS_32 || osLetter == OSID_WINDOWS_64);
    }

    /**
     * @return true if iSeries platform
     */
    static public boolean isISeries() {
        return (osLetter == OSID_OS400);
    }

    /**
     * @return true if Unix platform (e.g. not Windows)
     */
    static public boolean isUnix() {
        // Every letter except OS400 and the two Windows letters counts as Unix. Exactly one of
        // isWin, isISeries and isUnix is therefore true.
        return osLetter == OSID_HPUX || osLetter == OSID_HP_ITANIUM || osLetter == OSID_AIX || osLetter == OSID_SUN
                || osLetter == OSID_LINUX || osLetter == OSID_DEC || osLetter == OSID_DARWIN || osLetter == OSID_LINUX_PPC;
    }

    /**
     * @return 64 if on Windows 64 bits, 32 if on Windows x86, 0 otherwise
     */
    static public int getOSbits() {
        if (isWin()) {
            // Reports 32 only for an x86 process with no PROCESSOR_ARCHITEW6432 variable. That
            // variable is set for a 32-bit process on 64-bit Windows, so such a process reports
            // 64.
            if (Util.getEnv("PROCESSOR_ARCHITECTURE").equalsIgnoreCase("x86") && Util.getEnv("PROCESSOR_ARCHITEW6432") == null) {
                return 32;
            }
            else {
                return 64;
            }

        }
        // Non-Windows platforms always give 0, whatever their word size.
        return 0;
    }

    /**
     * Outside OS400 isQshParent is false, so this returns true there as well.
     */
    static public boolean launchedFromISeriesSSH() {
        return !isQshParent();
    }

    /**
     * @return true if parent process is qsh
     */

    public static boolean isQshParent() {
        if (isISeries()) {
            // The answer is cached only when the probe completes. After an IOException or
            // interrupt it stays null: this call returns false and the next call probes again.
            if (calledFromQsh == null) {

                try {
                    // The parent is taken to be qsh when this command's output contains "not a
                    // valid name".
                    Process process = new ProcessBuilder("system", "ADDLIBLE", "42").start();
                    byte[] buf = readAll(process.getInputStream(), 2048);
                    // Destroying first lets waitFor return without waiting for the command to end
                    // by itself.
                    process.destroy();
                    process.waitFor();
                    // Decoded with the platform default charset, so the text match depends on that
                    // charset.
                    calledFromQsh = new String(buf).contains("not a valid name");
                }
                catch (IOException e) {
                    // nothing
                }
                catch (InterruptedException e) {
                    // nothing
                }
            }
        }
        else {
            calledFromQsh = false;
        }
        return Boolean.TRUE.equals(calledFromQsh);
    }

    /**
     * Reads 1024-byte chunks until count is used up or read returns end of stream or 0. The limit
     * is checked only before each read, so the result can exceed count. With count 2048, reads of
     * 1000, 1024 and 1024 return 3048 bytes.
     */
    private static byte[] readAll(InputStream input, int count) throws IOException {
        byte[] buf = new byte[1024];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int n = 0;
        while ((count > 0) && ((n = input.read(buf)) > 0)) {
            output.write(buf, 0, n);
            count -= n;
        }
        return output.toByteArray();
    }

    /**
     * Typical usage
     *
     * @param args
     *            command-line arguments : none
     */
    public static void main(String[] args) {

        System.out.println("PID: " + getpid());
        System.out.println("Parent: " + (isQshParent() ? "qsh" : "not qsh"));
        System.out.println("Letter:\t\t" + getOsLetter());
        System.out.println("Name:\t\t" + getOsFromLetter(getOsLetter()));
        System.out.println("isWin:\t\t" + isWin());
        System.out.println("isISeries:\t" + isISeries());
        System.out.println("isUnix:\t\t" + isUnix());
        System.out.println("getOSbits:\t" + getOSbits());
        System.out.println("legal letters:");
        for (OS os:OS.values()) {
            System.out.println("\t"+os.getLetter()+" - "+getOsFromLetter(os.getLetter()));
        }
    }
}
