package com.lorrovia.install.scripting;

import com.lorrovia.delivery.util.OsUtil;

import java.io.File;

/**
 * Factory class for Interpreter implementations.  This class
 * provides convenience over using the constructors directly.
 *
 */
public class NewInterpreter {

    /**
     * Only the static create methods are meant to be used, so no instance is ever made.
     */
    private NewInterpreter() {
    }

    /**
     * Create an Interpreter based on an interpreter type only (no script file has been selected).
     *
     * @param engineType interpreter name
     * @return the interpreter
     * @throws UnimplementedInterpreterException if the desired interpreter is
     *         Undefined or not Implemented.
     */
    public static Interpreter create(InterpreterType engineType) throws UnimplementedInterpreterException {
        // A null engineType throws NullPointerException here, because a switch on a null enum does
        // that.
        switch (engineType) {

            // NATIVE and NATIVESHELL choose by OS, testing Windows, then Unix, then iSeries, and
            // the first match wins. Every other type ignores the OS.
            case NATIVE:
                if (OsUtil.isWin()) {
                    return new NativeWindowsImpl();
                }
                if (OsUtil.isUnix()) {
                    return new NativeUnixImpl();
                }
                if (OsUtil.isISeries()) {
                    return new NativeISeriesImpl();
                }
                // Reached only when none of the three OS checks matched.
                throw new UnimplementedInterpreterException("Interpreter " + engineType.toString()
                        + " Not Implemented for OS type " + OsUtil.getOsFromLetter(OsUtil.getOsLetter()));

            case NATIVESHELL:
                if (OsUtil.isWin()) {
                    return new CmdWindowsImpl();
                }
                if (OsUtil.isUnix()) {
                    return new ShellUnixImpl();
                }
                if (OsUtil.isISeries()) {
                    return new QshISeriesImpl();
                }
                throw new UnimplementedInterpreterException("Interpreter " + engineType.toString()
                        + " Not Implemented for OS type " + OsUtil.getOsFromLetter(OsUtil.getOsLetter()));

            case PERL:
                return new PerlImpl();

            case RUBY:
                return new RubyImpl();

            case JRUBY:
                return new JRubyImpl();

            case JAVA:
                return new JavaImpl();

            case JAVASCRIPT:
                return new JavaScriptImpl();

            case VBSCRIPT:
                return new VBScriptImpl();

            // Catches any enum constant not listed above, so adding a constant without a case
            // fails here at run time.
            default:
                throw new UnimplementedInterpreterException("Interpreter " + engineType.toString()
                    + " Not Implemented");
        }
    }

    /**
     * Create an Interpreter based on the script path and type.
     *
     * @param engineType interpreter name
     * @param scriptPath path where to find the script file
     * @return the interpreter
     * @throws UnimplementedInterpreterException if the desired interpreter is
     *         Undefined or not Implemented.
     */
    public static Interpreter create(InterpreterType engineType, String scriptPath) throws UnimplementedInterpreterException {
        // With no type, the interpreter is inferred from the file suffix of the absolute path.
        // This branch never throws UnimplementedInterpreterException.
        if (engineType == null) {
            return create(new File(scriptPath).getAbsolutePath());
        }

        /*
         * Get the absolute path.  This may have a relative path and confuse the Interpreter.
         */
        String path = new File(scriptPath).getAbsolutePath();

        // Each implementation gets the absolute path, never the relative path the caller passed.
        switch (engineType) {

            case NATIVE:
                if (OsUtil.isWin()) {
                    return new NativeWindowsImpl(path);
                }
                if (OsUtil.isUnix()) {
                    return new NativeUnixImpl(path);
                }
                if (OsUtil.isISeries()) {
                    return new NativeISeriesImpl(path);
                }
                throw new UnimplementedInterpreterException("Interpreter " + engineType.toString()
                        + " Not Implemented for OS type " + OsUtil.getOsFromLetter(OsUtil.getOsLetter()));

            case NATIVESHELL:
                if (OsUtil.isWin()) {
                    return new CmdWindowsImpl(path);
                }
                if (OsUtil.isUnix()) {
                    return new ShellUnixImpl(path);
                }
                if (OsUtil.isISeries()) {
                    return new QshISeriesImpl(path);
                }
                throw new UnimplementedInterpreterException("Interpreter " + engineType.toString()
                        + " Not Implemented for OS type " + OsUtil.getOsFromLetter(OsUtil.getOsLetter()));

            case PERL:
                return new PerlImpl(path);

            case RUBY:
                return new RubyImpl(path);

            case JRUBY:
                return new JRubyImpl(path);

            case JAVA:
                return new JavaImpl(path);

            case JAVASCRIPT:
                return new JavaScriptImpl(path);

            case VBSCRIPT:
                return new VBScriptImpl(path);

            default:
                throw new UnimplementedInterpreterException("Interpreter " + engineType.toString()
                    + " Not Implemented");
        }
    }

    /**
     * Create an Interpreter based on script file type.  The interpreter type will be inferred
     * from the name of the script file.
     *
     * @param script the file that will be parsed
     * @return Interpreter to channel the file contents
     * @throws UnimplementedInterpreterException if the script file type is not implemented
     */
    public static Interpreter create(File script) throws UnimplementedInterpreterException {
        // A null script throws NullPointerException before any inference.
        return create(script.getAbsolutePath());
    }

    /**
     * Get the appropriate interpreter for the named script.
     * 
     * @param scriptPath path to the file to pass through the Interpreter
     * @return an Interpreter appropriate to the suffix of the scriptPath
     */
    public static Interpreter create(String scriptPath) {
        // Determine interpreter from name.
        if (scriptPath != null) {
            // Suffix tests are case-sensitive, so "x.PL" falls through to the default interpreter.
            // No suffix here is a tail of another, so the order does not matter. ".jrb" does not
            // end with ".rb".
            if (scriptPath.endsWith(".pl")) {
                return new PerlImpl(scriptPath);
            } else if (scriptPath.endsWith(".rb")) {
                return new RubyImpl(scriptPath);
            } else if (scriptPath.endsWith(".jrb") ||
                       scriptPath.endsWith(".rbj")) {
                return new JRubyImpl(scriptPath);
            } else if (scriptPath.endsWith(".sh")) {
                // The suffix alone decides, so ".sh" always gives ShellUnixImpl and ".bat" always
                // gives CmdWindowsImpl, whatever the current OS.
                return new ShellUnixImpl(scriptPath);
            } else if (scriptPath.endsWith(".qsh")) {
                return new QshISeriesImpl(scriptPath);
            } else if (scriptPath.endsWith(".jar")) {
                return new JavaImpl(scriptPath);
            } else if (scriptPath.endsWith(".bat") ||
                       scriptPath.endsWith(".cmd")) {
                return new CmdWindowsImpl(scriptPath);
            } else if (scriptPath.endsWith(".vbs")) {
                return new VBScriptImpl(scriptPath);
            } else if (scriptPath.endsWith(".js")) {
                return new JavaScriptImpl(scriptPath);
            } else {
                // An unknown suffix keeps the path. Only a null path gives an interpreter with no
                // script.
                return new DefaultInterpreterImpl(scriptPath);
            }
        }

        return new DefaultInterpreterImpl();
    }

}
