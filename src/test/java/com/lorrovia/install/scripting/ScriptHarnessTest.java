/*
 * Starts ScriptHarness on small scripts written fresh into the temporary folder, one for each
 * interpreter kind. Each script must see its two arguments and the FOO variable from an env file,
 * and the harness must report the script's calls and exit state. The restart test checks that a
 * script asking for a reboot is paused once and then run again with its resume option. The last
 * test calls Interpreter servers directly to set file modes and collect chmod errors.
 */
package com.lorrovia.install.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorrovia.MainRunner;
import com.lorrovia.delivery.jna.JNAUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ScriptHarness runs a script of each kind; the setperms servers set modes.
 */
public class ScriptHarnessTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each pair is a file name and its body. Every script shows a title, then args=first,second
     * FOO=value. It exits with the second argument; the JavaScript one instead throws unless that
     * argument is 0.
     */
    private static final String[][] SCRIPTS = {
        { "s.sh", "echo '@@ h1 sh'\necho \"args=$1,$2 FOO=$FOO\"\nexit $2\n" },
        { "s.pl", "print \"@@ h1 perl\\nargs=$ARGV[0],$ARGV[1] FOO=$ENV{FOO}\\n\";\nexit $ARGV[1];\n" },
        { "s.rb", "puts '@@ h1 ruby', \"args=#{ARGV[0]},#{ARGV[1]} FOO=#{ENV['FOO']}\"\nexit ARGV[1].to_i\n" },
        { "s.jrb", "class S\n  def main(args)\n    $bridge.installer.showTitle('jruby')\n"
            + "    $bridge.installer.showDetail(\"args=#{args[0]},#{args[1]} FOO=#{ENV['FOO']}\")\n"
            + "    args[1].to_i\n  end\nend\nS.new\n" },
        { "s.js", "logger.showTitle('javascript');\nprint('args=' + args.get(0) + ',' + args.get(1) + ' FOO=' + env.get('FOO'));\n"
            + "if (args.get(1) != '0') throw 'failed';\n" },
    };

    /**
     * Writes every script and an env file holding FOO=bar, makes the scripts executable for all
     * users, then runs ScriptHarness through MainRunner.run with the given arguments and no input.
     */
    private MainRunner harness(String... args) throws Exception {
        for (String[] s : SCRIPTS) {
            File f = new File(tmp.getRoot(), s[0]);
            Files.write(f.toPath(), s[1].getBytes("UTF-8"));
            f.setExecutable(true, false);
        }
        Files.write(new File(tmp.getRoot(), "env").toPath(), "FOO=bar\n".getBytes("UTF-8"));
        return MainRunner.run(tmp.getRoot(), null, null, ScriptHarness.class.getName(), args);
    }

    @Test
    public void runsScriptsOfEachKind() throws Exception {
        // The first element of each run is the expected title, and the rest are harness arguments;
        // -t native selects the native interpreter type for the same shell script.
        String[][] runs = { { "sh", "s.sh" }, { "sh", "-t", "native", "s.sh" }, { "perl", "s.pl" },
            { "ruby", "s.rb" }, { "jruby", "s.jrb" }, { "javascript", "s.js" } };
        for (String[] run : runs) {
            List<String> args = new ArrayList<String>(Arrays.asList("-e", "env"));
            args.addAll(Arrays.asList(run).subList(1, run.length));
            // one two is a single argument containing a space, and the output must show it
            // unsplit.
            args.addAll(Arrays.asList("one two", "0"));
            MainRunner r = harness(args.toArray(new String[0]));
            assertEquals(r.output, 0, r.status);
            // The sh, perl and ruby scripts give their title through a line starting with @@, and
            // the others call the installer directly; both forms must appear as INSTALL:
            // showTitle(...).
            assertTrue(r.output, r.output.contains("INSTALL: showTitle(" + run[0] + ")"));
            assertTrue(r.output, r.output.contains("(args=one two,0 FOO=bar"));
            assertTrue(r.output, r.output.endsWith("-- TERMINATED --\nExit Status: GOOD\n"));
        }
    }

    @Test
    public void shellScriptGetsItsArgumentsAsTheyAreAlsoAsAnotherUser() throws Exception {
        // as root, -u lawson runs the script through su -c
        tmp.getRoot().setExecutable(true, false);
        for (String user : new String[] { System.getProperty("user.name"), "lawson" }) {
            // The argument mixes a single quote, a dollar sign and double quotes, and it must
            // reach the script unchanged for both users.
            MainRunner r = harness("-u", user, "s.sh", "it's $2 \"x\"", "0");
            assertTrue(r.output, r.output.contains("(args=it's $2 \"x\",0 FOO="));
        }
    }

    @Test
    public void failingScriptGivesNonZeroStatus() throws Exception {
        // A second argument of 3 makes each script fail: sh exits with 3, the JRuby main returns
        // 3, and the JavaScript throws. The harness then ends with status 1 and reports BAD.
        for (String script : new String[] { "s.sh", "s.jrb", "s.js" }) {
            MainRunner r = harness(script, "x", "3");
            assertEquals(r.output, 1, r.status);
            assertTrue(r.output, r.output.contains("Exit Status: BAD"));
        }
    }

    @Test
    public void restartRunsTheScriptAgainWithItsOption() throws Exception {
        // On a first run the script asks for a restart with @@ restart --resume; run again with
        // --resume, it prints resumed and exits.
        Files.write(tmp.newFile("r.sh").toPath(), ("case \"$*\" in *--resume) echo resumed; exit 0;; esac\n"
            + "echo '@@ restart --resume'\necho 'Please reboot'\n").getBytes("UTF-8"));
        new File(tmp.getRoot(), "r.sh").setExecutable(true);
        Files.write(tmp.newFile("r.jrb").toPath(), ("class R\n  def main(args)\n    if args.include?('--resume')\n"
            + "      $bridge.installer.showStatus('resumed')\n    else\n"
            + "      $bridge.installer.restart('Please reboot', '--resume')\n    end\n    0\n  end\nend\nR.new\n").getBytes("UTF-8"));
        // pause is passed only to the shell runs; the JRuby script asks for its restart through
        // the bridge.
        String[][] runs = { { "r.sh", "pause" }, { "-t", "native", "r.sh", "pause" }, { "r.jrb" } };
        for (String[] run : runs) {
            MainRunner r = harness(run);
            assertEquals(r.output, 0, r.status);
            // Counts matches by splitting with limit -1, so a match at the very end still counts.
            // Exactly one pause shows the script asked once and did not ask again on the resumed
            // run.
            assertEquals(r.output, 1, r.output.split("showPause\\(Please reboot, --resume\\)", -1).length - 1);
            assertTrue(r.output, r.output.contains("resumed)\n-- TERMINATED --\nExit Status: GOOD\n"));
        }
    }

    @Test
    public void jrubyCommandRequiresTheFilesBesideIt() throws Exception {
        Files.write(tmp.newFile("helper.rb").toPath(), "def greet; 'hi from helper'; end\n".getBytes("UTF-8"));
        Files.write(tmp.newFile("c.jrb").toPath(), "require 'helper'\ndef main(args)\n  puts greet\n  0\nend\n".getBytes("UTF-8"));
        // With -c and the jruby type, the script's require of helper must find helper.rb in the
        // same folder.
        MainRunner r = harness("-c", "-t", "jruby", "c.jrb");
        assertTrue(r.output, r.output.contains("hi from helper"));
    }

    @Test
    public void setpermsServersSetModes() throws Exception {
        // The same checks run for a Perl server and for the native server with JNA turned off; the
        // flag is reset in finally so later tests see the default again.
        checkServer(NewInterpreter.create(InterpreterType.PERL));
        JNAUtil.setNeverUseJNA(true);
        try {
            checkServer(NewInterpreter.create(InterpreterType.NATIVE));
        } finally {
            JNAUtil.setNeverUseJNA(false);
        }
    }

    private void checkServer(Interpreter server) throws Exception {
        File dir = tmp.newFolder();
        File file = new File(dir, "a b");
        file.createNewFile();
        // The space in the file name must not split the path.
        server.setPerms(file.getPath(), "640", "", "");
        server.setSecure(dir.getPath());
        // chmod on a missing path must not throw; it must show up as the first entry of getErrors.
        server.setPerms(new File(dir, "missing").getPath(), "600", "", "");
        server.finish();
        // The modes are checked only after finish has been called.
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.toPath())));
        List<String> errors = server.getErrors();
        assertTrue(errors.toString(), errors.get(0).startsWith("error chmod 600 " + dir + "/missing"));
        // No request may be reported as not processed.
        assertTrue(errors.toString(), !errors.toString().contains("not processed"));
    }
}
