package com.lorrovia.delivery.jna;

import com.lorrovia.delivery.util.OsUtil;
import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Access to the UNIX C library calls for file ownership and permissions,
 * and for looking up users and groups, via JNA.
 */
public class UnixPermsUtil {

    /**
     * Structure definition of the C <em>struct passwd</em>.
     */
    @SuppressWarnings("rawtypes")
	public static class Passwd extends Structure {
        /**
         * The field order and types must follow the C struct passwd. JNA reads the returned memory
         * by this layout, and String fields are read as char pointers.
         */
        public String pw_name;
        public String pw_passwd;
        public int pw_uid;
        public int pw_gid;
        public String pw_gecos;
        public String pw_dir;
        public String pw_shell;

        /**
         * Returned by reference (pointer) from <em>getpwnam()</em>.
         */
        public static class ByReference extends Passwd implements
                                                       Structure.ByReference {
        }

        protected List getFieldOrder() {
            return Arrays.asList(new String[] {
                "pw_name",
                "pw_passwd",
                "pw_uid",
                "pw_gid",
                "pw_gecos",
                "pw_dir",
                "pw_shell",
            });
        }
    }

    /**
     * Structure definition of the C <em>struct group</em>.
     */
    @SuppressWarnings("rawtypes")
	public static class Group extends Structure {
        public String gr_name;
        public String gr_passwd;
        public int gr_gid;
        /**
         * This points to a NULL-terminated array of char pointers. getStringArray(0) reads up to
         * that NULL.
         */
        public Pointer gr_mem;  // char** of member names

        /**
         * Returned by reference (pointer) from <em>getgrnam()</em>.
         */
        public static class ByReference extends Group implements
                                                      Structure.ByReference {
        }

        protected List getFieldOrder() {
            return Arrays.asList(new String[] {
                "gr_name",
                "gr_passwd",
                "gr_gid",
                "gr_mem",
            });
        }
    }

    /**
     * Doesn't follow Java rules - needed for the JNA peer class to map from
     * the C struct returned from <em>stat(2)</em>.
     */
    @SuppressWarnings("rawtypes")
	public static class Stat extends Structure {

        public int st_dev;
        public int st_ino;
        public int st_mode;

        public int st_nlink;
        public int st_uid;
        public int st_gid;
        public int st_rdev;
        public int st_size;
        public int st_blksize;
        public int st_blocks;

        public int st_atime;
        public int st_mtime;
        public int st_ctime;

        protected List getFieldOrder() {
            return Arrays.asList(new String[] {
                "st_dev",
                "st_ino",
                "st_mode",
                "st_nlink",
                "st_uid",
                "st_gid",
                "st_rdev",
                "st_size",
                "st_blksize",
                "st_blocks",
                "st_atime",
                "st_mtime",
                "st_ctime",
            });
        }
    }

    /**
     * We need the &ldquo;libc&rdquo;&hellip;
     */
    private static CLibrary libc =
        (CLibrary)Native.loadLibrary("c", CLibrary.class);

    /**
     * Under UNIX, set the given integer permissions - pass the mode as the
     * octal number of a <code>chmod</code> shell command (e.g. 0644).
     * @param mode a value such as 0744, 0644 are most likely
     * @return 0 on success
     * @throws IOException if the call fails
     */
    public static int chmod(final String path, final int mode) throws IOException {

        try {
            // The mode is a plain int, so the octal literal 0644 reaches chmod as 420 decimal.
            return libc.chmod(path, mode);

        } catch (LastErrorException e) {
            // The errno from LastErrorException goes into the message, and the original exception
            // is not chained.
            throw new IOException(String.format("%s: chmod error %d",
                path, e.getErrorCode()));
        }
    }

    /**
     * Set owner and group of a file; -1 leaves either unchanged.
     * @param uid the desired UID
     * @param gid the desired GID
     * @return 0 on success
     * @throws IOException if the call fails
     */
    public static int chown(final String path, final int uid, final int gid) throws IOException {

        try {
            // Passing -1 for either id leaves that part unchanged, as POSIX chown defines.
            return libc.chown(path, uid, gid);

        } catch (LastErrorException e) {
            throw new IOException(String.format("%s: chown error %d",
                path, e.getErrorCode()));
        }
    }

    /**
     * Set the owner of a file, leaving the group unchanged.
     * @param uid the desired UID to set on the file
     * @return 0 on success
     * @throws IOException if the call fails
     */
    public static int chown(final String path, final int uid) throws IOException {

        try {
            return libc.chown(path, uid, -1);

        } catch (LastErrorException e) {
            throw new IOException(String.format("%s: chown error %d",
                path, e.getErrorCode()));
        }
    }

    /**
     * Set the group of a file, leaving the owner unchanged.
     * @param gid the desired (primary or secondary) GID to set on the file
     * @return 0 on success
     * @throws IOException if the call fails
     */
    public static int chgrp(final String path, final int gid) throws IOException {

        try {
            return libc.chown(path, -1, gid);

        } catch (LastErrorException e) {
            throw new IOException(String.format("%s: chgrp error %d",
                path, e.getErrorCode()));
        }
    }

    /**
     * Set new owner and group by name; an empty or unknown name leaves that
     * part unchanged, and the group is never set on iSeries.
     * @return 0 if ok
     * @throws IOException if the call fails
     */
    public static int chown(final String path,
                            final String userName,
                            final String groupName) throws IOException {

        // The -1 defaults mean an unresolved name leaves that id as it is. With both unresolved,
        // chown(path, -1, -1) changes nothing but still checks the path.
        int uid = -1;
        int gid = -1;

        try {
            if (userName != null && ! "".equals(userName)) {
                // An unknown user comes back as null and leaves uid at -1.
                final Passwd.ByReference passwd = libc.getpwnam(userName);

                if (passwd != null) {
                    uid = passwd.pw_uid;
                }
            }

            // On iSeries the group name is ignored, so only the owner can change.
            if (groupName != null && ! "".equals(groupName)
                && ! OsUtil.isISeries()) {

                final Group.ByReference group = libc.getgrnam(groupName);

                if (group != null) {
                    gid = group.gr_gid;
                }
            }

            // This delegates to the int overload, which has its own catch for errors from chown.
            return chown(path, uid, gid);

        } catch (LastErrorException e) {
            throw new IOException(String.format("%s: chown error %d",
                path, e.getErrorCode()));
        }
    }

    /**
     * @return the effective user ID of this process
     */
    public static int geteuid() {
        return libc.geteuid();
    }

    /**
     * @return the real user ID of this process
     */
    public static int getuid() {
        return libc.getuid();
    }

    /**
     * Little command line for trying out some of the calls.
     *
     * @param args the argument vector
     * @throws Exception
     */
    public static void main(final String[] args) throws Exception {

        // args[0] selects the command, and the later branches read args[1] and args[2].
        final String command = args[0];

        if (command.equals("id")) {

            String name = "you";
            int uid = getuid();
            int euid = geteuid();

            if (args.length == 1) {
                uid = getuid();
                euid = geteuid();
                System.out.printf("%s: UID = %d, EUID = %d\n",
                    name, uid, euid);

            } else {
                name = args[1];

                Passwd.ByReference passwd = libc.getpwnam(name);
                uid = passwd.pw_uid;
                int gid = passwd.pw_gid;
                System.out.printf("%s: UID = %d, GID = %d\n",
                    name, uid, gid);
            }

        } else if (command.equals("group")) {

            String name = args[1];
            Group.ByReference group = libc.getgrnam(name);
            System.out.printf("%s: GID = %s Members =",
                name, group.gr_gid);

            // This reads member names up to the terminating NULL of gr_mem.
            String[] members =
                group.gr_mem.getStringArray(0);

            for (String u : members) {
                System.out.print(" " + u);
            }

            System.out.println();

        // "user" or "user:group" is accepted
        } else if (command.equals("chown")) {

            int uid = -1;
            int gid = -1;

            if (args[1].contains(":")) {

                // "user:group" splits into two parts, ug[0] for the user and ug[1] for the group.
                final String ug[] = args[1].split(":");
                Passwd.ByReference passwd = libc.getpwnam(ug[0]);
                uid = passwd.pw_uid;

                // May not be in /etc/group file - may only be in DC or NIS
                Group.ByReference group = libc.getgrnam(ug[1]);
                gid = group.gr_gid;

            } else {

                Passwd.ByReference passwd = libc.getpwnam(args[1]);
                uid = passwd.pw_uid;
            }

            // In the plain "user" form gid stays -1, so the group is left unchanged.
            chown(args[2], uid, gid);

        } else if (command.equals("chgrp")) {

            Group.ByReference group = libc.getgrnam(args[1]);
            int gid = group.gr_gid;
            chown(args[2], -1, gid);

        } else if (command.equals("chmod")) {

            // the mode is given in octal, as for the shell command
            int mode = Integer.parseInt(args[1], 8);
            // The mode is parsed in base 8, so "755" becomes 493.
            chmod(args[2], mode);

        } else {
            System.err.println("You are in a maze of twisty little system calls, all alike");
        }
    }

    /**
     * The C library calls used here; those declaring LastErrorException
     * throw it when errno is set.
     */
    interface CLibrary extends Library {

        /**
         * JNA raises LastErrorException when the native call sets errno on failure.
         */
        int chmod(final String path, final int mode)
            throws LastErrorException;

        int chown(final String path, final int uid, final int gid)
            throws LastErrorException;

        Passwd.ByReference getpwnam(final String userName)
            throws LastErrorException;

        Group.ByReference getgrnam(final String groupName)
            throws LastErrorException;

        int geteuid();

        int getuid();

        /**
         * Returns 0 on success, -1 on error.
         */
        int stat(final String path, final Pointer st);
    }

    /**
     * Just the permission bits of the mode of a file.
     * @param file the thing to stat
     * @return integer mode permission bits
     * @throws IOException
     */
    public int getMode(final File file) throws IOException {

        try {

            // room for the struct stat of any platform
            final Memory st = new Memory(256);

            // The 256-byte buffer gives room for the struct stat of any platform. A nonzero return
            // becomes an IOException without an errno. On success, masking st_mode with 0xFFF
            // (07777) keeps the permission, setuid, setgid and sticky bits, so a regular file with
            // mode 0100644 yields 0644 (420).
            if (libc.stat(file.getAbsolutePath(), st) != 0) {
                throw new IOException(
                    String.format("%s: stat error",
                    file.getPath()));
            }

            // st_mode follows st_dev and st_ino, and st_nlink on x86-64; keep only the permission bits
            return st.getInt(Platform.isIntel() && Platform.is64Bit() ? 24 : 16) & 0xFFF;

        } catch (LastErrorException e) {
            // This covers a LastErrorException raised from the stat call.
            throw new IOException(String.format("%s: stat error %d",
                file.getPath(), e.getErrorCode()));
        }
	}
}
