package com.lorrovia.delivery.jna;

import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.WinDef;

import java.util.Arrays;
import java.util.List;

/**
 * Additional structure types used with Advapi32 calls by Windows
 * <em>security</em> code.
 */
public interface Advapi32Types extends Advapi32 {

    /**
     * Value must stay six bytes, since JNA takes the native layout from the array length.
     */
    public static class SID_IDENTIFIER_AUTHORITY extends Structure {
        public byte Value[] = new byte[6];

        protected List getFieldOrder() {
            return Arrays.asList(new String[] {
                "Value",
            });
        }
    }

    /**
     * Based on winnt.h in the Windows SDK...
     */
    public static class TOKEN_ELEVATION_TYPE extends Structure {

        /**
         * A 32-bit int matches the size of the C enum, and it holds 1 to 3.
         */
        public int Value;
        // technically a DWORD

        @SuppressWarnings("rawtypes")
		@Override
        protected List getFieldOrder() {
            return Arrays.asList(new String[] {
                "Value",
            });
        }
    }

    /**
     * Really, a baby DWORD...
     * @see winnt.h in the Microsoft Windows SDK
     */
    public class TOKEN_ELEVATION extends Structure {

        /**
         * Mapped as a DWORD, this makes the structure the 4 bytes GetTokenInformation fills for
         * TokenElevation.
         */
        public WinDef.DWORD TokenIsElevated = new WinDef.DWORD(0);

        @SuppressWarnings("rawtypes")
		@Override
        protected List getFieldOrder() {
            // The names listed here must match the public field names exactly, because JNA builds
            // the layout from them.
            return Arrays.asList(new String[] {
                "TokenIsElevated",
            });
        }
    }
}
