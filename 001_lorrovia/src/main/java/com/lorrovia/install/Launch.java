/*
 * Dispatches the launcher's arguments: when the first argument looks like a class name under com.
 * or org., that class's static main is called by reflection with the remaining arguments;
 * otherwise all arguments go unchanged to PackageInstaller.main.
 */
package com.lorrovia.install;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Launch {
    public static void main(String[] args) {
        // For example, "com.lorrovia.install.Interview" is dispatched, while "answers.xml" falls
        // through to the installer.
        if (args.length > 0 && args[0].contains(".") && (args[0].startsWith("com.") || args[0].startsWith("org."))) {
            try {
                Class<?> c = Class.forName(args[0]);
                Method m = c.getDeclaredMethod("main", new Class[] { args.getClass() });
                String[] newargs = new String[args.length - 1];
                System.arraycopy(args, 1, newargs, 0, args.length - 1);
                // The receiver is null because main is static, and wrapping newargs in Object[]
                // passes it as one String[] argument.
                m.invoke(null, new Object[] { newargs });
            } catch (ClassNotFoundException e) {
                System.err.println("Not a start class: " + args[0] + " " + e.getMessage());
            } catch (IllegalAccessException e) {
                System.err.println("Not a start class: " + args[0] + " " + e.getMessage());
            } catch (NoSuchMethodException e) {
                System.err.println("Not a start class: " + args[0] + " " + e.getMessage());
            } catch (InvocationTargetException e) {
                System.err.println("Start class failed: " + args[0] + " " + e.getCause());
                // Only a failure inside the started class propagates; lookup and access failures
                // just print a message.
                throw new RuntimeException(e.getCause());
            }
        } else {
            PackageInstaller.main(args);
        }
    }
}
