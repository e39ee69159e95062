package com.lorrovia.install.jacl;

import com.lorrovia.delivery.util.TextUtil;
import com.lorrovia.install.scripting.ScriptingLogger;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Java equivalent of icacls.exe.
 *
 * This class mimics Windows icacls.exe.
 */
public class Jicacl {
    /**
     * Shared by every static method. The printAcl(Logger, ...) overloads write to it at FINE.
     */
    protected static Logger syslog = ScriptingLogger.getLogger();

    /**
     * Switches and their action
     */
    private enum Mode {
        /**
         * PATH collects paths until the first switch. From then on CACL takes every later
         * non-switch argument as a spec, and nothing switches back.
         */
        PATH,
        CACL
    }

    /**
     * SHOW is the default when no switch is given. Only /grant and /grant:r select GRANT.
     */
    private enum Action {
        GRANT,
        SHOW
    }

    /**
     * Token tables used by buildCacl. Keys are upper case and the two maps share no key, so a
     * token adds either flags or permissions, never both. Composite keys such as RX, M and F
     * expand to several permissions.
     */
    private static final Map<String, EnumSet<AclEntryPermission>> permset = new HashMap<>();
    private static final Map<String, EnumSet<AclEntryFlag>> flagset = new HashMap<>();

    static {
        // Initialize access right/ACL translation maps

        // Most important - inheritance flags
        flagset.put("IO", EnumSet.of(AclEntryFlag.INHERIT_ONLY));
        flagset.put("NP", EnumSet.of(AclEntryFlag.NO_PROPAGATE_INHERIT));
        flagset.put("CI", EnumSet.of(AclEntryFlag.DIRECTORY_INHERIT));
        flagset.put("OI", EnumSet.of(AclEntryFlag.FILE_INHERIT));

        // Atomic permissions
        permset.put("WA", EnumSet.of(AclEntryPermission.WRITE_ATTRIBUTES));
        permset.put("RA", EnumSet.of(AclEntryPermission.READ_ATTRIBUTES));
        permset.put("DC", EnumSet.of(AclEntryPermission.DELETE_CHILD));
        permset.put("X", EnumSet.of(AclEntryPermission.EXECUTE));
        permset.put("WEA", EnumSet.of(AclEntryPermission.WRITE_NAMED_ATTRS));
        permset.put("REA", EnumSet.of(AclEntryPermission.READ_NAMED_ATTRS));
        permset.put("AD", EnumSet.of(AclEntryPermission.APPEND_DATA));
        permset.put("WD", EnumSet.of(AclEntryPermission.WRITE_DATA));
        permset.put("RD", EnumSet.of(AclEntryPermission.READ_DATA));
        // Generics
        permset.put("GW", EnumSet.of(AclEntryPermission.READ_ACL, AclEntryPermission.WRITE_ATTRIBUTES, AclEntryPermission.WRITE_DATA, AclEntryPermission.WRITE_NAMED_ATTRS, AclEntryPermission.APPEND_DATA, AclEntryPermission.SYNCHRONIZE));
        permset.put("GA", EnumSet.of(AclEntryPermission.APPEND_DATA, AclEntryPermission.DELETE_CHILD, AclEntryPermission.DELETE, AclEntryPermission.READ_ACL, AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.READ_DATA, AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.EXECUTE, AclEntryPermission.WRITE_ACL, AclEntryPermission.WRITE_ATTRIBUTES, AclEntryPermission.WRITE_DATA, AclEntryPermission.WRITE_NAMED_ATTRS, AclEntryPermission.WRITE_OWNER, AclEntryPermission.SYNCHRONIZE));
        permset.put("GE", EnumSet.of(AclEntryPermission.READ_ACL, AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.EXECUTE, AclEntryPermission.SYNCHRONIZE));
        permset.put("GR", EnumSet.of(AclEntryPermission.READ_ACL, AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.READ_DATA, AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.SYNCHRONIZE));

        // Common permissions
        permset.put("DE", EnumSet.of(AclEntryPermission.DELETE));
        permset.put("WO", EnumSet.of(AclEntryPermission.WRITE_OWNER));
        permset.put("WDAC", EnumSet.of(AclEntryPermission.WRITE_ACL));
        permset.put("RC", EnumSet.of(AclEntryPermission.READ_ACL));
        permset.put("S", EnumSet.of(AclEntryPermission.SYNCHRONIZE));
        permset.put("D", EnumSet.of(AclEntryPermission.DELETE, AclEntryPermission.SYNCHRONIZE));
        permset.put("W", EnumSet.of(AclEntryPermission.APPEND_DATA, AclEntryPermission.SYNCHRONIZE, AclEntryPermission.WRITE_DATA, AclEntryPermission.WRITE_NAMED_ATTRS, AclEntryPermission.WRITE_ATTRIBUTES));
        permset.put("R", EnumSet.of(AclEntryPermission.READ_ACL, AclEntryPermission.SYNCHRONIZE, AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.READ_DATA, AclEntryPermission.READ_ATTRIBUTES));
        permset.put("RX", EnumSet.of(AclEntryPermission.READ_ACL, AclEntryPermission.EXECUTE, AclEntryPermission.SYNCHRONIZE, AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.READ_DATA, AclEntryPermission.READ_ATTRIBUTES));
        permset.put("M", EnumSet.of(AclEntryPermission.READ_ACL, AclEntryPermission.DELETE, AclEntryPermission.EXECUTE, AclEntryPermission.APPEND_DATA, AclEntryPermission.SYNCHRONIZE, AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.READ_DATA, AclEntryPermission.WRITE_DATA, AclEntryPermission.WRITE_NAMED_ATTRS, AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.WRITE_ATTRIBUTES));
        permset.put("F", EnumSet.of(AclEntryPermission.READ_ACL, AclEntryPermission.DELETE, AclEntryPermission.SYNCHRONIZE, AclEntryPermission.WRITE_NAMED_ATTRS, AclEntryPermission.WRITE_ACL, AclEntryPermission.WRITE_ATTRIBUTES, AclEntryPermission.EXECUTE, AclEntryPermission.APPEND_DATA, AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.READ_DATA, AclEntryPermission.WRITE_DATA, AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.WRITE_OWNER, AclEntryPermission.DELETE_CHILD));
    }

    /**
     * Parse the list of CACL's into an AclEntry list
     *
     */
    public static List<AclEntry> parse(Path p, String[] cacls) throws IOException {
        // Each spec has the form principal:(flags)(rights), or *SID:(flags)(rights) for a SID
        // string. The result holds one entry per spec whose principal resolves, in input order.
        // Unresolved principals are reported and skipped, so the list may be empty.
        syslog.entering("com.lorrovia.install.jacl", "parse", new Object[]{p.toString(), TextUtil.join(",  ", cacls)});
        List<AclEntry> parsedcacls = new ArrayList<>();
        UserPrincipalLookupService lookupService = p.getFileSystem().getUserPrincipalLookupService();
        int index;
        int preindex;

        // Only parts[1], the text between the first and second colon, is read as rights. Anything
        // after a second colon is ignored.
        for (int i = 0; i < cacls.length; i++) {
            // Ignore user names that can't be found
            String[] parts = cacls[i].split(":");

            try {
                UserPrincipal user = null;
                // A leading * marks a SID string. If resolveSID returns null, user stays null and
                // the spec is skipped below.
                if (parts[0].startsWith("*")) {
                    String name = resolveSID(parts[0].substring(1));
                    if (name != null)
                        user = lookupService.lookupPrincipalByName(name);
                } else
                    user = lookupService.lookupPrincipalByName(parts[0]);

                // Early removal of non-existing users
                if (user == null)
                    throw new UserPrincipalNotFoundException(parts[0]);

                // Initialize blank sets for this ACL entry
                Set<AclEntryPermission> addPerm = new HashSet<>();
                Set<AclEntryFlag> addFlag = new HashSet<>();

                boolean foundgeneric = false;
                String[] acllist;
                String text = parts[1];

                // Consumes one parenthesised group per pass. For example, "(CI)(F,GA)" yields CI,
                // then F and GA, and leaves "". Bare rights after the groups, as in "(OI)F",
                // become "(F)" and are read on the next pass.
                while (text.length() > 0) {
                    preindex = text.indexOf('(');
                    if (preindex >= 0) {
                        index = text.indexOf(')');
                        acllist = text.substring(preindex + 1, index).split(",");
                        for (String acl : acllist) {
                            buildCacl(acl, addPerm, addFlag, Files.isDirectory(p));

                            // These checks compare the raw token exactly, while buildCacl trims
                            // and upper-cases it. So " gr" still adds the GR permissions but does
                            // not set foundgeneric.
                            foundgeneric |= "GW".equals(acl) ? true : false;
                            foundgeneric |= "GR".equals(acl) ? true : false;
                            foundgeneric |= "GE".equals(acl) ? true : false;
                            foundgeneric |= "GA".equals(acl) ? true : false;
                        }
                        text = text.substring(index + 1);
                    } else {
                        // Trailing rights that follow the parenthesized groups: read them as one more group
                        text = "(" + text.replace(")", "") + ")";
                    }
                }

                // Runs once all groups are read, because its rules depend on the whole flag set.
                // It changes nothing for files. On a directory with a generic right, (OI) gains IO
                // and (IO)(OI) gains CI.
                canonCacl(addPerm, addFlag, Files.isDirectory(p), foundgeneric);

                // Dogfood mode for this is no add/insert of permissions
                boolean DOGFOOD = false;
                if (DOGFOOD) {
                    // Don't create a permissions ACL for INHERIT_ONLY flags
                    if (!addFlag.isEmpty() && !addFlag.contains(AclEntryFlag.INHERIT_ONLY))
                        addAcl(parsedcacls, user, addPerm); // ACL for permissions
                    addAcl(parsedcacls, user, addPerm, addFlag); // ACL for flags
                } else {
                    // DOGFOOD is fixed false, so each spec becomes exactly one ALLOW entry holding
                    // both its permissions and its flags.
                    addAcl(parsedcacls, user, addPerm, addFlag);
                }
            } catch (UserPrincipalNotFoundException e) {
                // Reported on stdout, not the logger, and the remaining specs are still processed.
                System.out.format("Skipping %s (Does not exist)\n", parts[0]);
                continue;
            }
        }

        return parsedcacls;
    }

    /**
     * Convert from CACL to NIO AclEntry with Flags
     */
    private static void addAcl(List<AclEntry> ealist, UserPrincipal user, Set<AclEntryPermission> addPerm, Set<AclEntryFlag> addFlag) {
        // Builds one ALLOW entry. The builder starts with empty permission and flag sets, so
        // skipping a setter leaves that set empty. An entry can end with no permissions, for
        // example after canonCacl clears them.
        syslog.entering("com.lorrovia.install.jacl", "addAcl", new Object[]{user.getName(), "with permissions and flags"});

        AclEntry.Builder aceBuilder = AclEntry.newBuilder();

        // Add flags if we have them
        if (!addFlag.isEmpty())
            aceBuilder.setFlags(addFlag);

        // Add permissions only if necessary
        if (!addPerm.isEmpty())
            aceBuilder.setPermissions(addPerm);

        aceBuilder.setPrincipal(user);
        aceBuilder.setType(AclEntryType.ALLOW);

        ealist.add(aceBuilder.build());
    }

    /**
     * Convert from CACL to NIO AclEntry with Permissions only
     */
    private static void addAcl(List<AclEntry> ealist, UserPrincipal user, Set<AclEntryPermission> addPerm) {
        // Variant that carries no inheritance flags.
        syslog.entering("com.lorrovia.install.jacl", "addAcl", new Object[]{user.getName(), "with permissions"});

        AclEntry.Builder aceBuilder = AclEntry.newBuilder();

        aceBuilder.setPermissions(addPerm);
        aceBuilder.setPrincipal(user);
        aceBuilder.setType(AclEntryType.ALLOW);

        ealist.add(aceBuilder.build());
    }

    /**
     * Set ACL for file list.
     *
     * @param p
     * @param ace
     * @throws IOException
     */
    public static void setAcl(Path p, List<AclEntry> ace) throws IOException {
        // New entries go in front of the existing ACL, and everything is written in one setAcl
        // call. removeDuplicates keeps the first copy, so an existing entry equal to a new one
        // survives only at the new, earlier position.
        syslog.entering("com.lorrovia.install.jacl", "setAcl", p.toString());
        printAcl(syslog, ace);

        AclFileAttributeView view = Files.getFileAttributeView(p,
                AclFileAttributeView.class);
        List<AclEntry> currentacl = view.getAcl();
        currentacl.addAll(0, ace);

        // Remove any ACL duplicates
        removeDuplicates(currentacl);
        view.setAcl(currentacl);
    }

    /**
     * Remove duplicate AclEntry values from the List.
     *
     * The List keeps its order. First entries of the list are kept. Last duplicates in the list are discarded
     *
     * @param acl
     * @throws IOException Printing the ACL changes can throw an I/O exception.
     */
    private static void removeDuplicates(List<AclEntry> acl) throws IOException {
        // AclEntry equality covers type, principal, permissions and flags, so entries that differ
        // in any one of these all stay. Example: [A, B, A] becomes [A, B].
        syslog.entering("com.lorrovia.install.jacl", "removeDuplicates");
        printAcl(syslog, acl);

        // Using a LinkedHashSet, which keeps insertion order and eliminates duplicates
        Set<AclEntry> aclSet = new LinkedHashSet<AclEntry>(acl);

        acl.clear(); // remove all items
        acl.addAll(aclSet); // add back all unique ACL's

        syslog.finest("After cleaning:");
        printAcl(syslog, acl);
    }

    /**
     * Set ACL for file.
     *
     * @param p
     * @param ace
     * @throws IOException
     */
    public static void setAcl(Path p, AclEntry ace) throws IOException {
        List<AclEntry> acl = new ArrayList<AclEntry>();
        acl.add(ace);
        setAcl(p, acl);
    }

    /**
     * Compute the List of Permissions and Flags that make up the list of CACL's
     *
     * @param acl
     * @param permset_build
     * @param flagset_build
     * @param isdir
     */
    private static void buildCacl(String acl, Set<AclEntryPermission> permset_build, Set<AclEntryFlag> flagset_build, boolean isdir) {
        // The case of the acl is irrelevant
        String clean = acl.trim().toUpperCase();

        // Simple lookups
        if (Jicacl.flagset.containsKey(clean))
            flagset_build.addAll(Jicacl.flagset.get(clean));

        // Matching is exact after trimming and upper-casing, so "rx" and " RX " both hit RX. A
        // token found in neither table is dropped without notice. Repeating a token is harmless
        // because the targets are sets.
        if (Jicacl.permset.containsKey(clean))
            permset_build.addAll(Jicacl.permset.get(clean));
    }

    /**
     * Lookup user name from SID stored in the STRING acl parameter.
     *
     * Uses the native Windows SID -> user name resolver.
     *
     */
    private static String resolveSID(final String acl) {
        // Calls JDK-internal native helpers of sun.nio.fs through reflection, so this only works
        // on a Windows JDK whose internals are reachable. Any reflective failure prints a stack
        // trace and returns null, which parse treats as an unknown principal.
        syslog.entering("com.lorrovia.install.jacl", "resolveSID", acl);

        try {
            // Get SID Pointer
            Class<?> nt = Class.forName("sun.nio.fs.WindowsNativeDispatcher");
            Method mConvertSid = nt.getDeclaredMethod("ConvertStringSidToSid",
                    new Class<?>[]{String.class});
            mConvertSid.setAccessible(true);
            // sidval must unbox to the long parameter that LookupAccountSid is looked up with.
            Object sidval = mConvertSid.invoke(null, acl);

            // Look up the account based on the SID
            Method mAccount = nt.getDeclaredMethod("LookupAccountSid",
                    new Class<?>[]{long.class});
            mAccount.setAccessible(true);
            Object account = mAccount.invoke(null, sidval);

            Class<?> awdf = Class.forName("sun.nio.fs.WindowsNativeDispatcher$Account");
            Method mName = awdf.getDeclaredMethod("name", new Class<?>[]{});
            mName.setAccessible(true);
            // Only the account name is taken, without its domain, and parse then looks up that
            // bare name again.
            String username = mName.invoke(account).toString();

            syslog.log(Level.FINE, "SID {0} -> {1}", new Object[]{acl, username});

            return username;
        } catch (NoSuchMethodException | SecurityException
                | ClassNotFoundException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Main method allows jicacl to be packaged up and executed within Jinstall.
     *
     * @param argv Command-line arguments
     */
    public static void main(String[] argv) {
        // The process exit status is the result of main_internal: the failure count, or -1 for an
        // unsupported switch.
        System.exit(main_internal(argv));
    }

    /**
     * Internal main method
     *
     * @param argv
     * @return Returns error value (e.g.: -1 is unsupported parameter, stop) and if not negative, it's the number of failures
     */
    public static int main_internal(final String argv[]) {
        // Determine if grant function needs to nuke previous ACL's
        boolean flag_replace = false;
        // Never changed, so every command-line grant also copies inheritable entries from the
        // parent.
        boolean flag_inherit = true;
        List<Path> pass_list = new ArrayList<Path>();
        List<String> cacl_list = new ArrayList<String>();

        int failed = 0;
        int passed = 0;

        // Determines if the next argument is a path declaration or cacl spec

        // Get the ball rolling with simple defaults
        Mode current = Mode.PATH;
        Action action = Action.SHOW;

        // Loop through all command-line arguments.
        // !! Command switches can only change while paths list is building
        for (final String arg : argv) {
            // Switches match case-insensitively. Any other argument starting with / ends the run
            // with -1 before any ACL is touched, so a path beginning with / is read as a switch.
            if (arg.startsWith("/")) {
                if ("/grant".equalsIgnoreCase(arg)) {
                    current = Mode.CACL;
                    action = Action.GRANT;
                    // /grant keeps the named principals' existing entries. /grant:r first removes
                    // all of them.
                    flag_replace = false;
                } else if ("/grant:r".equalsIgnoreCase(arg)) {
                    // Grant command defaults to inheriting flags and permissions
                    current = Mode.CACL;
                    action = Action.GRANT;
                    flag_replace = true;
                } else {
                    // Unsupported switch
                    System.err.format("Switch %s not supported\n", arg);
                    return -1;
                }
                continue; // Gotta skip over the rest of this loop
            }
            // Paths always precede ACL grants & revokes
            switch (current) {
                case PATH: {
                    // A path that doesn't exist counts as a failure and is skipped
                    Path p = Paths.get(arg);
                    // notExists returns false when existence cannot be determined, so such a path
                    // is kept and any error surfaces later.
                    if (Files.notExists(p)) {
                        failed++;
                        break;
                    }
                    pass_list.add(p);
                    break;
                }

                case CACL: {
                    // Insert at the front of the list
                    cacl_list.add(0, arg);
                    break;
                }
            }
        }

        // With path list is compiled, we can execute action
        switch (action) {
            // A /grant with no specs still rewrites each ACL and adds the parent's inheritable
            // entries.
            case GRANT:
                // Grant access to the specified list of paths
                String[] cacl_str = cacl_list.toArray(new String[cacl_list.size()]);

                for (Path p : pass_list) {
                    Path path = p.getFileName(); // All we print is the name

                    System.out.format("processed file: %s\n", path);
                    try {
                        grantAcl(cacl_str, p, flag_replace, flag_inherit);
                        passed++;
                    } catch (IOException e) {
                        // Counted but not printed, unlike in SHOW.
                        failed++;
                    }
                }

                // At end of processing, print results
                System.out.format("Successfully processed %d files; Failed processing %s files\n", passed, failed);
                break;

            case SHOW:
                for (Path p : pass_list) {
                    // Print all paths in the List
                    try {
                        printAcl(System.out, p);
                        passed++;
                    } catch (IOException e) {
                        failed++;
                        e.printStackTrace();
                    }
                }
                break;
        }

        // Only failures are returned. Missing paths and I/O errors both count, and SHOW prints no
        // summary.
        return failed;
    }

    /**
     * Grant ACL to file system object as described in CACLs array
     *
     * @param cacl
     * @param p
     * @param flag_replace
     * @param flag_inherit
     * @throws IOException
     */
    public static void grantAcl(String[] cacl, Path p, boolean flag_replace, boolean flag_inherit) throws IOException {
        // Order matters. clearAcl must read the ACL before the new entries go in, and inherited
        // entries are appended after the explicit ones. clearAcl writes on its own, so if a later
        // step throws, the principals' old entries are already gone. Principals skipped by parse
        // are never cleared.
        syslog.entering("com.lorrovia.install.jacl", "grantAcl", new Object[]{p.toString(), TextUtil.join(",  ", cacl), (flag_replace) ? "Replace" : "Preserve", (flag_inherit) ? "Inherit" : "No inherit"});
        List<AclEntry> ace = parse(p, cacl);

        // Eliminate existing ACL's of the users being granted
        if (flag_replace)
            clearAcl(p, ace);

        // If flag was set for inheritance, insert grandfathered permissions
        if (flag_inherit)
            addInheritedAcl(p, ace);

        // Commit changes to disk
        setAcl(p, ace);
    }

    /**
     * File version of grant ACL
     *
     * @param cacl
     * @param f
     * @param flag_replace
     * @param flag_inherit
     * @throws IOException
     */
    public static void grantAcl(String[] cacl, File f, boolean flag_replace, boolean flag_inherit) throws IOException {
        grantAcl(cacl, f.toPath(), flag_replace, flag_inherit);
    }

    /**
     * Print list of all ACL's assigned to the PATH p
     *
     * @param p
     * @throws IOException
     */
    public static void printAcl(PrintStream out, Path p) throws IOException {
        out.println(formatAcl(p));
    }

    /**
     * Display current state of the ACL list
     *
     * @param ace
     * @throws IOException
     */
    public static void printAcl(PrintStream out, List<AclEntry> ace) throws IOException {
        out.println(formatAcl(ace));
    }

    public static void printAcl(Logger syslog, Path p) throws IOException {
        // The text is built even when FINE is not being logged.
        syslog.fine("\n" + formatAcl(p));
    }

    public static void printAcl(Logger syslog, List<AclEntry> ace) throws IOException {
        syslog.fine("\n" + formatAcl(ace));
    }

    /**
     * Return a text list of the ACL's assigned to PATH p
     *
     * @param p
     * @return A string representation of the AclEntry's associated with the Path
     * @throws IOException
     */
    public static String formatAcl(Path p) throws IOException {
        AclFileAttributeView view = Files.getFileAttributeView(p,
                AclFileAttributeView.class);
        StringBuilder retstring = new StringBuilder();

        retstring.append(String.format("%s\n", p)).append(formatAcl(view.getAcl()));

        return retstring.toString();
    }

    /**
     * Return a text list of the ACL's assigned to a list of AclEntry's
     *
     * @param ace
     * @return
     */
    public static String formatAcl(List<AclEntry> ace) {
        // Per entry: a "  TYPE: name" line, then one "    p" line per permission and one "    f"
        // line per flag. formatAcl(Path) puts the path on a line before these.
        StringBuilder retstring = new StringBuilder();

        for (AclEntry acl : ace) {
            UserPrincipal user = acl.principal();
            retstring.append(String.format("  %s: %s\n", acl.type(), user.getName()));
            retstring.append(formatAclPerm(acl.permissions()));
            retstring.append(formatAclEntry(acl.flags()));
        }

        return retstring.toString();
    }

    private static String formatAclPerm(Collection<AclEntryPermission> perms) {
        StringBuilder retstring = new StringBuilder();

        for (AclEntryPermission perm : perms)
            retstring.append(String.format("    p %s\n", perm.name()));

        return retstring.toString();
    }

    private static String formatAclEntry(Collection<AclEntryFlag> entries) {
        StringBuilder retstring = new StringBuilder();

        for (AclEntryFlag entry : entries)
            retstring.append(String.format("    f %s\n", entry.name()));

        return retstring.toString();
    }

    /** @brief Clear ACE list from object or path p.
     *
     * @param p
     * @throws IOException
     */
    public static void clearAcl(Path p) throws IOException {
        // Writes back an ACL with no entries, so it grants access to no principal.
        syslog.entering("com.lorrovia.install.jacl", "clearAcl", p.toString());

        // Get AclFileAttributeView so we can clear all permissions
        AclFileAttributeView view = Files.getFileAttributeView(p, AclFileAttributeView.class);
        List<AclEntry> ace = view.getAcl();
        ace.clear();
        view.setAcl(ace);
    }

    /**
     * Clear out matching users in list passed.
     *
     * @param p Path to remove ACLs from
     * @param newace
     * @throws IOException
     */
    public static void clearAcl(Path p, List<AclEntry> newace) throws IOException {
        // Removes every existing entry whose principal appears in newace, whatever its type or
        // flags. Other entries keep their order. The result is written at once, before newace
        // itself is applied.
        syslog.entering("com.lorrovia.install.jacl", "clearAcl", new Object[]{p.toString(), "with replacement"});
        printAcl(syslog, newace);

        // Get AclFileAttributeView so we can clear all permissions
        AclFileAttributeView view = Files.getFileAttributeView(p, AclFileAttributeView.class);
        List<AclEntry> acl = new ArrayList<AclEntry>(); // Return set of AceList
        Set<UserPrincipal> users = new HashSet<UserPrincipal>();

        for (AclEntry e : newace)
            users.add(e.principal());  // Pull matching users into a set

        for (AclEntry e : view.getAcl()) {
            // Keep ACL's that don't match passed parameters
            if (!users.contains(e.principal()))
                acl.add(e);
        }
        view.setAcl(acl);
    }

    /**
     * Add access control entries from parents
     *
     * @param ace
     * @param p
     */
    private static void addInheritedAcl(Path p, List<AclEntry> ace) throws IOException {
        // Reads only the direct parent's current ACL. A root path has no parent, and a path that
        // is neither a file nor a directory gains nothing.
        syslog.entering("com.lorrovia.install.jacl", "addInheritedAcl", p.toString());
        printAcl(syslog, ace);

        // Determine if existing ACL entries will propagate into the child
        Path parent = p.toAbsolutePath().getParent();

        // Now we need to find the inherited ACL from the parent
        if (parent != null) {
            AclFileAttributeView view = Files.getFileAttributeView(parent, AclFileAttributeView.class);

            // Files take the parent entries marked FILE_INHERIT, copied with all flags stripped.
            // The type is copied too, so DENY entries carry over.
            if (Files.isRegularFile(p)) {
                for (AclEntry e : view.getAcl()) {
                    // If ACE doesn't affect permissions or flags, ignore it
                    if (e.permissions().isEmpty())
                        continue;

                    // Include relevant ACL's for Flags+Permissions
                    if (e.flags().contains(AclEntryFlag.FILE_INHERIT)) {
                        // Remove extraneous flags from file entries
                        AclEntry.Builder aceBuilder = AclEntry.newBuilder();
                        aceBuilder.setPermissions(e.permissions());
                        aceBuilder.setPrincipal(e.principal());
                        aceBuilder.setType(e.type());
                        ace.add(aceBuilder.build());
                    }
                }
            } else if (Files.isDirectory(p)) {
                for (AclEntry e : view.getAcl()) {
                    // If ACE doesn't affect permissions or flags, ignore it
                    if (e.permissions().isEmpty())
                        continue;

                    // Include relevant ACL's for Flags+Permissions
                    if (e.flags().contains(AclEntryFlag.DIRECTORY_INHERIT) || e.flags().contains(AclEntryFlag.INHERIT_ONLY))
                        ace.add(e);
                }
            }
        }
    }

    /**
     * Make sure the flags and permissions in the list make sense 2 b valid
     *
     * @param addPerm
     * @param addFlag
     * @param isdir
     */
    private static void canonCacl(Set<AclEntryPermission> addPerm, Set<AclEntryFlag> addFlag, boolean isdir, boolean foundgeneric) {
        // Need to make sure flags are both sane and properly defaulted
        if (isdir) {

            // NO_PROPAGATE in a vacuum can be cleaned up. Check it now
            if (addFlag.contains(AclEntryFlag.NO_PROPAGATE_INHERIT) && !addFlag.contains(AclEntryFlag.FILE_INHERIT) && !addFlag.contains(AclEntryFlag.DIRECTORY_INHERIT)) {
                // NP with neither CI nor OI is dropped, so (NP)(F) on a directory keeps F with no
                // flags.
                addFlag.remove(AclEntryFlag.NO_PROPAGATE_INHERIT);
            }

            // !!!!!!!!!!!!! WARNING !!!!!!!!!!!!!
            // There magic permissions below are SET to default to try and mimic the behavior of the Windows ICACL.EXE command line tool.
            // Some weird assumptions are made just to be compatible for tools that may call Jicacl assuming these defaults are enforced
            // !!!!!!!!!!!!! WARNING !!!!!!!!!!!!!
            // If generic permissions were set, make sure directory and file are available.
            if (foundgeneric) {
                // (IO, OI) == (DIRECTORY_INHERIT)
                if (addFlag.contains(AclEntryFlag.INHERIT_ONLY) && addFlag.contains(AclEntryFlag.FILE_INHERIT))
                    addFlag.add(AclEntryFlag.DIRECTORY_INHERIT);

                // (OI) == (IO, OI)
                if (addFlag.contains(AclEntryFlag.FILE_INHERIT) && !addFlag.contains(AclEntryFlag.DIRECTORY_INHERIT))
                    addFlag.add(AclEntryFlag.INHERIT_ONLY);
            }

            // DIRECTORY_INHERIT is default unless otherwise set
            if ((addFlag.contains(AclEntryFlag.INHERIT_ONLY) || addFlag.contains(AclEntryFlag.NO_PROPAGATE_INHERIT))
                    && (!addFlag.contains(AclEntryFlag.DIRECTORY_INHERIT) && !addFlag.contains(AclEntryFlag.FILE_INHERIT))) {
                // Clear flags
                addFlag.remove(AclEntryFlag.INHERIT_ONLY);
                // Reached when IO or NP is left with neither CI nor OI. For example, (IO)(F) on a
                // directory ends with no flags and no permissions.
                addFlag.remove(AclEntryFlag.NO_PROPAGATE_INHERIT);

                // Clean out permissions on pure directories
                addPerm.clear();
            }
        }
    }
}
