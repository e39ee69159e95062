package com.lorrovia;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class of the program in a JVM of its own, as its README command
 * does, feeding it standard input and keeping what it printed.
 */
public class MainRunner {

    public final int status;
    public final String output;

    private MainRunner(int status, String output) {
        this.status = status;
        this.output = output;
    }

    /** Run {@code java [jvmArgs] -cp <test class path> mainClass args} in dir. */
    public static MainRunner run(File dir, String input, Map<String, String> env, List<String> jvmArgs,
            String mainClass, String... args) throws Exception {
        // JVM arguments go before -cp and the main class so the JVM takes them, not the program;
        // the caller's list is copied, never changed.
        List<String> command = new ArrayList<String>(jvmArgs);
        command.add("-cp");
        // The child gets the test class path, so it sees the same main classes and test helpers.
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        return java(dir, input, env, command.toArray(new String[0]));
    }

    /** Run {@code java args} in dir with the java of this JVM. */
    public static MainRunner java(File dir, String input, Map<String, String> env, String... args)
            throws Exception {
        List<String> command = new ArrayList<String>();
        // java.home of this JVM, so the child runs the same Java as the tests.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(Arrays.asList(args));
        return exec(dir, input, env, command);
    }

    /** Run a main class with no extra JVM arguments. */
    public static MainRunner run(File dir, String input, Map<String, String> env, String mainClass,
            String... args) throws Exception {
        return run(dir, input, env, new ArrayList<String>(), mainClass, args);
    }

    /** Run any command. */
    public static MainRunner exec(File dir, String input, Map<String, String> env, List<String> command)
            throws Exception {
        File log = File.createTempFile("run", ".out");
        // Standard error is merged into a temp file rather than a pipe, so a chatty child never
        // blocks on a full pipe while this thread waits for it.
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log);
        if (env != null) {
            pb.environment().putAll(env);
        }
        Process p = pb.start();
        OutputStream in = p.getOutputStream();
        if (input != null) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // Closed even with no input, so a program reading standard input sees its end at once
        // instead of waiting.
        in.close();
        // After 5 minutes the process is killed; its exit value is then whatever the killed JVM
        // reports.
        if (!p.waitFor(5, TimeUnit.MINUTES)) {
            p.destroyForcibly().waitFor();
        }
        String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        log.delete();
        return new MainRunner(p.exitValue(), output);
    }
}
