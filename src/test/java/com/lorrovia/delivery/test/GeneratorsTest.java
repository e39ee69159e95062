/*
 * Generates a package shell once for the whole class and checks the generators that read its
 * release.xml. The @BeforeClass method runs GeneratePackageShell in a shared temporary folder,
 * copies release.xml out of the zip and unmarshals it into the static release. The tests use that
 * object to look up product, tag and item names. The tree and jar tests run their generators over
 * the same release.xml and write into the same folder. They also expect the receipt and boot jars
 * under fixed names, so every test depends on shell() having run first.
 */
package com.lorrovia.delivery.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrovia.MainRunner;
import com.lorrovia.delivery.metadata.bindings.Do;
import com.lorrovia.delivery.metadata.bindings.Item;
import com.lorrovia.delivery.metadata.bindings.ItemType;
import com.lorrovia.delivery.metadata.bindings.Product;
import com.lorrovia.delivery.metadata.bindings.Productmetadata;
import com.lorrovia.delivery.metadata.bindings.Tag;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBContext;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The package shell, and the folder tree and jar built from its release.xml.
 */
public class GeneratorsTest {

    /**
     * A class rule makes one folder for all tests and deletes it only after the last one, which
     * lets pkg.zip and release.xml be shared.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This is set once in shell() and read by every test, and also by makeJar.
     */
    static File dir;
    /**
     * This is the unmarshalled release.xml, which the tests use to predict which entries and files
     * must exist.
     */
    static Productmetadata release;

    /** GeneratePackageShell writes the package; its release.xml is read back through the bindings. */
    @BeforeClass
    public static void shell() throws Exception {
        dir = tmp.getRoot();
        // The generator writes pkg.zip relative to its working folder, which is dir.
        MainRunner r = MainRunner.run(dir, null, null, GeneratePackageShell.class.getName(), "pkg.zip");
        assertEquals(r.output, 0, r.status);
        try (ZipFile zip = new ZipFile(new File(dir, "pkg.zip"))) {
            // Files.copy fails if the target already exists, and this is safe only because the
            // class setup runs once per class.
            Files.copy(zip.getInputStream(zip.getEntry("release.xml")), new File(dir, "release.xml").toPath());
        }
        // The JAXB context is built for the root type Productmetadata only, and the result is cast
        // back to that type.
        release = (Productmetadata) JAXBContext.newInstance(Productmetadata.class)
            .createUnmarshaller().unmarshal(new File(dir, "release.xml"));
    }

    /** The metadata matches the payload: every file is in the zip, and md5 hashes are those of the content. */
    @Test
    public void shellPackageMatchesItsMetadata() throws Exception {
        // The shell is expected to hold three products, and the second one names a base release.
        assertEquals(3, release.getProduct().size());
        assertEquals("present-rel", release.getProduct().get(1).getBaseRelease());
        // The seventh tag of the first product is the one checked in detail, and it carries eight
        // dependencies.
        Tag tag = release.getProduct().get(0).getTag().get(6);
        assertEquals(4 + 4, tag.getDependency().size());
        int hashed = 0;
        try (ZipFile zip = new ZipFile(new File(dir, "pkg.zip"))) {
            for (Item item : tag.getDo().get(0).getItem()) {
                // Entries are stored under the path product/tag/item, with the product fixed as
                // TestProduct0.
                ZipEntry e = zip.getEntry("TestProduct0/" + tag.getName() + "/" + item.getName());
                // Only FILE items must appear as zip entries; directory items are not looked up.
                if (item.getType() == ItemType.FILE) {
                    assertNotNull(item.getName(), e);
                    // Items without an md5 value are still required to exist, but they are not
                    // hashed or counted.
                    if (item.getMd5Hash() != null) {
                        // The whole entry is read into memory before it is hashed.
                        byte[] md5 = MessageDigest.getInstance("MD5").digest(zip.getInputStream(e).readAllBytes());
                        // BigInteger(1, ...) treats the digest as positive, and %032x pads it to
                        // 32 hex digits, so a digest whose first byte is 0x0a prints as "0a..."
                        // and not "a...".
                        assertEquals(item.getMd5Hash(), String.format("%032x", new BigInteger(1, md5)));
                        hashed++;
                    }
                }
            }
        }
        // Exactly 40 files of this tag must carry a hash that matches their content.
        assertEquals(40, hashed);
    }

    /** GenerateDummyPackage lays every item of every release out under product/release, with lorem content. */
    @Test
    public void dummyTreeFromReleaseXml() throws Exception {
        // The two arguments are the metadata file and the root folder, both relative to dir.
        MainRunner r = MainRunner.run(dir, null, null, GenerateDummyPackage.class.getName(), "release.xml", "tree");
        assertEquals(r.output, 0, r.status);
        for (Product p : release.getProduct()) {
            for (Tag t : p.getTag()) {
                for (Do d : t.getDo()) {
                    for (Item item : d.getItem()) {
                        // Every item of every tag is laid out under tree/product/tag/item.
                        File f = new File(dir, "tree/" + p.getName() + "/" + t.getName() + "/" + item.getName());
                        // A FILE item must be a regular file; every other item type must be a
                        // directory.
                        assertTrue(f.getPath(), item.getType() == ItemType.FILE ? f.isFile() : f.isDirectory());
                    }
                }
            }
        }
        // This is one generated file from the third product, chosen to check the content format.
        String text = new String(Files.readAllBytes(new File(dir, "tree/TestProduct2/Rel0015/basedir/dir4202/file4203.txt").toPath()));
        // Generated content starts with the file's own name on the first line, followed by the
        // lorem text.
        assertTrue(text, text.startsWith("file4203.txt\nLorem ipsum dolor sit amet"));
        // The metadata file is copied into the root of the tree as well.
        assertTrue(new File(dir, "tree/release.xml").isFile());
        // a second run into the same root stops, unless forced
        assertEquals(2, MainRunner.run(dir, null, null, GenerateDummyPackage.class.getName(), "release.xml", "tree").status);
        // With -f the run over the existing tree goes ahead and ends with status 0.
        assertEquals(0, MainRunner.run(dir, null, null, GenerateDummyPackage.class.getName(), "-f", "release.xml", "tree").status);
    }

    /** GenerateDummyPackageJar: metadata, content, the receipt jar as main/receipt.jar and the boot jar's entries. */
    @Test
    public void dummyJarFromReleaseXml() throws Exception {
        // Each jar holds a single entry whose content is the jar's own file name, so its size is
        // known and small.
        makeJar("receipt.jar", "com/example/Receipt.txt");
        makeJar("boot.jar", "com/simontuffs/onejar/Boot.txt");
        // The arguments are -o for the output jar, -r for the receipt jar, -l for the boot jar,
        // and then the metadata file.
        MainRunner r = MainRunner.run(dir, null, null, GenerateDummyPackageJar.class.getName(),
            "-o", "out.jar", "-r", "receipt.jar", "-l", "boot.jar", "release.xml");
        assertEquals(r.output, 0, r.status);
        try (ZipFile jar = new ZipFile(new File(dir, "out.jar"))) {
            // The metadata sits at the root of the jar, next to the product folders.
            assertNotNull(jar.getEntry("release.xml"));
            assertNotNull(jar.getEntry("TestProduct0/basedir/dir0000/file0001.bin"));
            // The size of the entry equals the length of receipt.jar on disk, so the receipt jar
            // is stored whole under main/ and not unpacked.
            assertEquals(new File(dir, "receipt.jar").length(), jar.getEntry("main/receipt.jar").getSize());
            // The boot jar's entries are copied into the output jar at their own paths.
            assertNotNull(jar.getEntry("com/simontuffs/onejar/Boot.txt"));
        }
        // a later release updates a file that an earlier one added: the jar holds it once
        Files.write(new File(dir, "update.xml").toPath(), ("<productmetadata type=\"package\"><product name=\"P\">"
            + "<tag name=\"R1\"><do action=\"add\"><item name=\"a.txt\" type=\"file\"/></do></tag>"
            + "<tag name=\"R2\"><do action=\"update\"><item name=\"a.txt\" type=\"file\"/></do></tag>"
            + "</product></productmetadata>").getBytes());
        // The update metadata has one product, P, whose release R2 updates a.txt, which release R1
        // added.
        r = MainRunner.run(dir, null, null, GenerateDummyPackageJar.class.getName(),
            "-o", "update.jar", "-r", "receipt.jar", "-l", "boot.jar", "update.xml");
        // Exit status 0 shows that the same file coming from two releases does not stop the build.
        assertEquals(r.output, 0, r.status);
        try (ZipFile jar = new ZipFile(new File(dir, "update.jar"))) {
            // Here the entry is P/a.txt with no tag folder in the path, unlike the
            // TestProduct0/basedir/... entries of the shell package.
            assertNotNull(jar.getEntry("P/a.txt"));
        }
    }

    /** With no receipt jar or boot jar given or found, the jar is made without them. */
    @Test
    public void dummyJarWithoutReceiptOrBootJar() throws Exception {
        // A fresh folder holds only release.xml, so the receipt.jar and boot.jar that makeJar left
        // in dir cannot be found from here.
        File alone = tmp.newFolder("alone");
        Files.copy(new File(dir, "release.xml").toPath(), new File(alone, "release.xml").toPath());
        MainRunner r = MainRunner.run(alone, null, null, GenerateDummyPackageJar.class.getName(),
            "-o", "out.jar", "release.xml");
        // Exit status 0 shows that neither the receipt jar nor the boot jar is required.
        assertEquals(r.output, 0, r.status);
        try (ZipFile jar = new ZipFile(new File(alone, "out.jar"))) {
            assertNotNull(jar.getEntry("release.xml"));
            // With no receipt jar, no main/receipt.jar entry is written.
            assertNull(jar.getEntry("main/receipt.jar"));
        }
    }

    /** A missing argument gives the usage text. */
    @Test
    public void usage() throws Exception {
        // Both argument lists lack the package root folder, with and without -f.
        for (String[] args : new String[][] { { "release.xml" }, { "-f", "release.xml" } }) {
            MainRunner r = MainRunner.run(dir, null, null, GenerateDummyPackage.class.getName(), args);
            // A missing argument gives status 1 and output that starts with the usage line.
            assertEquals(r.output, 1, r.status);
            assertTrue(r.output, r.output.startsWith("GenerateDummyPackage metadata.xml package_root_directory"));
        }
        // -o is given, but no metadata file follows it.
        MainRunner r = MainRunner.run(dir, null, null, GenerateDummyPackageJar.class.getName(), "-o", "none.jar");
        assertEquals(1, r.status);
        assertTrue(r.output, r.output.contains("Syntax: GenerateDummyPackageJar [-f]"));
        // This run gives two zip names where the syntax allows one.
        r = MainRunner.run(dir, null, null, GeneratePackageShell.class.getName(), "a.zip", "b.zip");
        assertEquals(1, r.status);
        assertTrue(r.output, r.output.startsWith("Usage: GeneratePackageShell"));
    }

    /**
     * The file is written into the shared dir, where the jar-generator runs look for it.
     */
    private static void makeJar(String name, String entry) throws Exception {
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, name)))) {
            jar.putNextEntry(new ZipEntry(entry));
            // No manifest is passed to JarOutputStream, so the jar holds only the single entry
            // added here.
            jar.write(name.getBytes());
        }
    }
}
