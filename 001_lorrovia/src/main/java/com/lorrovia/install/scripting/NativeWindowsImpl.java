/*
 * Applies Windows file and directory permissions for the setperms interpreter. setPerms and
 * setSecure turn permission letters into sorted sets of icacls-style "account:mask" grant strings.
 * setACL applies each set one of two ways: through Jicacl when the Java version is 1.7 or 1.8, or
 * by writing icacls commands into a long-lived cmd.exe process launched by start. Before each
 * command, send echoes a setacl marker; the CaptureWindowsOutput reader threads use it to track
 * the current path, gather its output and turn the icacls summary into a success or an error. A
 * files counter, raised by send and lowered by the reader, lets flush wait on the flushed monitor
 * until the queue drains; finish flushes, exits the shell and clears the process fields.
 */
package com.lorrovia.install.scripting;

import com.lorrovia.delivery.jna.AdminUtil;
import com.lorrovia.delivery.jna.JNAUtil;
import com.lorrovia.delivery.util.TextUtil;
import com.lorrovia.delivery.util.Util;
import com.lorrovia.install.jacl.Jicacl;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * native interpreter functionality for Windows systems
 *
 * ACLs are set either through NIO2 or by issuing <code>icacls</code>
 * commands in a command window context.
 *
 */
public class NativeWindowsImpl extends NativeImpl implements Interpreter {
    
    /**
     * Administrators group as a SID reference; the leading asterisk tells icacls that what follows
     * is a SID rather than an account name.
     */
    private static String ADMIN_SID =
            "*" + Win32SecurityID.SID_ADMINISTRATORS.getSID();
    private static String USERS_SID =
            "*" + Win32SecurityID.SID_USERS.getSID();

    /**
     * Grant suffixes that setPerm appends after "account:". Each file variant holds a single
     * entry, so a file grant adds one ACL string.
     */
    private static String[] MASK_FILE_FULL = { "("+Win32Perms.FULL_ACCESS.getMask()+")" };
    /**
     * Each directory variant holds two entries: an inherit-only, object-inherit entry for files
     * below and a container-inherit entry for the directory tree. A directory grant therefore adds
     * two ACL strings per account.
     */
    private static String[] MASK_DIR_FULL = {
        Win32Perms.INHERIT_ONLY.getMask() + Win32Perms.OBJECT_INHERIT.getMask()
            + "(" + Win32Perms.FULL_ACCESS.getMask() + ")",
        Win32Perms.CONTAINER_INHERIT.getMask()
            + "(" + Win32Perms.FULL_ACCESS.getMask()
            + "," + Win32Perms.GENERIC_ALL.getMask() + ")"
    };
    /**
     * Letter c on a file: read-and-execute plus modify in one bracketed list.
     */
    private static String[] MASK_FILE_CHANGE = {
        "(" + Win32Perms.READ_AND_EXECUTE_ACCESS.getMask()
            + "," + Win32Perms.MODIFY_ACCESS.getMask() + ")"
    };
    private static String[] MASK_DIR_CHANGE = {
        Win32Perms.INHERIT_ONLY.getMask() + Win32Perms.OBJECT_INHERIT.getMask()
            + "(" + Win32Perms.MODIFY_ACCESS.getMask()
            + "," + Win32Perms.GENERIC_WRITE.getMask()
            + "," + Win32Perms.GENERIC_READ.getMask()
            + "," + Win32Perms.GENERIC_EXECUTE.getMask() + ")",
        Win32Perms.CONTAINER_INHERIT.getMask()
            + "(" + Win32Perms.READ_AND_EXECUTE_ACCESS.getMask()
            + "," + Win32Perms.MODIFY_ACCESS.getMask()
            + "," + Win32Perms.GENERIC_WRITE.getMask()
            + "," + Win32Perms.GENERIC_READ.getMask()
            + "," + Win32Perms.GENERIC_EXECUTE.getMask() + ")",
    };
    /**
     * Letter r on a file: read-and-execute only; the directory form below splits into the same two
     * inheritance entries as the other directory masks.
     */
    private static String[] MASK_FILE_READ = {
        "(" + Win32Perms.READ_AND_EXECUTE_ACCESS.getMask() + ")"
    };
    private static String[] MASK_DIR_READ = {
        Win32Perms.INHERIT_ONLY.getMask() + Win32Perms.OBJECT_INHERIT.getMask()
            + "(" + Win32Perms.GENERIC_READ.getMask()
            + "," + Win32Perms.GENERIC_EXECUTE.getMask() + ")",
        Win32Perms.CONTAINER_INHERIT.getMask()
            + "(" + Win32Perms.READ_AND_EXECUTE_ACCESS.getMask()
            + "," + Win32Perms.GENERIC_READ.getMask()
            + "," + Win32Perms.GENERIC_EXECUTE.getMask() + ")",
    };

    /**
     * True only when java.specification.version starts with "1.7" or "1.8". Versions such as "11"
     * or "17" do not match, so they take the cmd.exe and icacls path.
     */
    private static boolean USE_NIO2 =
            System.getProperty("java.specification.version").matches("^1\\.[78]");

    private static String login = System.getProperty("user.name");

    /**
     * Computer name, used to qualify owner and dev account names as local accounts.
     */
    private static String localDomain = Util.getEnv("COMPUTERNAME");

    /**
     * Falls back to the computer name when USERDOMAIN is unset. For a local login both domains are
     * then equal, and setPerms adds no second owner grant.
     */
    private static String currentDomain = (Util.getEnv("USERDOMAIN") != null)
            ? Util.getEnv("USERDOMAIN") : localDomain;

    /**
     * Set as the cmd.exe prompt in start; the reader treats a line starting with it, or ending
     * with the echoed PROMPT command, as the shell being ready.
     */
    private static String prompt = "]";
    
    /**
     * Path whose icacls output is being read. It is set from an echoed marker and cleared once a
     * summary or failure is recorded. Like collecting and message, it belongs to the outer
     * instance, so the stdout and stderr readers share it, while ignoreErrors is kept per reader.
     */
    private String subject = null;

    /**
     * monitor status
     */
    private boolean collecting = false;

    /**
     * command summary text
     */
    private String message = "";

    /**
     * capture process standard output for reporting
     */
    protected class CaptureWindowsOutput extends CaptureOutput {
        
        /**
         * whether command errors of the current subject are ignored
         */
        private boolean ignoreErrors = false;
        
        /**
         * capture construction
         *
         * @param stream stream to capture
         */
        public CaptureWindowsOutput(InputStream stream) {
            super(stream);
        }

        /**
         * local output capture construction
         *
         * @param locallog local log to store output
         * @param stream stream to capture
         * @param pathfix whether to convert path separators
         */
        public CaptureWindowsOutput(List<String> locallog, InputStream stream, boolean pathfix) {
            super(locallog, stream, pathfix);
        }

        /**
         * read output from the captured stream and store in log array or to
         * process manager log
         *
         * process prompt to know when script is ready for commands
         * process logging commands to report failed subjects
         */
        @Override
        public void run() {
            String line = null;
            // With a local log, each raw line is appended under the log's lock and nothing is
            // parsed. Otherwise lines are trimmed, blanks dropped, and the rest read as a small
            // protocol of prompt, marker and icacls summary lines.
            if (locallog != null) {
                // use the local capture log, not core log
                try {
                    while ((line = reader.readLine()) != null) {
                        synchronized (locallog) {
                            locallog.add(line);
                            syslog.log(Level.FINEST, "LOCAL CAPTURE: {0}", line);
                        }
                    }
                }
                catch (IOException ignore) {
                }
                try {
                    reader.close();
                }
                catch (IOException ignore) {
                }
            }
            else {
                try {
                    // Matches the icacls summary. For example, "Successfully processed 1 files;
                    // Failed processing 0 files" gives group 1 = 1 and group 2 = 0.
                    String summaryString = "Successfully processed ([0-9]+) files;"
                            + " Failed processing ([0-9]+) files";
                    Pattern summaryPattern = Pattern.compile(summaryString);
                    // The matcher is created once on empty input and reset for each line, so the
                    // pattern is compiled only once per reader.
                    Matcher summaryMatcher = summaryPattern.matcher("");
                    // Becomes true after a prompt or marker line. Failures are only reported once
                    // it is set, so shell start-up output cannot produce a failure.
                    boolean ready = false;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.length() > 0) {
                            syslog.log(Level.FINEST, "LOCAL CAPTURE: {0}", line);
                            if (line.startsWith(prompt) ||
                                    line.endsWith("PROMPT "+prompt)) {
                                // command processor is ready
                                ready = true;
                            }
                            else {
                                // Appended before the marker checks below, so a marker line that
                                // then resets message is dropped. Error text printed by icacls for
                                // the current path is kept as the failure text.
                                if (collecting) {
                                    message += line + " ";
                                }
                                // Per-file icacls progress lines count as neither success nor
                                // failure.
                                if (line.startsWith("processed file: ")) {
                                    // ignore
                                }
                                else if (line.startsWith("setacl ")) {
                                    // issuing an ACL setting command against a file/dir
                                    setIgnoreErrors(false);
                                    // send echoes each marker to both stdout and stderr, so both
                                    // readers set the subject and start collecting before any
                                    // icacls output for that path.
                                    subject = line.substring("setacl ".length()).trim();
                                    syslog.log(Level.FINEST, "    Subject: {0}", subject);
                                    collecting = true;
                                    message = "";
                                    ready = true;
                                }
                                else if (line.startsWith("setacl-noerr ")) {
                                    // issuing an ACL setting command against a file/dir
                                    setIgnoreErrors(true);
                                    subject = line.substring("setacl-noerr ".length()).trim();
                                    syslog.log(Level.FINEST, "    Subject: {0}", subject);
                                    collecting = true;
                                    message = "";
                                    ready = true;
                                }
                                else if (line.startsWith("flushed")) {
                                    // flush waits on this monitor, and the notify makes it
                                    // re-check the files count. flush echoes this marker only to
                                    // stderr, so only the stderr reader reaches here.
                                    synchronized (flushed) {
                                        flushed.notify();
                                    }
                                    collecting = false;
                                    message = "";
                                }
                                else if (line.startsWith("done")) {
                                    // Ends collection without recording a result or touching the
                                    // subject.
                                    collecting = false;
                                    message = "";
                                }
                                else {
                                    // icacls summary line
                                    summaryMatcher.reset(line);
                                    // For "Successfully processed 1 files; Failed processing 0
                                    // files" under a reported subject, the path is counted as done
                                    // through changeFiles(-1). For "... 0 files; Failed processing
                                    // 1 files" with ready set, "failed: path: message" is recorded
                                    // instead.
                                    if (summaryMatcher.find()) {
                                        int successCount = Integer.parseInt(
                                                summaryMatcher.group(1));
                                        int failCount = Integer.parseInt(
                                                summaryMatcher.group(2));
                                        syslog.log(Level.FINE,
                                                "{0}: Success {1,number,integer},"
                                                        + " Fail {2,number,integer}"
                                                        + " ({3})",
                                                new Object[] {
                                                    subject,
                                                    successCount,
                                                    failCount,
                                                    (isIgnoreErrors())
                                                        ? "ignore errors"
                                                        : "logged"
                                                });
                                        // Ignored paths were never counted up in send, so they are
                                        // not counted down here or reported either.
                                        if (!isIgnoreErrors()) {
                                            if (failCount == 0 && successCount > 0) {
                                                // count the subject as processed
                                                changeFiles(-1, subject + " <" +
                                                        line + " (Ignore Error)>");
                                            }
                                            else if (ready && subject != null) {
                                                NativeWindowsImpl.this.addError("failed: "
                                                        + subject
                                                        + ": "
                                                        + message);
                                            }
                                        }
                                        subject = null;
                                        collecting = false;
                                        message = "";
                                    }
                                    else if (ready && subject != null) {
                                        if (!isIgnoreErrors()) {
                                            NativeWindowsImpl.this.addError("failed: "
                                                    + subject
                                                    + ": "
                                                    + message);
                                        }
                                        subject = null;
                                        collecting = false;
                                        message = "";
                                    }
                                }
                            }
                        }
                    }
                }
                catch (IOException e) {
                    // A failed read is recorded as an error, and the reader then falls through to
                    // close the stream and notify.
                    NativeWindowsImpl.this.addError(e.getMessage());
                }
                try {
                    reader.close();
                }
                catch (IOException ignore) {
                }
                // This last notify wakes a waiting flush when the stream ends, for example after
                // EXIT, so flush need not wait out its timeout.
                synchronized (flushed) {
                    flushed.notify();
                }
            }
        }

        private boolean isIgnoreErrors() {
            return ignoreErrors;
        }

        private void setIgnoreErrors(boolean ignoreErrors) {
            this.ignoreErrors = ignoreErrors;
        }
    }
    
    /*
     * non-public calls
     *
     */

    /**
     * construct and initialize settings
     */
    protected NativeWindowsImpl() {
        super();
        // Set to an empty list; this class builds its own command lines in start, setACL, send and
        // logAcl.
        baseCommand = new ArrayList<String>();
        syslog.log(Level.FINEST, "Base command {0}",
                TextUtil.join(" ", baseCommand));
    }

    /**
     * construct from supplied command and initialize settings
     *
     * @param cmd the setperms script command with context
     */
    protected NativeWindowsImpl(String cmd) {
        super(cmd);
        // Same empty base command as the no-argument constructor; only the superclass gets cmd.
        baseCommand = new ArrayList<String>();
        syslog.log(Level.FINEST, "Base command {0}",
                TextUtil.join(" ", baseCommand));
    }
    
    /*
     * public calls
     *
     */


    /**
     * determine if process is privileged
     *
     * @param level privilege required
     * @return privilege status
     */
    @Override
    public boolean isPrivileged(final String level) {
        // level must be non-null. "low" always passes. With JNA, "medium" needs Administrators
        // membership, "high" also needs an elevated process, and any other level fails. Without
        // JNA, the check cannot be made and every level passes.
        if (level.equalsIgnoreCase("low")) {
            return true;
        }
        if (JNAUtil.haveJNA()) {
            if (level.equalsIgnoreCase("medium")) {
                return AdminUtil.isWindowsAdministrator();
            }
            else if (level.equalsIgnoreCase("high")) {
                return AdminUtil.isWindowsAdministrator()
                        && AdminUtil.isElevated();
            }
            else {
                return false;
            }
        }
        else {
            // JNA not found; assume required privilege
            return true;
        }
    }

    /**
     * describe required privilege
     *
     * @param level required level
     * @return privilege description
     */
    @Override
    public String privilegeDescription(final String level) {
        // Matches case-insensitively, as isPrivileged does; "low" and unknown levels both give
        // "none".
        if (level.equalsIgnoreCase("medium")) {
            return "Administrator group";
        }
        else if (level.equalsIgnoreCase("high")) {
            return "Administrator group and elevated";
        }
        return "none";
    }
    
    /**
     * start the setperms process
     *
     * @throws IOException process startup failed
     */
    @Override
    public void start() throws IOException {
        // Returns at once while a shell is running, so setACL and setSecure can call start before
        // every command. Under NIO2 no process is started, so each call re-creates log and resets
        // files to zero.
        if (scriptEngine != null) {
            return;
        }
        final String me = NativeWindowsImpl.class.getName();
        syslog.entering(me, "start");
        log = new ArrayList<String>();
        if (!USE_NIO2) {
            // issue any setperms setup steps that will carry through to commands
            scriptCommand = new ProcessBuilder("cmd.exe");
            logCommand(scriptCommand);
            scriptEngine = scriptCommand.start();
            out = new OutputStreamWriter(scriptEngine.getOutputStream());
            captureStdOut = new CaptureWindowsOutput(scriptEngine.getInputStream());
            captureStdOut.start();
            captureStdErr = new CaptureWindowsOutput(scriptEngine.getErrorStream());
            captureStdErr.start();
            // Only buffered here; it reaches the shell with the next out.flush in send or flush.
            out.write("PROMPT "+prompt+"\n");
        }
        // Pending-file count starts at zero for the new process.
        files = 0;
    }

    /**
     * finish setperms batch processing and close process
     */
    @Override
    public void finish() {
        if (scriptEngine == null) {
            return;
        }
        final String me = NativeWindowsImpl.class.getName();
        syslog.entering(me, "finish");
        // Flushing first lets queued icacls commands be answered before EXIT closes the shell.
        flush();
        try {
            try {
                out.write("EXIT\n");
                out.flush();
                out.close();
            }
            catch (IOException ignore) {
            }
            // Waits for the shell to exit, then gives each reader up to one second to finish. A
            // non-zero status is reported only if the stdout reader's last marker was not an
            // ignore-errors one.
            int r = logProcessWait(scriptEngine, scriptCommand);
            captureStdErr.join(1000);
            captureStdOut.join(1000);
            if (r != 0 && !((CaptureWindowsOutput) captureStdOut).isIgnoreErrors()) {
                addError("Error: setperms process failed with status " + r);
            }
        }
        catch (InterruptedException e) {
            addError("Error in setperms process: " + e.getMessage());
        }
        // Clearing these lets a later start launch a fresh shell instead of returning early.
        out = null;
        captureStdErr = null;
        captureStdOut = null;
        scriptEngine = null;
    }

    /**
     * Names that already contain a backslash are kept as given; for example ("svc", "HOST") gives
     * "HOST\svc", while "DOM\svc" is returned unchanged.
     */
    private String domainize(String user, String domain) {
        if (user.contains("\\")) {
            return user;
        }
        else {
            return domain + "\\" + user;
        }
    }

    /**
     * request a file/directory receive permissions
     * <p>
     * administrators and the current login always get full access
     *
     * @param filePath file name or relative path
     * @param mode comma-separated admin, dev and user permission letters
     * @param owner username
     * @param group group granted the admin permission
     * @throws IOException file could not be accessed
     */
    @Override
    public void setPerms(String filePath, String mode,
            String owner, String group)
                    throws IOException {
        syslog.entering(NativeWindowsImpl.class.getName(), "setPerms",
                new Object[] { filePath, mode,
                    owner == null? "default owner" : owner,
                    group == null? "default group" : group });
        // Paths that are neither a directory nor a regular file, including missing ones, are
        // skipped without any error.
        File f = new File(filePath);
        boolean isDir = f.isDirectory();
        if (!isDir && !f.isFile()) {
            return;
        }
        // mode needs at least three comma-separated parts, in admin, dev, user order, or the
        // indexing throws ArrayIndexOutOfBoundsException. For example, "f,c,r" gives admin f, dev
        // c and user r.
        String[] modeParts = mode.split(",");
        String adminMode = modeParts[0].trim();
        String devMode = modeParts[1].trim();
        String userMode = modeParts[2].trim();

        // TreeSets keep grants sorted and drop duplicates, so a grant repeated for the same
        // account and mask is sent once.
        Set<String> aclRequired = new TreeSet<String>();
        Set<String> aclOptional = new TreeSet<String>();

        // Administrators and the running login always get full access in the required set,
        // whatever mode says.
        setPerm(aclRequired, ADMIN_SID, "f", isDir);
        setPerm(aclRequired, domainize(login, currentDomain), "f", isDir);
        // The owner grant is skipped when owner is empty or already covered above by
        // Administrators or the login; both comparisons ignore case.
        if (owner != null
                && !"".equals(owner)
                && !owner.equalsIgnoreCase("Administrators")
                && !owner.equalsIgnoreCase(login)) {
            setPerm(aclRequired, domainize(owner, localDomain), adminMode, isDir);
            // In a domain login, the same owner name qualified with that domain is added only as
            // an optional grant, whose failure is ignored.
            if (!currentDomain.equals(localDomain)) {
                setPerm(aclOptional, domainize(owner, currentDomain), adminMode, isDir);
            }
        }
        // The Users group always gets the third mode letter as a required grant.
        setPerm(aclRequired, USERS_SID, userMode, isDir);
        String lawdev = domainize("lawdev", localDomain);
        // The dev grant is added only when the account resolves; without JNA, userExists returns
        // true, so the grant is always added.
        if (userExists(lawdev)) {
            setPerm(aclOptional, lawdev, devMode, isDir);
        }
        else {
            syslog.log(Level.FINE, "User {0} not found; no permissions set", lawdev);
        }
        // group names a built-in group and gets the admin letter as an optional grant.
        if (group != null && !"".equals(group)) {
            setPerm(aclOptional, "BUILTIN\\" + group, adminMode, isDir);
        }
        if (syslog.isLoggable(Level.FINE)) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n").append((isDir) ? "d " : "f ").append(filePath).append(" (")
                    .append(mode).append(", ").append(owner).append("(").append(login).append(")").append(", ")
                    .append(group).append(")\n");
            for (String e : aclRequired) {
                sb.append("  ").append(e).append("\n");
            }
            for (String e : aclOptional) {
                sb.append("  ").append(e).append("\n");
            }
            syslog.fine(sb.toString());
        }
        // Optional grants are applied first with errors ignored, then required grants with errors
        // reported. A mode letter outside f, r and c adds nothing, so either set can be empty.
        setACL(f, aclOptional, true);
        setACL(f, aclRequired, false);
    }

    /**
     * translate letter mode to list of file permissions
     * <p>
     * <code>isDir</code> modifies the permissions to use directory permissions
     * rather than file permissions
     *
     * @param acls set of accumulated permissions
     * @param sid SID string
     * @param permchar permission character
     * @param isDir translate as directory permissions
     */
    private void setPerm(Set<String> acls, String sid, String permchar, boolean isDir) {
        // Letters f, r and c match case-insensitively; any other letter leaves perm null and adds
        // no entry. Each mask string yields one "account:mask" entry, so full access on a
        // directory adds two.
        String[] perm = null;
        if (permchar.equalsIgnoreCase("f")) {
            perm = (isDir)
                ? MASK_DIR_FULL
                : MASK_FILE_FULL;
        }
        else if (permchar.equalsIgnoreCase("r")) {
            perm = (isDir)
                ? MASK_DIR_READ
                : MASK_FILE_READ;
        }
        else if (permchar.equalsIgnoreCase("c")) {
            perm = (isDir)
                ? MASK_DIR_CHANGE
                : MASK_FILE_CHANGE;
        }
        if (perm != null) {
            for (String p : perm) {
                acls.add(sid + ":" + p);
            }
        }
    }

    /**
     * set ACL on target file
     *
     * @param f target file
     * @param acl ACL store
     * @param ignoreError ignore errors
     * @throws IOException file or command failed
     */
    private void setACL(File f, Set<String> acl, boolean ignoreError) throws IOException {
        syslog.entering(NativeWindowsImpl.class.getName(), "setACL",
                f.getAbsolutePath());
        // Before and after ACL dumps only run when FINEST is enabled.
        logAcl(f, "Before");
        if (USE_NIO2) {
            if (!acl.isEmpty()) {
                syslog.log(Level.FINE, "Using NIO2 for ACL setting on {0}", f.toString());
                try {
                    // The whole set is passed as one array. On failure, only a required set
                    // records an error and a FAIL line.
                    Jicacl.grantAcl(acl.toArray(new String[] {}), f, true, true);
                    logAclSet("OK  ", f, acl);
                }
                catch (IOException e) {
                    if (!ignoreError) {
                        String msg = "Setperms ACL setting failure: "
                                + f.getAbsolutePath()
                                + " : "
                                + e.getMessage();
                        addError(msg);
                        syslog.log(Level.SEVERE, msg, e);
                        logAclSet("FAIL", f, acl);
                    }
                    else {
                        syslog.log(Level.FINE, "Ignoring ACL setting error {0}", e.getMessage());
                    }
                }
            }
        }
        else {
            syslog.log(Level.FINE, "Using icacls for ACL setting on {0}", f.toString());
            StringBuilder command = new StringBuilder();
            // make sure we are ready to accept commands
            start();
            try {
                // %s is the String.format slot that send fills with the quoted path. Literal
                // percent signs in grants are doubled so that format turns "%%" back into a single
                // "%".
                command.append("icacls ").append("%s").append(" /grant:r ");
                for (String e : acl) {
                    command.append(quoteArg(e).replace("%", "%%")).append(" ");
                }
                // Only write failures surface here. icacls results are checked later by the reader
                // thread, so OK is logged as soon as the command is sent.
                send(command.toString(), f.getAbsolutePath(), ignoreError);
                logAclSet("OK  ", f, acl);
            }
            catch (IOException e) {
                String msg = "Setperms communications failure: " + f.getAbsolutePath() + " : " + e.getMessage();
                addError(msg);
                syslog.log(Level.SEVERE, msg, e);
                logAclSet("FAIL", f, acl);
            }
        }
        logAcl(f, "After ");
    }

    /**
     * provide ACL setting log message
     *
     * @param message message to display
     * @param f file destination
     * @param acl permissions granted
     */
    private void logAclSet(final String message, final File f, final Set<String> acl) {
        if (syslog.isLoggable(Level.FINE)) {
            String disposition = "Does not exist";
            // Dispositions are padded to the same width so the logged columns line up.
            if (f.isDirectory()) {
                disposition = "Directory     ";
            }
            else if (f.isFile()) {
                disposition = "File          ";
            }
            else if (f.exists()) {
                disposition = "Unknown       ";
            }
            syslog.log(Level.FINE, "SETACL: {0}: {1} {2} [{3}]",
                    new Object[] {
                        message, disposition, f.toString(),
                        TextUtil.join(" ", acl.toArray(new String[acl.size()])) });
        }
    }

    /**
     * send command to background script
     *
     * @param cmd command to send
     * @param subject conjunction string for logging the issue of the command
     * and for setting permissions
     * @param ignoreError whether command errors are ignored
     * @throws IOException communications with the command window failed
     */
    protected void send(String cmd, String subject, boolean ignoreError) throws IOException {
        // cmd must contain exactly one %s, for the path, and any other % must already be doubled.
        String c = String.format(cmd, quoteArg(subject));
        String echoed = escapeCmd(subject);
        syslog.log(Level.FINE, "SEND {0} {1}", new Object[] { c, (ignoreError)? " (Ignore error)" : "" });
        // The marker goes to both streams so that each reader learns the path before any icacls
        // output. Only reported commands raise files, matching the reader, which lowers it only
        // for those.
        if (ignoreError) {
            out.write("echo setacl-noerr " + echoed + "\n");
            out.write("echo setacl-noerr " + echoed + " 1>&2\n");
            out.write(c + "\n");
        }
        else {
            out.write("echo setacl " + echoed + "\n");
            out.write("echo setacl " + echoed + " 1>&2\n");
            out.write(c + "\n");
            changeFiles(1, subject);
        }
        out.flush();
    }

    /**
     * quote a value as a single command window argument
     *
     * @param arg argument value
     * @return quoted argument
     */
    private static String quoteArg(String arg) {
        // Double quotes and line breaks are removed so the value stays one quoted argument on one
        // command line. Each % is wrapped as "^%" outside the quotes so that cmd does not expand
        // it as a variable; for example a%b gives "a"^%"b".
        String s = arg.replace("\"", "").replace("\r", "").replace("\n", "");
        return "\"" + s.replace("%", "\"^%\"") + "\"";
    }

    /**
     * escape command window special characters for literal echo output
     *
     * @param text text to echo
     * @return escaped text
     */
    private static String escapeCmd(String text) {
        StringBuilder sb = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (ch == '\r' || ch == '\n') {
                continue;
            }
            // Each cmd metacharacter gets a leading caret so that echo prints it literally; for
            // example a&b(1) gives a^&b^(1^). Line breaks were already skipped, so the echo stays
            // on one line.
            if ("^&|<>()%\"".indexOf(ch) >= 0) {
                sb.append('^');
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * set file up as secure for administrators and the current login
     *
     * @param filePath file name or relative path
     * @throws IOException script failed to accept commands
     */
    @Override
    public void setSecure(String filePath)
                    throws IOException {
        final String me = NativeWindowsImpl.class.getName();
        syslog.entering(me, "setSecure", filePath);
        // make sure we are ready to accept commands
        start();
        File f = new File(filePath);
        boolean isDir = f.isDirectory();
        // A missing path is created as an empty file, and nothing is set if creation fails. isDir
        // was read before creation, so a newly created path gets file masks.
        if (!f.exists() && !f.createNewFile()) {
            return;
        }
        Set<String> acl = new TreeSet<String>();
        // Only Administrators and the running login get full access; no mode letters are involved.
        setPerm(acl, ADMIN_SID, "f", isDir);
        setPerm(acl, domainize(login, currentDomain), "f", isDir);
        setACL(f, acl, false);
    }

    /**
     * flush permissions queue (wait for changes)
     */
    @Override
    protected void flush() {
        final String me = NativeWindowsImpl.class.getName();
        syslog.entering(me, "flush");
        // Under NIO2, or after finish, there is no shell and nothing is queued.
        if (scriptEngine == null) {
            // no setperms process running
            return;
        }
        // The flushed monitor is held from before the marker is written until wait releases it, so
        // the reader's notify cannot arrive before flush starts waiting.
        synchronized(flushed) {
            try {
                out.write("echo flushed 1>&2\n");
                out.flush();
                int lastFiles = 0;
                int delta = 0;
                synchronized(this) {
                    lastFiles = files;
                    // delta starts at 1 only so that the loop runs at least once when files are
                    // pending.
                    delta = 1; // kick off wait()
                }
                // Waits up to 15 s per round and keeps going only while the count drops. For
                // example, with 5 pending, then 3 after one wait and still 3 after the next, the
                // loop ends after two waits.
                while (lastFiles > 0 && delta > 0) {
                    try {
                        flushed.wait(15000);
                        synchronized(this) {
                            delta = lastFiles - files;
                            lastFiles = files;
                        }
                    }
                    catch (InterruptedException e) {
                        // carry on
                    }
                }
            }
            catch (IOException e) {
                addError("Error in setperms process: " + e.getMessage());
            }
        }
        // Any count left over is reported; for example, 1 gives "Error: 1 file was not processed
        // by setperms".
        if (files != 0) {
            addError("Error: "
                    + files
                    + ((files == 1) ? " file was" : " files were")
                    + " not processed by setperms");
        }
    }

    private static boolean userExists(String user) {
        // A lookup that throws Win32Exception means no such account; without JNA the account is
        // assumed to exist.
        if (JNAUtil.haveJNA()) {
            try {
                Advapi32Util.getAccountByName(user);
                return true;
            }
            catch (Win32Exception ignore) {
                return false;
            }
        }
        else {
            return true;
        }
    }

    /**
     * run <code>icacls {file}</code> for diagnostics
     *
     * @param file target file of inquiry
     * @param message prefix for each logged line
     */
    private void logAcl(File file, String message) {
        // log existing state of the target
        if (syslog.isLoggable(Level.FINEST)) {
            // Runs a separate icacls process, independent of the cmd.exe shell, and logs each
            // output line with the given prefix. An IOException only produces a FINEST note.
            try {
                ProcessBuilder pb = new ProcessBuilder();
                List<String> command = new ArrayList<String>();
                command.add("icacls");
                command.add(file.getAbsolutePath());
                pb.command(command);
                Process p = pb.start();
                BufferedReader in =
                        new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    syslog.log(Level.FINEST, "{0}: {1}", new Object[] { message, line });
                }
                // Waits for exit only after stdout has been read to the end, so the process cannot
                // block on a full pipe.
                p.waitFor();
            }
            catch (IOException e) {
                syslog.log(Level.FINEST, "Could not log ACL for {0}", file.getAbsolutePath());
            }
            catch (InterruptedException ignore) {
            }
        }
    }
}
