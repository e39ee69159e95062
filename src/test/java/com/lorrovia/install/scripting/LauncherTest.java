/*
 * Writes two Ruby files into a temporary folder, runs Launcher's main on main.rb in a child run
 * through MainRunner, and checks its status and whole output. main.rb loads helper.rb by bare
 * name, so the run passes only if the folder of the script is searched by require.
 */
package com.lorrovia.install.scripting;

import static org.junit.Assert.assertEquals;

import com.lorrovia.MainRunner;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Launcher runs a Ruby file in JRuby; it may require the files beside it.
 */
public class LauncherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void runsRubyFile() throws Exception {
        Files.write(tmp.newFile("helper.rb").toPath(), "def engine; RUBY_ENGINE; end\n".getBytes("UTF-8"));
        Files.write(tmp.newFile("main.rb").toPath(), "require 'helper'\nputs \"#{engine} #{ARGV.size}\"\n".getBytes("UTF-8"));
        // The Before and After lines of the expected output come from outside the Ruby files;
        // "jruby 0" shows that RUBY_ENGINE is jruby and that ARGV is empty.
        MainRunner r = MainRunner.run(tmp.getRoot(), null, null, Launcher.class.getName(), "main.rb");
        assertEquals(r.output, 0, r.status);
        assertEquals("Before\njruby 0\nAfter\n", r.output);
    }
}
