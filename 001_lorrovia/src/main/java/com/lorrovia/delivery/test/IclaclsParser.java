/*
 * Walks a fixed set of icacls-style listing lines and prints, for each entry line, the raw line,
 * which pattern matched, and the artefact, domain, user and mask extracted. The first line of a
 * block names the artefact and goes through pattern1; the indented lines after it go through
 * pattern2 and reuse that name.
 */
package com.lorrovia.delivery.test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses sample icacls output lines into artefact, domain, user and mask.
 * 
 *
 */
public class IclaclsParser {
    
    /**
     * Blank lines separate artefact blocks, and the summary line at the end is skipped by main, so
     * neither has to match a pattern.
     */
    static final String [] entry = {
        "perm1861673237386251106.tmp HOST01\\localuser:(M)",
        "                            EXAMPLEDOM\\1234:(F)",
        "                            BUILTIN\\Users:(M)",
        "                            BUILTIN\\Administrators:(F)",
        "                            NT AUTHORITY\\SYSTEM:(I)(F)",
        "                            BUILTIN\\Administrators:(I)(F)",
        "                            EXAMPLEDOM\\1234:(I)(F)",
        "",
        "perm7923783894647139239.tmp HOST01\\localuser:(F)",
        "                            EXAMPLEDOM\\1234:(F)",
        "                            BUILTIN\\Users:(F)",
        "                            BUILTIN\\Administrators:(F)",
        "                            NT AUTHORITY\\SYSTEM:(I)(F)",
        "                            BUILTIN\\Administrators:(I)(F)",
        "                            EXAMPLEDOM\\1234:(I)(F)",
        "",
        "Successfully processed 1 files; Failed processing 0 files",
    };
    
    /**
     * Groups are artefact, domain, user and mask; the domain class allows inner spaces, so "NT
     * AUTHORITY" matches, and the mask class accepts chained flags such as "(I)(F)".
     */
    static final Pattern pattern1 = Pattern.compile("^([^\\ \t]+)[ \t]([a-zA-Z0-9][a-zA-Z0-9 ]*)\\\\([a-zA-Z0-9]*):([A-Z,()]*)");
    /**
     * Captures the same groups as pattern1, except that group 1 is the indentation, so the
     * artefact name must come from an earlier line.
     */
    static final Pattern pattern2 = Pattern.compile("^([ \t]+)([a-zA-Z0-9][a-zA-Z0-9 ]*)\\\\([a-zA-Z0-9]*):([A-Z,()]*)");
    
    public static void main (String [] args) {
        // Declared outside the loop so each indented line prints the artefact captured from the
        // latest first line.
        String artefactName = null;
        for (String line : entry) {
            if (line.length() != 0 && !line.startsWith("Successfully processed ")) {
                System.out.println("\"" + line + "\"");
                Matcher matcher = null;
                if (line.startsWith(" ")) {
                    matcher = pattern2.matcher(line);
                    if (matcher.matches()) {
                        System.out.println("MATCH 2");
                    }
                } else {
                    matcher = pattern1.matcher(line);
                    if (matcher.matches()) {
                        System.out.println("MATCH 1");
                        artefactName = matcher.group(1);
                    }
                }
                System.out.println("  ARTEFACT " + artefactName);
                // For example "BUILTIN\\Administrators:(I)(F)" prints domain BUILTIN, user
                // Administrators and mask (I)(F).
                System.out.println("  DOMAIN   " + matcher.group(2));
                System.out.println("  USER     " + matcher.group(3));
                System.out.println("  MASK     " + matcher.group(4));
            }
        }
    }
}
