package com.lorrovia.delivery.secure;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;

/**
 * Reads a passkey from the console without echo.  Without a console the passkey
 * is read from standard input one byte at a time, so that no input is read
 * ahead of the line that holds it.
 */
public class PasswordField {

    /**
     * Read a passkey after the default prompt.
     *
     * @return the passkey, or null at end of input
     */
    public static String readPassword() throws IOException {
        return readPassword(PasswordGetter.DEFAULT_PROMPT);
    }

    /**
     * Read a passkey.
     *
     * @param prompt shown before the passkey is read
     * @return the passkey, or null at end of input
     */
    public static String readPassword(String prompt) throws IOException {
        String shown = (prompt == null || prompt.length() == 0) ? "" : prompt + ": ";
        Console console = System.console();
        if (console != null) {
            char[] password = console.readPassword("%s", shown);
            return (password == null) ? null : new String(password);
        }
        System.out.print(shown);
        System.out.flush();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c = System.in.read();
        if (c < 0) {
            return null;
        }
        while (c >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
            c = System.in.read();
        }
        return line.toString();
    }

    /**
     * Read a passkey after showing why the last one was refused.
     *
     * @param prompt shown before the passkey is read
     * @param error shown before the prompt, if not empty
     * @return the passkey, or null at end of input
     */
    public static String readPassword(String prompt, String error) throws IOException {
        if (error != null && error.length() > 0) {
            System.out.println(error);
        }
        return (prompt == null) ? readPassword() : readPassword(prompt);
    }
}
