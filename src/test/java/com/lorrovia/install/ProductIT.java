/*
 * Runs the installer as separate JVMs. buildTheExampleProduct uses PackageBuilder from
 * target/installer.jar once to build the base jar and a 1.0.1 patch jar into a shared temporary
 * folder. Each test then runs those jars, or a utility class from the installer jar, through
 * MainRunner.java and checks the exit status, the console output and the files left behind. Every
 * install points HELLO_BASE at the same base folder, so tests keep apart by using distinct
 * instance names. The static fields are set once in the class setup and read by all tests.
 */
package com.lorrovia.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorrovia.MainRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The install engine end to end, as its README commands run it: the example product is built
 * with target/installer.jar, then its jar is listed, installed, reloaded, patched and deleted.
 */
public class ProductIT {

    /**
     * These paths are resolved against the working directory when the class loads, so the tests
     * must start from the project root after the installer jar is built. The absolute paths stay
     * valid when a child JVM runs in another folder.
     */
    private static final File INSTALLER = new File("target/installer.jar").getAbsoluteFile();
    private static final File EXAMPLE = new File("examples/hello").getAbsoluteFile();

    /**
     * This is a ClassRule, so the folder and the jars built into it outlive each test and are
     * shared by all of them.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once by buildTheExampleProduct: packages holds the built jars, base holds the installed
     * instances, and product and patch are the two jars.
     */
    private static File packages;
    private static File base;
    private static File product;
    private static File patch;

    @BeforeClass
    public static void buildTheExampleProduct() throws Exception {
        packages = tmp.newFolder("packages");
        base = tmp.newFolder("base");
        // HELLO_SRC points the package file's source bucket at the payload folder, and -p names
        // the folder the jar is written to.
        MainRunner r = builder(env("HELLO_SRC", new File(EXAMPLE, "payload").getPath()),
                "-p", packages.getPath(), new File(EXAMPLE, "hello.xml").getPath());
        assertEquals(r.output, 0, r.status);
        // The builder does not return the jar's name, so it is rebuilt here from the expected name
        // and version.
        product = new File(packages, "hello-1.0.jar");
        // A second build from the same package file uses the patch folder as source. It overrides
        // the name and version with -n and -v, adds patch.txt through -f, and is expected to
        // produce hello-1.0.1.jar.
        r = builder(env("HELLO_SRC", new File(EXAMPLE, "patch").getPath()), "-p", packages.getPath(),
                "-n", "hello-1.0.1", "-v", "1.0.1", "-f", new File(EXAMPLE, "patch/patch.txt").getPath(),
                new File(EXAMPLE, "hello.xml").getPath());
        assertEquals(r.output, 0, r.status);
        patch = new File(packages, "hello-1.0.1.jar");
    }

    /**
     * Returns a new map holding one environment variable for a child JVM.
     */
    private static Map<String, String> env(String name, String value) {
        Map<String, String> env = new HashMap<String, String>();
        env.put(name, value);
        return env;
    }

    /**
     * Runs PackageBuilder through the installer jar's launcher, which takes a class name as its
     * first argument, with the shared folder as working directory and no standard input.
     */
    private static MainRunner builder(Map<String, String> env, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("-jar", INSTALLER.getPath(),
                "com.lorrovia.install.PackageBuilder"));
        command.addAll(Arrays.asList(args));
        return MainRunner.java(tmp.getRoot(), null, env, command.toArray(new String[0]));
    }

    /** java -jar jar args, with HELLO_BASE pointed at the folder of the instances */
    private static MainRunner install(File jar, String input, String... args) throws Exception {
        // The package jar is started directly with java -jar, followed by the installer switches.
        List<String> command = new ArrayList<String>(Arrays.asList("-jar", jar.getPath()));
        command.addAll(Arrays.asList(args));
        return MainRunner.java(tmp.getRoot(), input, env("HELLO_BASE", base.getPath()), command.toArray(new String[0]));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /**
     * Renders POSIX permissions as a nine-character string, for example rwxr-x--- for mode 750;
     * this needs a file system with POSIX attributes.
     */
    private static String mode(File f) throws Exception {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()));
    }

    /**
     * Installs the base product unattended under the given instance name, fails the test on a
     * non-zero status, and returns the instance folder under base.
     */
    private static File installed(String instance) throws Exception {
        MainRunner r = install(product, null, "-i", "-u", instance);
        assertEquals(r.output, 0, r.status);
        return new File(base, instance);
    }

    @Test
    public void builderWritesStagesAndReports() throws Exception {
        // The built jar must carry the Perms entry and the splash image, store payload files under
        // a bucket.component prefix, and name the image in its manifest.
        try (JarFile jar = new JarFile(product)) {
            assertTrue(jar.getEntry("Perms") != null && jar.getEntry("splashscreen.gif") != null);
            assertTrue(jar.getEntry("HELLO_HOME.core/bin/hello.sh") != null);
            assertEquals("splashscreen.gif", jar.getManifest().getMainAttributes().getValue("SplashScreen-Image"));
        }
        Map<String, String> src = env("HELLO_SRC", new File(EXAMPLE, "payload").getPath());
        File stage = tmp.newFolder("stage");
        // a RESOURCE is staged too, and a package is built from the stage
        File perms = new File(tmp.getRoot(), "hello.xml");
        // The RESOURCE element is spliced in just before the closing INSTALLPACKAGE tag of a copy,
        // so the example package file itself stays unchanged.
        Files.write(perms.toPath(), read(new File(EXAMPLE, "hello.xml")).replace("</INSTALLPACKAGE>",
                "<RESOURCE Name=\"intro.html\" BuildFileName=\"hello.conf\" BuildBucket=\"HELLO_SRC\""
                + " BuildRelativePath=\"etc\"/></INSTALLPACKAGE>").getBytes());
        // With -s alone the package is only staged: the build file lands under the SKU folder and
        // its component prefix, and the resource sits at the top of the stage under its Name.
        assertEquals(0, builder(src, "-s", stage.getPath(), perms.getPath()).status);
        assertTrue(new File(stage, "HELLO-1.0/HELLO_HOME.core/etc/hello.conf").isFile());
        assertTrue(new File(stage, "HELLO-1.0/intro.html").isFile());
        File staged = tmp.newFolder("staged");
        // With both -s and -p the jar is built from the staged folder, and the resource is
        // expected as a top-level entry.
        assertEquals(0, builder(src, "-s", stage.getPath(), "-p", staged.getPath(), perms.getPath()).status);
        try (JarFile jar = new JarFile(new File(staged, "hello-1.0.jar"))) {
            assertTrue(jar.getEntry("intro.html") != null);
        }
        // -r bdp prints a report. The expected line is tab separated: component, source path,
        // target path, a * field and mode 755.
        MainRunner r = builder(src, "-r", "bdp", new File(EXAMPLE, "hello.xml").getPath());
        assertTrue(r.output, r.output.contains("Hello\tHELLO_SRC/bin/hello.sh\tHELLO_HOME/bin/hello.sh\t*\t755"));
        // a package file is required
        assertEquals(8, builder(src, "-p", stage.getPath()).status);
    }

    @Test
    public void antTaskBuildsTheSameJar() throws Exception {
        File out = tmp.newFolder("ant");
        // Runs Ant in a child JVM from the example folder, with every jar of target/lib on the
        // classpath through a wildcard, and passes the installer jar and output folder as
        // properties.
        MainRunner r = MainRunner.java(EXAMPLE, null, env("HELLO_SRC", new File(EXAMPLE, "payload").getPath()),
                "-cp", new File("target/lib").getAbsolutePath() + "/*", "org.apache.tools.ant.Main",
                "-Dinstaller.jar=" + INSTALLER, "-Dpackagedir=" + out);
        assertTrue(r.output, r.output.contains("BUILD SUCCESSFUL"));
        try (JarFile jar = new JarFile(new File(out, "hello-1.0.jar"))) {
            assertTrue(jar.getEntry("HELLO_HOME.core/install/install.sh") != null);
        }
    }

    @Test
    public void listsTheJar() throws Exception {
        // -l lists the jar's contents without installing; combining -l with -i must instead end
        // with status 3.
        MainRunner r = install(product, null, "-l");
        assertEquals(0, r.status);
        assertTrue(r.output, r.output.contains("HELLO-1.0 : Hello World : version 1.0 [1.0.0]"));
        assertTrue(r.output, r.output.contains("HELLO_HOME/bin/hello.sh"));
        // -l takes no other switch
        assertEquals(3, install(product, null, "-l", "-i").status);
    }

    @Test
    public void installsUnattendedAndRefusesABadInstanceName() throws Exception {
        File home = installed("unattended");
        // The script gets mode rwxr-x--- and the configuration file holds World, which no input
        // supplied, so the unattended run took the interview's default.
        assertEquals("rwxr-x---", mode(new File(home, "bin/hello.sh")));
        assertEquals("GREETING_NAME=World\n", read(new File(home, "etc/hello.conf")));
        // The install log records the install script run under the instance's absolute path,
        // install.cfg marks the component as chosen, and GlobalPerms lists the script's full path.
        assertTrue(read(new File(home, "install.log")).contains("Run (INSTALL) " + home + "/install/install.sh"));
        assertTrue(read(new File(home, "install.cfg")).contains("COMPONENT.HELLO-CORE=TRUE"));
        assertTrue(read(new File(home, "GlobalPerms")).contains("FilePath=\"" + home + "/bin/hello.sh\""));
        // an instance name that breaks InstanceNamePattern is refused
        MainRunner r = install(product, null, "-i", "-u", "Bad_Name");
        // The refused name gets a message, and no instance folder is created for it.
        assertTrue(r.output, r.output.contains("Bad_Name is not compatible"));
        assertFalse(new File(base, "Bad_Name").exists());
    }

    @Test
    public void installsFromTheConsoleAskingTheInterview() throws Exception {
        // Console mode reads the interview from standard input: the name answer, then 1 at the
        // next prompt.
        MainRunner r = install(product, "Alice\n1\n", "-c", "-u", "console");
        assertEquals(r.output, 0, r.status);
        assertTrue(r.output, r.output.contains("Name to greet"));
        assertEquals("GREETING_NAME=Alice\n", read(new File(base, "console/etc/hello.conf")));
        assertTrue(read(new File(base, "console/install.cfg")).contains("HELLO_NAME=Alice"));
    }

    @Test
    public void setupStopsAfterTheInterviewAndValidateRefusesABadAnswer() throws Exception {
        // -s stops after the interview, so the question is asked but no payload file is written.
        MainRunner r = install(product, "Bob\n1\n", "-c", "-s", "-u", "setup");
        assertTrue(r.output, r.output.contains("Name to greet"));
        assertFalse(new File(base, "setup/bin/hello.sh").exists());
        File answers = tmp.newFile("bad.cfg");
        Files.write(answers.toPath(), "HELLO_NAME=not a name!\n".getBytes());
        // -v checks the answers file given with -a before installing; a value with spaces and ! is
        // refused, and nothing is installed.
        r = install(product, null, "-i", "-v", "-u", "-a", answers.getPath(), "validated");
        assertTrue(r.output, r.output.contains("Bad answer for \"Name to greet \""));
        assertFalse(new File(base, "validated/bin/hello.sh").exists());
    }

    @Test
    public void reloadsAndDeletes() throws Exception {
        File home = installed("reloaded");
        // A deleted payload file must come back with -r; -x then removes both the script and the
        // generated configuration file.
        new File(home, "bin/hello.sh").delete();
        MainRunner r = install(product, null, "-i", "-r", "-u", "reloaded");
        assertTrue(r.output, r.output.contains("Re-deliver files for Hello World Completed Successfully"));
        assertTrue(new File(home, "bin/hello.sh").isFile());
        r = install(product, null, "-i", "-x", "-u", "reloaded");
        assertTrue(r.output, r.output.contains("Delete Hello World Completed Successfully"));
        assertFalse(new File(home, "bin/hello.sh").exists());
        assertFalse(new File(home, "etc/hello.conf").exists());
    }

    @Test
    public void installsAndRemovesAPatch() throws Exception {
        File home = installed("patched");
        // The patch jar installs onto an instance built from the base jar, and its script replaces
        // the original one.
        MainRunner r = install(patch, null, "-i", "-u", "patched");
        assertEquals(r.output, 0, r.status);
        assertTrue(read(new File(home, "bin/hello.sh")).contains("Hello again!"));
        // the backup goes under the instance, and GlobalPerms records the patch's PTs
        assertTrue(new File(home, "backup/install-2/HELLO-1.0.zip").isFile());
        // After the patch, the registry holds the PT value 1001, and a zip of the base SKU sits
        // under backup/install-2 in the instance.
        assertTrue(read(new File(home, "GlobalPerms")).contains("PT=\"1001\""));
        // -cx: choose Remove, then continue
        r = install(patch, "2\n1\n", "-c", "-x", "-u", "patched");
        // The input 2 then 1 drives the console back-out; success puts the base script back.
        assertTrue(r.output, r.output.contains("Back out a patch for Hello World Completed Successfully"));
        assertFalse(read(new File(home, "bin/hello.sh")).contains("Hello again!"));
    }

    @Test
    public void aPatchLeavesARegistryThatCannotBeReadAsItIs() throws Exception {
        // Truncates the instance's GlobalPerms registry to half its length. For example, a
        // 4000-byte file keeps its first 2000 characters, which is the same count when the text is
        // ASCII.
        File gp = new File(installed("unread"), "GlobalPerms");
        String half = read(gp).substring(0, (int) gp.length() / 2);
        Files.write(gp.toPath(), half.getBytes());
        // Installing the patch over the damaged registry must fail with status 1 and leave the
        // truncated file exactly as it was, so nothing is rewritten on this failure.
        assertEquals(1, install(patch, null, "-i", "-u", "unread").status);
        assertEquals(half, read(gp));
    }

    @Test
    public void installsABatchOfPatches() throws Exception {
        File home = installed("batch");
        File dir = tmp.newFolder("patches");
        // The batch folder holds only a copy of the patch jar; -b, run from the base product jar,
        // points at this folder.
        Files.copy(patch.toPath(), new File(dir, patch.getName()).toPath());
        // -b without -i asks before it installs: answer No
        install(product, "2\n", "-b", dir.getPath(), "-u", "batch");
        assertFalse(read(new File(home, "bin/hello.sh")).contains("Hello again!"));
        // With -i the batch installs without asking; leaving out the instance name after -u must
        // end with status 7.
        MainRunner r = install(product, null, "-b", dir.getPath(), "-i", "-u", "batch");
        assertTrue(r.output, r.output.contains("Completed batch install of patches for batch"));
        assertTrue(read(new File(home, "bin/hello.sh")).contains("Hello again!"));
        // -b with -i needs the instance
        assertEquals(7, install(product, null, "-b", dir.getPath(), "-i", "-u").status);
    }

    @Test
    public void viewsTheGlobalPerms() throws Exception {
        File home = installed("viewed");
        // With -c, -g shows the components of the instance's GlobalPerms; with no other switch it
        // lists PTs, and a plain install has none.
        MainRunner r = install(product, null, "-g", "-c", "viewed");
        assertTrue(r.output, r.output.contains("Component: Hello Hello World program"));
        // with no other switch it lists the PTs
        r = install(product, null, "-g", "viewed");
        assertTrue(r.output, r.output.contains("No PTs listed since last Service Pack"));
        // GPViewer can also be run straight from the installer jar's classpath on a GlobalPerms
        // file, and with -i it prints one line per installed SKU.
        r = MainRunner.java(tmp.getRoot(), null, null, "-cp", INSTALLER.getPath(), "com.lorrovia.install.GPViewer", "-i",
                new File(home, "GlobalPerms").getPath());
        assertTrue(r.output, r.output.contains("SKU = HELLO-1.0    Version = 1.0.0    Type = INSTALL"));
    }

    @Test
    public void aDescriptionWithAnAmpersandIsBuiltInstalledAndViewed() throws Exception {
        // The description is escaped as &amp; in the XML, and the view must show it decoded as a
        // single &.
        File perms = new File(tmp.getRoot(), "ampersand.xml");
        Files.write(perms.toPath(), read(new File(EXAMPLE, "hello.xml")).replace("Hello World program",
                "Hello &amp; goodbye program").getBytes());
        File out = tmp.newFolder("ampersand-packages");
        MainRunner r = builder(env("HELLO_SRC", new File(EXAMPLE, "payload").getPath()), "-p", out.getPath(),
                perms.getPath());
        assertEquals(r.output, 0, r.status);
        r = install(new File(out, "hello-1.0.jar"), null, "-i", "-u", "ampersand");
        assertEquals(r.output, 0, r.status);
        r = install(new File(out, "hello-1.0.jar"), null, "-g", "-c", "ampersand");
        assertTrue(r.output, r.output.contains("Component: Hello Hello & goodbye program"));
    }

    @Test
    public void launchHandsAClassNameOnAndElseStartsThePackageInstaller() throws Exception {
        // A first argument that names a class is run as a start class. JarStub refuses direct
        // execution, and an unknown name is reported. A switch such as -? falls through to the
        // package installer's usage text.
        MainRunner r = MainRunner.java(tmp.getRoot(), null, null, "-jar", INSTALLER.getPath(), "com.lorrovia.delivery.JarStub");
        assertTrue(r.output, r.output.contains("installer.jar: This jar is not intended for direct execution"));
        r = MainRunner.java(tmp.getRoot(), null, null, "-jar", INSTALLER.getPath(), "-?");
        assertTrue(r.output, r.output.contains("Install in GUI"));
        r = MainRunner.java(tmp.getRoot(), null, null, "-jar", INSTALLER.getPath(), "com.lorrovia.NoSuchClass");
        assertTrue(r.output, r.output.contains("Not a start class: com.lorrovia.NoSuchClass"));
    }

    @Test
    public void configReadsTheVariablesOfABatFile() throws Exception {
        File dir = tmp.newFolder("config");
        // Writes a .bat file with an @set line and a set line; the second line refers to GREETING
        // and to its own earlier value.
        Files.write(new File(dir, "config.bat").toPath(), "@set GREETING=hello\nset LAWPATH=%GREETING%;%LAWPATH%\n".getBytes());
        // Config runs in the folder that holds config.bat.
        MainRunner r = MainRunner.java(dir, null, null, "-cp", INSTALLER.getPath(), "com.lorrovia.install.Config");
        assertEquals(r.output, 0, r.status);
        // %GREETING% must be replaced by its value, hello, at the front of LAWPATH.
        assertTrue(r.output, r.output.contains("LAWPATH=hello;c:/home2;myJboss;,"));
    }

    @Test
    public void printEnvWritesTheEnvironmentAndJavaProperties() throws Exception {
        File log = new File(tmp.getRoot(), "env.log");
        // With -a, -j and -p followed by a log path, PrintEnv writes environment variables and
        // Java properties to that file, each as name = value.
        MainRunner r = MainRunner.java(tmp.getRoot(), null, env("HELLO_BASE", base.getPath()), "-cp", INSTALLER.getPath(),
                "com.lorrovia.install.PrintEnv", "-a", "-j", "-p", log.getPath());
        assertEquals(r.output, 0, r.status);
        String printed = read(log);
        assertTrue(printed, printed.contains(" HELLO_BASE = " + base.getPath()));
        assertTrue(printed, printed.contains(" java.home = "));
    }

    @Test
    public void setToPermsReappliesTheModes() throws Exception {
        File home = installed("reset");
        File script = new File(home, "bin/hello.sh");
        // Clears execute permission for every user, so only reapplying the recorded modes can
        // bring it back.
        script.setExecutable(false, false);
        // SetToPerms takes the registry, a component name and 1. The expected rwxr-xr-x is mode
        // 755, the mode the report lists for the script, not the rwxr-x--- seen right after
        // install.
        MainRunner r = MainRunner.java(tmp.getRoot(), null, null, "-cp", INSTALLER.getPath(), "com.lorrovia.install.SetToPerms",
                new File(home, "GlobalPerms").getPath(), "Hello", "1");
        assertEquals(r.output, 0, r.status);
        assertEquals("rwxr-xr-x", mode(script));
    }

    @Test
    public void splashBaseWritesASplashImage() throws Exception {
        File image = new File(tmp.getRoot(), "splash.gif");
        // Headless mode lets the image be drawn with no display attached.
        MainRunner r = MainRunner.java(tmp.getRoot(), null, null, "-Djava.awt.headless=true", "-cp", INSTALLER.getPath(),
                "com.lorrovia.delivery.swingui.SplashBase", "1.0", "Hello World", "Lorrovia", image.getPath());
        assertEquals(r.output, 0, r.status);
        // Only the width is checked, and it must be 600 pixels.
        assertEquals(600, ImageIO.read(image).getWidth());
    }
}
