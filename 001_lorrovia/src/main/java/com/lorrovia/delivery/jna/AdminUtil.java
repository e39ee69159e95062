package com.lorrovia.delivery.jna;

import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;

/**
 * Utility functions for working in an Adminstrator context under Windows.
 * Note these functions are really about the privileges and group memberships
 * that the account running this JVM instance has, as seen through the token
 * of the current process.  So this class has several ways of determining
 * Administrators group membership and whether an elevated token is in effect.
 */
public class AdminUtil {

    /**
     * check the membership of the token of the current process against the
     * built-in "Adminstrators" group, by comparing the account name of the
     * built-in group with the names of the groups held in the token.
     * @return <em>true</em> if one of the token's groups resolves to the
     * same account name as the built-in Administrators group.
     * @throws RuntimeException if we couldn't get an expected response from a
     * system call (some unspecified error)
     * @throws Win32Exception (runtime) if we got an error
     */
    public static boolean isWindowsAdministrator() {

        // Only a name match in the group loop below sets this to true, so any failed step leaves
        // the result false.
        boolean result = false;

        // This gets the "pseudo-handle" to the current process
        final WinNT.HANDLE hProcessID = Kernel32.INSTANCE.GetCurrentProcess();

        // Apart from the two checks around the sizing call, which throw, every failure in this
        // method falls through and returns false.
        if (hProcessID != null) {

            // Get the access token for the process
            final WinNT.HANDLEByReference hToken = new WinNT.HANDLEByReference();
            // TOKEN_READ includes TOKEN_QUERY, which is the access GetTokenInformation needs on
            // this handle.
            if (Advapi32.INSTANCE.OpenProcessToken(hProcessID,
                                                   WinNT.TOKEN_READ,
                                                   hToken)) {

                // We have to make the call twice anyway to allocate a buffer,
                // so the first call's error tells us the size needed...
                final IntByReference cbBuff = new IntByReference();
                // A zero length with a null buffer makes the first call a pure size query.
                int tiLen = 0; // GetTokenInformation expects an int, not SizeT

                // This should fail with ERROR_INSUFFICIENT_BUFFER, but tell us
                // how much (cbBuff) to allocate for the second call (the one
                // that actually returns the data)...
                if (Advapi32.INSTANCE.GetTokenInformation(hToken.getValue(),
                                             WinNT.TOKEN_INFORMATION_CLASS.TokenGroups,
                                             null, tiLen, cbBuff)) {

                    // A success here means no size was reported, so there is no length to allocate
                    // from.
                    throw new RuntimeException("Expected GetTokenInformation " +
                        "to fail with ERROR_INSUFFICIENT_BUFFER");
                }

                // Let's see that error code...
                final int rc = Kernel32.INSTANCE.GetLastError();

                // Any other error means the token could not be queried at all.
                if (rc != WinError.ERROR_INSUFFICIENT_BUFFER) {
                    throw new Win32Exception(rc);
                }

                // Make the space...
                tiLen = cbBuff.getValue();
                // The TOKEN_GROUPS structure is sized from the reported byte count, so the
                // variable-length group array fits.
                final WinNT.TOKEN_GROUPS tg = new WinNT.TOKEN_GROUPS(tiLen);

                // and call again...
                if (Advapi32.INSTANCE.GetTokenInformation(hToken.getValue(),
                             WinNT.TOKEN_INFORMATION_CLASS.TokenGroups,
                             tg, tiLen, cbBuff)) {

                    // Check that something was actually returned
                    tiLen = cbBuff.getValue();

                    // The second call rewrites cbBuff with the bytes actually written, and zero
                    // leaves no groups to scan.
                    if (tiLen > 0) {
                        // Build the SID of the built-in Administrators group,
                        // starting from the NT authority...
                        Advapi32Types.SID_IDENTIFIER_AUTHORITY sia =
                            new Advapi32Types.SID_IDENTIFIER_AUTHORITY();
                        // The array must be exactly six bytes, the fixed length of Value in
                        // SID_IDENTIFIER_AUTHORITY.
                        byte SECURITY_NT_AUTHORITY[] =
                            {0, 0, 0, 0, 0, 5};    // ntifs
                        sia.Value = SECURITY_NT_AUTHORITY;
                        final int SECURITY_BUILTIN_DOMAIN_RID = 0x20;
                        final int DOMAIN_ALIAS_RID_ADMINS = 0x220;

                        WinNT.PSIDByReference lSid = new WinNT.PSIDByReference();

                        // Two sub-authorities, the built-in domain and then the Administrators
                        // alias, form the SID. The other six are unused and passed as 0. The SID
                        // returned must be released with FreeSid.
                        if (MyAdvapi32.INSTANCE.AllocateAndInitializeSid(
                            sia,
                            (byte)2,
                            SECURITY_BUILTIN_DOMAIN_RID,
                            DOMAIN_ALIAS_RID_ADMINS,
                                                       0, 0, 0, 0, 0, 0,
                                                       lSid)) {

                            // Need the account name of the built-in
                            // Administrators group...
                            final char[] sAcctName = new char[255];
                            // These lengths are in/out: on input they give the buffer capacity in
                            // characters, and on output the length written.
                            final IntByReference cbAcctName =
                                new IntByReference();
                            final char[] sDomainName = new char[255];
                            final IntByReference cbDomainName =
                                new IntByReference();
                            final PointerByReference peUse =
                                new PointerByReference();

                            // Both lengths are set before the call, because LookupAccountSid reads
                            // them as capacities.
                            cbAcctName.setValue(255);
                            cbDomainName.setValue(255);

                            if (Advapi32.INSTANCE.LookupAccountSid(
                                                    null,
                                                    lSid.getValue(),
                                                    sAcctName,    // IN/OUT
                                                    cbAcctName,
                                                    sDomainName,
                                                    cbDomainName,
                                                    peUse)) {

                                // Iterate, looking for that account, in the
                                // returned groups...
                                for (int cnt = 0; cnt < tg.GroupCount; cnt++) {

                                    // Fresh buffers for each lookup
                                    final char[] sAcctName2 = new char[255];
                                    final char[] sDomainName2 =
                                        new char[255];
                                    // The previous lookup overwrote both lengths with the returned
                                    // name lengths, so they are reset each time. Without the
                                    // reset, a short earlier name would cap the capacity for the
                                    // next lookup.
                                    cbAcctName.setValue(255);
                                    cbDomainName.setValue(255);

                                    if (Advapi32.INSTANCE.LookupAccountSid(
                                        null,  //lpsystemname,
                                        tg.getGroups()[cnt].Sid,
                                        sAcctName2,
                                        cbAcctName,
                                        sDomainName2,
                                        cbDomainName,
                                        peUse)) {

                                        // The whole 255-char arrays are compared. The unused tail
                                        // of each fresh buffer stays zero, so equal names give
                                        // equal arrays. Only the account name is compared, not the
                                        // domain.
                                        if (Arrays.equals(sAcctName, sAcctName2)) {
                                            result = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            // This releases the SID from AllocateAndInitializeSid, after the loop
                            // has finished with it.
                            MyAdvapi32.INSTANCE.FreeSid(lSid.getValue());

                        }
                    }
                }
            }

            Kernel32.INSTANCE.CloseHandle(hToken.getValue());
            Kernel32.INSTANCE.CloseHandle(hProcessID);
        }

        // False also covers every failed system call above.
        return result;
    }

    /**
     * Alternate method that does not require a TOKEN_GROUPS structure,
     * or worry about special user names and rights - simply calls
     * a Win32 API function to do the work
     * @return true if the current token is a member of the built-in
     * Administrators group.
     */
    public static boolean isAdmin() {
        // This builds the same built-in Administrators SID as isWindowsAdministrator does.
        Advapi32Types.SID_IDENTIFIER_AUTHORITY ntAuthority =
            new Advapi32Types.SID_IDENTIFIER_AUTHORITY();

        byte SECURITY_NT_AUTHORITY[] =
            {0, 0, 0, 0, 0, 5};    // ntifs
        ntAuthority.Value = SECURITY_NT_AUTHORITY;

        final int SECURITY_BUILTIN_DOMAIN_RID = 0x20;
        final int DOMAIN_ALIAS_RID_ADMINS = 0x220;

        WinNT.PSIDByReference administratorsGroup = new WinNT.PSIDByReference();

        if (!MyAdvapi32.INSTANCE.AllocateAndInitializeSid(
                                ntAuthority,
                                (byte)2,    // number of sub-authorities
                                SECURITY_BUILTIN_DOMAIN_RID,
                                DOMAIN_ALIAS_RID_ADMINS,
                                0, 0, 0, 0, 0, 0,
                                administratorsGroup)) {
            // A failed allocation is reported as "not a member" rather than thrown.
            return false;
        }

        IntByReference inGroup = new IntByReference(0);

        try {
            // This counts only enabled group SIDs, so it can disagree with the name match in
            // isWindowsAdministrator, which looks at every group in the token.
            if (!MyAdvapi32.INSTANCE.CheckTokenMembership(null,
                                             administratorsGroup.getValue(),
                                             inGroup)) {
                int err = Kernel32.INSTANCE.GetLastError();
                System.err.printf("Error: 0x%x\n", err);
                // Forcing 0 on failure means the return never reports a value the call did not
                // set.
                inGroup.setValue(0);
            }
        } finally {
            // The finally block frees the SID even if the membership check throws.
            MyAdvapi32.INSTANCE.FreeSid(administratorsGroup.getValue());
        }

        return inGroup.getValue() != 0;
    }

    /**
     * Return the "elevation type" of the token of this process.  The returned
     * value will be 1, 2, or 3 which map as follows:
     * <ul>
     * <li>1 default token (UAC off, or not a split token)</li>
     * <li>2 full (elevated) token</li>
     * <li>3 limited token</li>
     * </ul>
     * @return 1 - 3
     */
    public static int getElevationType() {

        // This gets the "pseudo-handle" to the current process
        final WinNT.HANDLE hProcessID = Kernel32.INSTANCE.GetCurrentProcess();

        if (hProcessID != null) {

            // Get the access token for the process
            final WinNT.HANDLEByReference hToken = new WinNT.HANDLEByReference();

            try {

                // Advapi32Types.INSTANCE is the INSTANCE inherited from Advapi32. TOKEN_QUERY is
                // enough for GetTokenInformation.
                if (Advapi32Types.INSTANCE.OpenProcessToken(hProcessID,
                    WinNT.TOKEN_QUERY,
                    hToken)) {

                    final IntByReference cbBuff = new IntByReference();

                    Advapi32Types.TOKEN_ELEVATION_TYPE tokenInformation =
                        new Advapi32Types.TOKEN_ELEVATION_TYPE();
                    tokenInformation.Value = 0;

                    int tiLen = 0; // GetTokenInformation expects an int, not SizeT

                    /* This should fail with ERROR_INSUFFICIENT_BUFFER, but tell us
                       how much (cbBuff) to allocate for the second call (the one
                       that actually returns the data)... */
                    if (Advapi32Types.INSTANCE.GetTokenInformation(
                            hToken.getValue(),
                            WinNT.TOKEN_INFORMATION_CLASS.TokenElevationType,
                            null, tiLen, cbBuff)) {
                        throw new RuntimeException("Expected GetTokenInformation " +
                                                   "to fail but it succeeded");
                    }

                    final int err = Kernel32.INSTANCE.GetLastError();

                    // The code treats either error code as the sizing reply, with the size left in
                    // cbBuff.
                    if (err == WinError.ERROR_BAD_LENGTH
                        || err == WinError.ERROR_INSUFFICIENT_BUFFER) {

                        tiLen = cbBuff.getValue();

                        if (Advapi32Types.INSTANCE.GetTokenInformation(
                                hToken.getValue(),
                                WinNT.TOKEN_INFORMATION_CLASS.TokenElevationType,
                                tokenInformation, tiLen, cbBuff)) {

                            // read() copies the native memory filled by the call into the Java
                            // field. Without it Value stays at 0.
                            tokenInformation.read();
                            return tokenInformation.Value;
                        }
                    }
                }

            } finally {
                // The token is closed on every exit, including the throws.
                Kernel32.INSTANCE.CloseHandle(hToken.getValue());
            }
        }

        // This is reached whenever any step fails, and the exception carries the last error at
        // that point.
        throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
    }

    /**
     * Ask if an elevated security token is actually held by this process.
     * @return true if the token of this process is elevated.
     */
    public static boolean isElevated() {
        // Any nonzero TokenIsElevated counts as elevated. Failures arrive as Win32Exception from
        // getElevation.
        return getElevation() != 0;
    }

    /**
     * Given a Windows SID string, return the account name
     * if resolvable.
     * @param sidString The SID string to resolve
     * @return the account name string
     */
    public static String resolveSID(String sidString) {
        Advapi32Util.Account account =
            Advapi32Util.getAccountBySid(sidString);
        // Only the account name is returned, and the domain held in account is dropped.
        return account.name;
    }

    /**
     * Returns the elevation state of the token of this process, as reported
     * in the <em>TokenIsElevated</em> member of TOKEN_ELEVATION.
     * @return nonzero if the token is elevated, 0 otherwise
     */
     public static int getElevation() {

        final WinNT.HANDLE hProcessID =
            Kernel32.INSTANCE.GetCurrentProcess();

        if (hProcessID != null) {

            // Get the access token for the process
            final WinNT.HANDLEByReference hToken = new WinNT.HANDLEByReference();

            try {

                if (Advapi32.INSTANCE.OpenProcessToken(hProcessID,
                    WinNT.TOKEN_QUERY,
                    hToken)) {

                    final IntByReference cbBuff = new IntByReference();

                    final Advapi32Types.TOKEN_ELEVATION tokenInformation =
                        new Advapi32Types.TOKEN_ELEVATION();

                    int tiLen = 0; // GetTokenInformation expects an int, not SizeT

                    /* This should fail with ERROR_BAD_LENGTH, but tell us
                       how much (cbBuff) to allocate for the second call (the one
                       that actually returns the data)...*/
                    if (Advapi32.INSTANCE.GetTokenInformation(hToken.getValue(),
                        WinNT.TOKEN_INFORMATION_CLASS.TokenElevation,
                        null, tiLen, cbBuff)) {

                        throw new RuntimeException("Expected GetTokenInformation " +
                                                   "to fail but it succeeded");
                    }

                    // Check error code...
                    final int err = Kernel32.INSTANCE.GetLastError();

                    // If we have insufficient space, fill in the tiLen...
                    if (err == WinError.ERROR_BAD_LENGTH
                        || err == WinError.ERROR_INSUFFICIENT_BUFFER) {

                        // The size reported by the sizing call becomes the buffer length for the
                        // real query.
                        tiLen = cbBuff.getValue();

                        if (Advapi32.INSTANCE.GetTokenInformation(
                            hToken.getValue(),
                            WinNT.TOKEN_INFORMATION_CLASS.TokenElevation,
                            tokenInformation, tiLen, cbBuff)) {

                            // Without read() the DWORD field keeps its initial 0 and the token
                            // would look non-elevated.
                            tokenInformation.read();
                            return tokenInformation.TokenIsElevated.intValue();
                        }
                    }
                }

            } finally {
                Kernel32.INSTANCE.CloseHandle(hToken.getValue());
            }
        }

        // This is reached when opening the token or either query fails.
        throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
    }

    /**
     * Execution point for developing the functionality in standalone mode...
     */
    public static void main(String[] args) {

        // Try the two ways, and see what they tell you...
        System.out.println("Method 1 = " +
            (isWindowsAdministrator() ? "Administrator" : "Commoner"));

        System.out.println("Method 2 = " +
            (isAdmin() ? "Administrator" : "Commoner"));

        // And elevation checking...
        System.out.printf("Elevation = %d\n", getElevation());
    }
}
