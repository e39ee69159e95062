/*
 * Builds a chain of nested test directories, gives each one the same six ACE specs, and runs
 * Jicacl.grantAcl on them in creation order. Each grant replaces existing entries for the named
 * principals and pulls inheritable entries from the parent; each outcome is printed as one SETACL
 * line.
 */
package com.lorrovia.install.jacl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class JicaclTest {

    /**
     * Puts the delimiter only between elements, so an empty array gives an empty string.
     */
    private static String join(String delim, String[] source) {
        StringBuilder target = new StringBuilder();

        for (int i = 0; i < source.length; i++) {
            if (i > 0)
                target.append(delim);

            target.append(source[i]);
        }

        return target.toString();
    }

    private static void logAclSet(String status, Path p, String[] acl) {
        String objtype = "Does not exist";

        // The directory check comes first; a path that no longer exists falls through to the
        // default label.
        if (Files.isDirectory(p))
            objtype = "Directory     ";
        else if (Files.isRegularFile(p))
            objtype = "File          ";
        else if (Files.exists(p))
            objtype = "Unknown       ";

        System.out.format("SETACL: %s: %s %s [%s]\n", status, objtype, p.toString(), join(" ", acl));
    }

    public static void main(String[] args) {
        // Create a set of ACE strings that can grant themselves access
        Map<Path, String[]> fixList = new LinkedHashMap<Path, String[]>();
        Path p = Paths.get("C:\\Temp\\TestTree");

        // Build a directory tree 19 levels deep
        for (int i = 1; i < 20; i++) {
            // Each level resolves under the previous one; for example, i=2 gives
            // TestTree\a-01.Test_Directory\a-02.Test_Directory.
            p = p.resolve(String.format("a-%02d.Test_Directory", i));
            try {
                Files.createDirectories(p);
                fixList.put(p, new String[]{"*S-1-5-32-544:(CI)(F,GA)", "*S-1-5-32-544:(IO)(OI)(F)", "*S-1-5-32-545:(CI)(RX,GR,GE)", "*S-1-5-32-545:(IO)(OI)(GR,GE)", "EXAMPLEDOM\\testuser:(CI)(F,GA)", "EXAMPLEDOM\\testuser:(IO)(OI)(F)"});
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // LinkedHashMap keeps insertion order, so parents are granted before their children.
        for (Map.Entry<Path, String[]> e : fixList.entrySet()) {
            try {
                Jicacl.grantAcl(e.getValue(), e.getKey(), true, true);
                logAclSet("OK  ", e.getKey(), e.getValue());
            } catch (IOException ioe) {
                String msg = "Setperms ACL setting failure: " + e.getKey() + " : " + ioe.getMessage();
                
                System.out.println(msg);
                ioe.printStackTrace();
                logAclSet("FAIL", e.getKey(), e.getValue());
            }
        }

    }

}
