package com.lorrovia.delivery.jna;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the instance list of the Environment product from the Windows
 * registry, as Config reads it from the output of <code>reg query</code>.
 */
public class RegistryUtil {

    private static final String ROOT_KEY = "Software\\Lawson Software\\LAWSON INSIGHT Environment";

    /**
     * Add each instance under the root key, with the values of its
     * "Environment" key; the "Global" section is skipped.
     *
     * @param instances map of instance name to its variables, filled in
     */
    public static void getInstances(Map<String, Map<String, String>> instances) {
        if (!Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, ROOT_KEY)) {
            return;
        }
        for (String name : Advapi32Util.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, ROOT_KEY)) {
            String key = ROOT_KEY + "\\" + name + "\\Environment";
            if (name.equalsIgnoreCase("Global") || !Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, key)) {
                continue;
            }
            if (!instances.containsKey(name)) {
                instances.put(name, new HashMap<String, String>());
            }
            for (Map.Entry<String, Object> value : Advapi32Util.registryGetValues(WinReg.HKEY_LOCAL_MACHINE, key).entrySet()) {
                instances.get(name).put(value.getKey(), String.valueOf(value.getValue()));
            }
        }
    }
}
