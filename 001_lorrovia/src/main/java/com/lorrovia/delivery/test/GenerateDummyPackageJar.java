package com.lorrovia.delivery.test;

import com.lorrovia.delivery.metadata.DecoratedTag;
import com.lorrovia.delivery.metadata.bindings.Do;
import com.lorrovia.delivery.metadata.bindings.Item;
import com.lorrovia.delivery.metadata.bindings.Product;
import com.lorrovia.delivery.metadata.bindings.Productmetadata;
import com.lorrovia.delivery.metadata.bindings.Tag;
import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * Given a metadata file, build a package from synthetic data.
 *
 */
public class GenerateDummyPackageJar {
	/**
	 * This output name is used when -o is not given.
	 */
	private static String DEFAULT_PACKAGE = "TestPackage.jar";
    /** Full qualified name of the package containing JAXB binding classes. */
    public static final String BINDING_PACKAGE = "com.lorrovia.delivery.metadata.bindings";

    /** Name of the metadata file within a package. */
    private static final String METADATA_FILENAME = "release.xml";

    private File xmlFile = null;
    final Lorem generator = new Lorem();

    /** Names of the entries written into the jar, so that a later release's update is not written twice. */
    private final Set<String> jarEntries = new HashSet<String>();

    /**
     * Simple constructor for GenerateDummyPackageJar.
     * @param metadataFile The metadata for the file to build.
     * @throws FileNotFoundException if the metdataFile cannot be read for some reason.
     */
    public GenerateDummyPackageJar(File metadataFile) throws FileNotFoundException {
        // Fails early if the metadata cannot be read, before any generation starts.
        if (metadataFile.exists() && metadataFile.canRead()) {
            this.xmlFile = metadataFile;
        } else {
            throw new FileNotFoundException(metadataFile.getPath());
        }
    }

    /**
     * Display a simple usage hint to the user.
     */
    public static void usage() {
        System.out.println("Usage:  Create a receiveable package with synthetic content from a metadata definition");
        System.out.println("Syntax: GenerateDummyPackageJar [-f] [-o package.jar] [-r receipt.jar] [-l one-jar.jar] metadata.xml");
        // Exits with status 1. Code that calls usage() never continues past it.
        System.exit(1);
    }

    /**
     * Program that, given a metadata definition, will build a jar containing dummy artifacts (files and directories that do
     * not really contain anything useful) for that file).  The jar will contain a release.xml, receipt.jar and scaffolding
     * needed to deploy the package using one-jar.
     * 
     * @param args
     *            {@code [-f] [-o output] [-r receipt.jar] [-l one-jar.jar]} {@code metadata.xml}
     */
    public static void main(String[] args) {
        JarOutputStream jar = null;

        Options options;
        CommandLineParser parser;
        CommandLine line;

        parser = new PosixParser();
        options = new Options();
        Option optionForce = new Option("f", "force", false,
                "Force the creation of the package even if the output jar exists.");
        optionForce.setArgName("force");
        optionForce.setRequired(false);
        options.addOption(optionForce);

        Option optionOutput = new Option("o", "output", true,
            "This is the filename into which the package will be created.  If not specified, " + DEFAULT_PACKAGE
                + " will be used.");
        optionOutput.setArgName("output");
        optionOutput.setRequired(false);
        options.addOption(optionOutput);

        Option optionReceipt = new Option("r", "receipt", true,
            "The receipt jar to include in the package.  If omitted, the receipt.jar in the jar containing "
            + "GenerateDummyPackageJar will be used.  If that does not exist, a file named \"receipt.jar\" "
            + "in the current directory will be used.  Otherwise, no receipt.jar will be included.");
        optionReceipt.setArgName("receipt");
        optionReceipt.setRequired(false);
        options.addOption(optionReceipt);

        Option optionClassLoader = new Option("l", "classloader", true,
            "The one-jar classloader jar to include in the package.  If omitted, the one-jar-boot.jar in the jar "
            + "containing GenerateDummyPackageJar will be used.  If that does not exist, a file named "
            + "\"one-jar-boot.jar\" in the current directory will be used.  Otherwise, no one-jar-boot.jar or "
            + "associated structure will be included.");
        optionClassLoader.setArgName("classloader");
        optionClassLoader.setRequired(false);
        options.addOption(optionClassLoader);

        try {
            line = parser.parse(options, args);
        } catch (ParseException e) {
            System.err.println("Unexpected exception: " + e.getMessage());
            // usage() exits, but this return lets the compiler see that line is assigned below.
            usage();
            return;
        }

        // Seen the force argument?
        boolean force = line.hasOption('f');

        // See if we have an output package name provided...
        String packageName = line.hasOption('o') ? line.getOptionValue('o') : DEFAULT_PACKAGE;
        
        // See if we have a receipt.jar specified as an option.
        File receiptFile = line.hasOption('r') ? new File(line.getOptionValue('r')) : null;

        // See if we have a one-jar.jar specified as an option.
        File oneJarFile = line.hasOption('l') ? new File(line.getOptionValue('l')) : null;

        // Snag the base parameter.  This is the metadata file and it is mandatory.
        String[] params = line.getArgs();
        // Exactly one positional argument, the metadata file, is accepted. Any other count exits
        // via usage().
        if (params.length != 1) {
            usage();
        }

        File packageXml = new File(params[0]);
        File packageRoot = new File(packageName);

        // If the output already exists and -f is absent, usage() ends the program.
        if (packageRoot.exists() && !force) {
            System.out.println("Package " + packageRoot.getName() + " exists and force not specified.");
            GenerateDummyPackageJar.usage();
        }

        try {
            // FileOutputStream truncates an existing file. With -f, the old package is replaced,
            // not appended to.
            jar = new JarOutputStream(new FileOutputStream(packageRoot));

            GenerateDummyPackageJar generator = new GenerateDummyPackageJar(packageXml);

            /*  Generate the actual package.  */
            generator.generate(jar);

            // receipt.jar is stored whole as the single entry main/receipt.jar. By contrast,
            // one-jar-boot.jar is unpacked into the package root.
            String jarName = "receipt.jar";
            if (receiptFile == null) {
                // Now, add the receipt.jar.  Look for it in the jar we were loaded from; otherwise
                // fall back to a receipt.jar in the current directory.
                File container = findJarFile(jarName);
                if (container == null) {
                    File rj = new File(jarName);
                    if (rj.exists()) {
                        System.out.println("Taking " + jarName + " from " + rj.getAbsolutePath());
                        copyin(jar, "main/receipt.jar", rj);
                    }
                }
                else {
                    System.out.println("Taking " + jarName + " from " + container.getAbsolutePath());
                    // Copies only the receipt.jar entry out of the containing jar, under the new
                    // name main/receipt.jar.
                    copyin(jar, "main/receipt.jar", new JarInputStream(new FileInputStream(container)), jarName);
                }
            }
            else {
                System.out.println("Taking " + jarName + " from " + receiptFile.getAbsolutePath());
                copyin(jar, "main/receipt.jar", receiptFile);
            }

            jarName = "one-jar-boot.jar";
            if (oneJarFile == null) {
                // Now, if we haven't specified a one-jar.jar, then attempt to find one and shove
                // it into the package.
                File container = findJarFile(jarName);
                if (container == null) {
                    File ojar = new File(jarName);
                    if (ojar.exists()) {
                        System.out.println("Taking " + jarName + " from " + ojar.getAbsolutePath());
                        // Every entry of one-jar-boot.jar is copied into the package at the same
                        // names.
                        copyin(jar, new JarInputStream(new FileInputStream(ojar)));
                    }
                }
                else {
                    System.out.println("Taking " + jarName + " from " + container.getAbsolutePath());
                    // Extracts the nested one-jar-boot.jar from the containing jar and then
                    // unpacks its entries into the package.
                    copyin(jar, new JarInputStream(new FileInputStream(container)), jarName);
                }
            }
            else {
                System.out.println("Taking " + jarName + " from " + oneJarFile.getAbsolutePath());
                copyin(jar, new JarInputStream(new FileInputStream(oneJarFile)));
            }
            
        } catch (JAXBException e) {
            e.printStackTrace();
            System.exit(1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            System.exit(1);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.exit(1);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        } finally {
            if (jar != null) {
                // Closing the stream writes the end of the zip structure. Without it, the output
                // is not a readable jar.
                try {
                    jar.close();
                } catch (IOException e) {
                    /*  Ignore.  */
                }
            }
        }
    }


    /**
     * Given the name of a target file, attempt to determine if we were loaded from a jar file that has
     * the target. If so, return the jar file.
     * @param target the name of the file we are looking for.
     * @return a reference to the jar we were loaded from, or null if we can't find one containing a reference to target.
     * @throws UnsupportedEncodingException 
     */
    private static File findJarFile(String target) throws UnsupportedEncodingException {
        // Looks up target through the class loader. When it lies in a jar, the URL path has the
        // form "file:/dir/app.jar!/target".
        ClassLoader loader = GenerateDummyPackageJar.class.getClassLoader();
        URL resource = loader.getResource(target);
        if (resource != null) {
            String path = resource.getPath();
            int offset;
            // Strips the "file:" prefix. For "file:/usr/x.jar!/t", offset 5 leaves "/usr/x.jar".
            // On Windows, "file:/c:/x.jar!/t" with offset 6 leaves "c:/x.jar".
            if (OsUtil.isWin()) {
                // c:/foo/bar/baz...
                offset = 6;
            } else {
                // /usr/local...
                offset = 5;
            }
            // This assumes the resource lies inside a jar, so the path holds a '!' separating jar
            // from entry. Decoding turns escapes such as %20 back into spaces.
            return new File(URLDecoder.decode(path.substring(offset, path.indexOf("!")),"UTF-8"));
        }
        return null;
    }

    /**
     * Copy a file from a normal filesystem file into a jar structure.
     * 
     * @param jar The destination jar.
     * @param target The name to give to the file source within the target jar.
     * @param source The file to copy into the target jar.
     * @throws IOException
     */
    private static void copyin(JarOutputStream jar, String target, File source) throws IOException {
        // Reports the missing source before an entry is opened in the target jar.
        if (!source.exists()) {
            throw new FileNotFoundException(source.getPath());
        }

        JarEntry entry = new JarEntry(target);
        InputStream from = new FileInputStream(source);
        byte buffer[] = new byte[40960];

        try {
            jar.putNextEntry(entry);
            int len;
            while ((len=from.read(buffer)) > 0) {
                jar.write(buffer,0,len);
            }
        } finally {
            // The entry is closed even if reading fails, so the jar stream is ready for the next
            // entry.
            from.close();
            jar.closeEntry();
        }
    }

    /**
     * Copy a file from another jar container to a jar stream.
     * 
     * @param jar The destination.
     * @param target The name to give to the file source within the target jar.
     * @param container The container from which source is to be gotten.
     * @param source The name of the file within the container to be gotten.
     * @throws IOException 
     */
    private static void copyin(JarOutputStream jar, String target, JarInputStream container, String source)
                    throws IOException {
        boolean found = false;
        // Scans entries in order until the named one is found. The named entry must exist in the
        // container.
        while (!found) {
            JarEntry entry = container.getNextJarEntry();
            if (source.equals(entry.getName())) {
                byte[] buffer = new byte[40960];
                try {
                    JarEntry targetEntry = new JarEntry(target);
                    jar.putNextEntry(targetEntry);
                    int len;
                    // JarInputStream.read returns -1 at the end of the current entry, so only this
                    // entry is copied.
                    while ((len = container.read(buffer)) > 0) {
                        jar.write(buffer, 0, len);
                    }
                } finally {
                    jar.closeEntry();
                    found = true;
                }
            }
        }
    }
    
    /**
     * Copy an entire container into the given jar.
     * 
     * @param jar The destination.
     * @param source The container to be copied.
     */
    private static void copyin(JarOutputStream jar, JarInputStream source) {
        // JarInputStream reads the manifest itself and does not return it as an entry, so a source
        // manifest is not copied.
        boolean finished = false;
        while (!finished) {
            byte[] buffer = new byte[40960];
            try {
                JarEntry sourceEntry = source.getNextJarEntry();
                if (sourceEntry == null) {
                    finished = true;
                    break;
                }
                JarEntry targetEntry = new JarEntry(sourceEntry.getName());
                jar.putNextEntry(targetEntry);
                // For a JarInputStream, available() drops to 0 once the current entry is
                // exhausted. That bounds this loop to one entry.
                while (source.available() > 0) {
                    int len = source.read(buffer);
                    if (len > 0) {
                        jar.write(buffer, 0, len);
                    }
                }
                jar.closeEntry();
            } catch (IOException e) {
               finished = true;
            }
        }
    }
    
    /**
     * Given a containter, grab the named file and plug it into our target.
     * 
     * @param jar The destination.
     * @param container The source jar from which file is to be obtained.
     * @param name The name of the file within the container to obtain.
     * @throws IOException 
     */
    private static void copyin(JarOutputStream jar, JarInputStream container, String name) throws IOException {
        // The nested jar is read fully into memory, then reopened as its own JarInputStream so its
        // entries can be expanded.
        ByteArrayOutputStream jarBuffer = new ByteArrayOutputStream();
        boolean found = false;
        while (!found) {
            JarEntry entry = container.getNextJarEntry();
            if (name.equals(entry.getName())) {
                byte[] buffer = new byte[40960];
                try {
                    int len;
                    while ((len = container.read(buffer)) > 0) {
                        jarBuffer.write(buffer, 0, len);
                    }
                } finally {
                    found = true;
                    // In the finally block, the buffered bytes are expanded even if reading
                    // stopped early.
                    copyin(jar, new JarInputStream(new ByteArrayInputStream(jarBuffer.toByteArray())));
                }
            }
        }
    }
    
    /**
     * Generate files for the given product and release.
     * 
     * @param root The source directory into which files will be copied.
     * @param force True will cause the copy to proceed even if the root directory already exists.
     * @throws JAXBException if the metadata cannot be parsed.
     * @throws IOException  if the copy cannot be completed.
     */
    public void generate(File root, boolean force) throws FileNotFoundException, IOException, JAXBException {
        // As in GenerateDummyPackage, an existing directory is reused only with force, and
        // existing files are kept.
        if (root.exists()) {
            if (!root.isDirectory()) {
                throw new FileNotFoundException("The proposed root exists and is not a directory: " + root.getPath());
            } else if (!force) {
                throw new FileNotFoundException("Root directory already exists: " + root.getPath());
            }
        }
        createOneDirectory(root);
        // The first stream is consumed by the verbatim copy, so a fresh stream is opened for
        // parsing.
        InputStream mdStream = new FileInputStream(this.xmlFile);
        Util.copyFile(mdStream, new File(root, METADATA_FILENAME));
        mdStream.close();

        mdStream = new FileInputStream(this.xmlFile);
        JAXBContext jc = JAXBContext.newInstance(BINDING_PACKAGE, this.getClass().getClassLoader());
        Unmarshaller unmarshaller = jc.createUnmarshaller();

        Productmetadata md = (Productmetadata) unmarshaller.unmarshal(mdStream);
        for (Product p : md.getProduct()) {
            genProd(root, p);
        }
    }

    /**
     * Generate dummy content for the package seeded by the metadata in this.xmlFile.
     *
     * @param jar
     *            where to put the dummy content
     * @throws FileNotFoundException
     * @throws IOException
     * @throws JAXBException
     */
    public void generate(JarOutputStream jar) throws FileNotFoundException, IOException, JAXBException {
        ByteArrayOutputStream metaBytes;

        // Holds the re-marshalled metadata before it is written as a jar entry.
        metaBytes = new ByteArrayOutputStream();

        InputStream mdStream = new FileInputStream(xmlFile);
        JAXBContext jc = JAXBContext.newInstance(BINDING_PACKAGE, this.getClass().getClassLoader());
        Unmarshaller unmarshaller = jc.createUnmarshaller();

        Productmetadata md = (Productmetadata) unmarshaller.unmarshal(mdStream);

        // release.xml in the jar is JAXB's formatted re-serialisation of the parsed metadata, not
        // a byte copy of the input file.
        Marshaller m = jc.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        m.marshal(md, metaBytes);

        // The metadata goes in as the first entry, at the jar root.
        JarEntry meta = new JarEntry(METADATA_FILENAME);
        jar.putNextEntry(meta);
        jar.write(metaBytes.toByteArray());
        jar.closeEntry();
        metaBytes.close();

        for ( Product p : md.getProduct() ) {
            genProd(jar, p);
        }
    }

    /**
     * Generate one product, all releases specified in the product's metadata.
     * 
     * @param root
     *            The directory in which the product is created.
     * @param p
     *            The JAXB container using which the product is constructed.
     * @throws IOException
     */
    protected void genProd(File root, Product p) throws IOException {
        File pDir = new File(root, p.getName());
        if (!pDir.isDirectory()) {
            createOneDirectory(pDir);
        }
        for (Tag t : p.getTag()) {
            genRelease(pDir, t);
        }
    }

    /**
     * Generate one product, all releases specified in the product's metadata.
     *
     * @param jar
     *            The jar in which the product is created.
     * @param p
     *            The JAXB container using which the product is constructed.
     * @throws IOException
     */
    protected void genProd(JarOutputStream jar, Product p) throws IOException {
        // Releases are not given their own directory in the jar. Items from all releases of a
        // product share the prefix productName/.
        for (Tag t : p.getTag()) {
            genRelease(jar, p.getName(), t);
        }
    }

    /**
     * Generate additions, updates and removes for a single release element.
     * @param jar where to place the release content
     * @param productName product name of the product from which this release stems
     * @param t the release itself
     * @throws IOException if the content cannot be written for some reason
     */
    protected void genRelease(JarOutputStream jar, String productName, Tag t) throws IOException {
        DecoratedTag release = new DecoratedTag(t);

        for ( Do action : release.getDo() ) {
            switch ( action.getAction() ) {
                case ADD:    genAdditions(jar, productName, action.getItem()); break;
                case UPDATE: genUpdates(jar, productName, action.getItem());   break;
                case REMOVE: genRemoves(jar, productName, action.getItem());   break;
            }
        }
    }

    /**
     * Generate additions, updates and removes for a single release element.
     * @param root
     * @param t
     *             Tag element containing the elements listed in this releaase.
     * @throws IOException
     */
    protected void genRelease(File root, Tag t) throws IOException {
        DecoratedTag release = new DecoratedTag(t);
        File rDir = new File( root, release.directoryName() );
        if (!rDir.isDirectory()) {
            createOneDirectory(rDir);
        }
        for (Do action : release.getDo()) {
            switch (action.getAction()) {
                case ADD:
                    genAdditions(rDir, action.getItem());
                    break;
                case UPDATE:
                    genUpdates(rDir, action.getItem());
                    break;
                case REMOVE:
                    genRemoves(rDir, action.getItem());
                    break;
            }
        }
    }

    /**
     * File generation routines for the set of additions.
     * @param jar
     * @param productName
     * @param items
     * @throws IOException
     */
    protected void genAdditions(JarOutputStream jar, String productName, List<Item> items) throws IOException {
        for ( Item item : items ) {
            switch ( item.getType() ) {
                case FILE:
                    // Entry names take the form productName/itemName. For example, product "p" and
                    // item "a/b.txt" give "p/a/b.txt".
                    createOneJarEntry(jar, productName + "/" + item.getName());
                    break;
                case DIRECTORY:
                    // A trailing slash marks a directory entry in a zip.
                    createOneJarEntry(jar, productName + "/" + item.getName() + "/");
                    break;
            }
        }
    }


    /**
     * File generation routines for the set of additions.
     * @param root
     * @param items
     * @throws IOException
     */
    protected void genAdditions(File root, List<Item> items) throws IOException {
        for ( Item item : items ) {
            File artefact = new File(root, item.getName());
            switch ( item.getType() ) {
                case FILE:
                    createOneFile(artefact);
                    break;
                case DIRECTORY:
                    createOneDirectory(artefact);
                    break;
            }
        }
    }

    /**
     * File generation routines for the set of updates.
     * @param root
     * @param items
     * @throws IOException
     */
    protected void genUpdates(File root, List<Item> items) throws IOException {
        for ( Item item : items )
            createOneFile(new File(root, item.getName()));
    }

    /**
     * File generation routines for the set of updates.
     * @param jar
     * @param productName
     * @param items
     * @throws IOException
     */
    protected void genUpdates(JarOutputStream jar, String productName, List<Item> items) throws IOException {
        // An item already written by an earlier release is skipped by createOneJarEntry. The first
        // version written is kept.
        for ( Item item : items )
            createOneJarEntry(jar,productName + "/" + item.getName());
    }

    /**
     * File generation routines for the set of removes.
     * @param root
     * @param items
     */
    protected void genRemoves(File root, List<Item> items) {
        for ( Item item : items )
            removeOneFile(new File(root, item.getName()));
    }

    /**
     * File generation routines for the set of removes.
     * @param jar
     * @param productName
     * @param items
     */
    protected void genRemoves(JarOutputStream jar, String productName, List<Item> items) {
        // Has no effect on the jar, since removeOneJarEntry does nothing.
        for ( Item item : items )
            removeOneJarEntry(jar,productName + "/" + item.getName());
    }

    /**
     * Write one file in the path (if it does not already exist).
     *
     * @param path
     *            Path to file.
     * @throws IOException
     */
    private void createOneFile(File path) throws IOException {
        // An existing file is left as it is, so an update does not rewrite it.
        if ( !path.exists() ) {
            createOneDirectory(path.getParentFile());

            String content = path.getName() + "\n" + this.generator.getRandomFirstParagraph(5)
                             + this.generator.getRandomMultipleRandomParagraphs(12, 20);
            FileWriter fileStream = new FileWriter(path);
            fileStream.write(content);
            fileStream.close();
        }
    }

    /**
     * Place the named file wth some dummy content into a jar/zip container.
     * @param jar  the container in which to create the file.
     * @param path the name of the file to create.
     * @throws IOException if we cannot create the actual file.
     */
    private void createOneJarEntry(JarOutputStream jar, String path) throws IOException {
        // Set.add returns false for a name already written. This stops a duplicate entry, which
        // ZipOutputStream would reject with a ZipException.
        if (!jarEntries.add(path)) {
            return;
        }
        JarEntry entry = new JarEntry(path);
        // The entry name is the first line, followed by random text.
        String content = path + "\n" + this.generator.getRandomFirstParagraph(5)
                         + this.generator.getRandomMultipleRandomParagraphs(12, 20);
        jar.putNextEntry(entry);
        // getBytes() uses the platform default charset.
        jar.write(content.getBytes());
        jar.closeEntry();
    }

    /**
     * Remove a file.
     *
     * @param path
     */
    private void removeOneFile(File path) {
        if ( path.exists() )
            path.delete();

    }

    /**
     * Removing an entry from a jar being written is not possible, so this does nothing.
     *
     * @param jar
     * @param path
     */
    private void removeOneJarEntry(JarOutputStream jar, String path) {
    }

    /**
     * Create a directory or make sure it exists.
     *
     * @param dir
     * @throws FileNotFoundException
     */
    private void createOneDirectory(File dir) throws FileNotFoundException {
        if ( !dir.isDirectory() ) {
            // mkdirs can return false even when the directory exists afterwards. Success is judged
            // by checking isDirectory again.
            dir.mkdirs();
            if ( !dir.isDirectory() )
                throw new FileNotFoundException("Cound not create directory " + dir.getPath());
        }
    }
}
