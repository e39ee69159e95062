package com.lorrovia.delivery.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

/**
 * Extra advapi32 functions that are not available in JNA's Advapi32.
 */
public interface MyAdvapi32 extends StdCallLibrary {

    /* This loads Advapi32 with our interface...*/
    MyAdvapi32 INSTANCE = (MyAdvapi32)Native.loadLibrary("advapi32", MyAdvapi32.class);

    /* typedef struct _SID_IDENTIFIER_AUTHORITY                        */ // SDK
    /* {                                                               */ // SDK
    /* BYTE Value[6];                                                  */ // SDK
    /* } SID_IDENTIFIER_AUTHORITY, *PSID_IDENTIFIER_AUTHORITY;         */ // SDK

    /* BOOL AllocateAndInitializeSid(                                  */
    /*         IN PSID_IDENTIFIER_AUTHORITY pSidAuthority,             */
    /*         IN BYTE nSubAuthorityCount,                             */
    /*         IN DWORD nSubAuthority0,                                */
    /*         IN DWORD nSubAuthority1,                                */
    /*         IN DWORD nSubAuthority2,                                */
    /*         IN DWORD nSubAuthority3,                                */
    /*         IN DWORD nSubAuthority4,                                */
    /*         IN DWORD nSubAuthority5,                                */
    /*         IN DWORD nSubAuthority6,                                */
    /*         IN DWORD nSubAuthority7,                                */
    /*         OUT PSID *pSid);                                        */

    boolean AllocateAndInitializeSid(
               Advapi32Types.SID_IDENTIFIER_AUTHORITY pSA,
                                                // pointer to authority structure
                         byte nSubAuthorityCount, // count of subauthorities
                         int nSubAuthority0,  // first subauthority
                         int nSubAuthority1,
                         int nSubAuthority2,
                         int dwSubAuthority3,
                         int dwSubAuthority4,
                         int dwSubAuthority5,
                         int dwSubAuthority6,
                         int dwSubAuthority7,
                         WinNT.PSIDByReference pSid // receives pointer to SID structure
                         );

    /* BOOL CheckTokenMembership(                                      */
    /*         IN HANDLE TokenHandle,                                  */
    /*         IN PSID SidToCheck,                                     */
    /*         IN PBOOL IsMember);                                     */

    boolean CheckTokenMembership(
        Pointer TokenHandle,    // null means the token of the calling thread
        WinNT.PSID SidToCheck, // pointer to a SID structure
        IntByReference IsMember // Receives whether SidToCheck is enabled (TRUE) or not (FALSE).
    );

    /* PVOID FreeSid(                                                  */
    /*         IN PSID pSid);                                          */

    void FreeSid(
        WinNT.PSID pSid
    );
}
