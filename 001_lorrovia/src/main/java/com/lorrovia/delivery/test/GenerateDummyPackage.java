package com.lorrovia.delivery.test;

import com.lorrovia.delivery.metadata.DecoratedTag;
import com.lorrovia.delivery.metadata.bindings.Do;
import com.lorrovia.delivery.metadata.bindings.Item;
import com.lorrovia.delivery.metadata.bindings.Product;
import com.lorrovia.delivery.metadata.bindings.Productmetadata;
import com.lorrovia.delivery.metadata.bindings.Tag;
import com.lorrovia.delivery.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * Given a metadata file, build a package from synthetic data.
 *
 */
public class GenerateDummyPackage {
    /** Full qualified name of the package containing JAXB binding classes. */
    public static final String BINDING_PACKAGE = "com.lorrovia.delivery.metadata.bindings";

    private File xmlFile = null;
    final Lorem generator = new Lorem();
    
    /**
     * Simple constructor.
     * @param metadataFile
     */
    public GenerateDummyPackage(File metadataFile) {
        this.xmlFile = metadataFile;
    }

    /**
     * Stand alone program to generate a package.
     * 
     * @param args
     */
    public static void main(String[] args) {

        // With -f as the first argument, two more arguments must follow, so three are needed in
        // all.
        if (args.length < 2 || (args.length < 3 && args[0].equals("-f"))) {
            System.out.println("GenerateDummyPackage metadata.xml package_root_directory");
            System.exit(1);
        }
        
        int argp = 0;
        boolean force;
        // The -f flag is only recognised as the very first argument.
        if (args[0].equals("-f")) {
            force = true;
            argp++;
        } else {
            force = false;
        }
        File packageXml = new File(args[argp++]);
        File packageRoot = new File(args[argp++]);
        
        if (!packageXml.exists() || !packageXml.canRead()) {
            System.err.println("Cannot read package metadata at " + packageXml.getPath());
            System.exit(3);
        }

        GenerateDummyPackage generator = new GenerateDummyPackage(packageXml);

        try {
            generator.generate(packageRoot, force);
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(2);
        }
    }

    
    /**
     * Generate files for the given product and release.
     * @param root
     *             The source directory into which files will be copied.
     * @param force
     *             True will cause the generation to proceed even if the root directory already exists.
     * @throws JAXBException 
     * @throws IOException 
     */
    public void generate( File root, boolean force) throws FileNotFoundException, IOException, JAXBException {

    	// An existing directory is accepted only with force. Files already in it are kept, because
    	// createOneFile skips paths that exist.
    	if ( root.exists() ) {
    		if ( !root.isDirectory() )
    			throw new FileNotFoundException("The proposed root exists and is not a directory: " + root.getPath());
    		else if (!force) 
    			throw new FileNotFoundException("Root directory already exists: " + root.getPath());
    	}
    	createOneDirectory(root);
    	// The metadata is copied byte for byte into the root as release.xml. This stream is used
    	// up by the copy, so a second stream is opened below for parsing.
    	InputStream mdStream = new FileInputStream(xmlFile);
    	Util.copyFile(mdStream, new File(root, "release.xml"));
    	mdStream.close();
    	
        mdStream = new FileInputStream(xmlFile);
        JAXBContext jc = JAXBContext.newInstance(BINDING_PACKAGE, this.getClass().getClassLoader());
        Unmarshaller unmarshaller = jc.createUnmarshaller();

        Productmetadata md = (Productmetadata) unmarshaller.unmarshal(mdStream);
        for ( Product p : md.getProduct() ) {
        	genProd( root, p );
        }
    }

    /**
     * Generate one product, all releases specified in the product's metadata.
     * @param root
     *             The directory in which the product is created.
     * @param p
     *             The JAXB container using which the product is constructed.
     * @throws IOException 
     */
    protected void genProd(File root, Product p) throws IOException {
		// Each product gets a directory named after it. Its releases are created beneath it.
		File pDir = new File( root, p.getName() );
		if ( !pDir.isDirectory() )
			createOneDirectory(pDir);
		for ( Tag t : p.getTag() ) {
			genRelease(pDir, t);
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
    	
    	// Each release gets its own subdirectory, named by DecoratedTag, under the product
    	// directory.
    	File rDir = new File( root, release.directoryName() );
		if ( !rDir.isDirectory() )
			createOneDirectory(rDir);
    	
    	for ( Do action : release.getDo() ) {
			switch ( action.getAction() ) {
				case ADD: genAdditions( rDir, action.getItem() ); break;
				// Updates go through createOneFile. That method leaves an existing file untouched,
				// so only items not yet present in this release directory are written.
				case UPDATE: genUpdates( rDir, action.getItem() ); break;
				case REMOVE: genRemoves( rDir, action.getItem() ); break;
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
			// Item names are relative to the release directory and may contain subdirectories.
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
	 * File generation routines for the set of removes.
	 * @param root
	 * @param items
	 */
	protected void genRemoves(File root, List<Item> items) {
		for ( Item item : items )
			removeOneFile(new File(root, item.getName()));
	}
	
	/**
	 * Write one file in the path (if it does not already exist).
	 * @param path
	 *			Path to file.
     * @throws IOException 
	 */
	private void createOneFile(File path) throws IOException {
		if ( !path.exists() ) {
			// The parent is created first because an item name may include directory parts.
			createOneDirectory(path.getParentFile());
			
			// The file name is the first line, followed by random text. For example, the content
			// starts with the name itself.
			String content = path.getName() + "\n" + this.generator.getRandomFirstParagraph(5)
			                 + this.generator.getRandomMultipleRandomParagraphs(12, 20);
			FileWriter fileStream = new FileWriter(path);
			fileStream.write(content);
			fileStream.close();
		}
	}

	/**
	 * Remove a file.
	 * @param path
	 */
	private static void removeOneFile(File path) {
		// Removing an item that is not there is a no-op.
		if ( path.exists() )
			path.delete();
			
	}

	/**
	 * Create a directory or make sure it exists.
	 * @param dir
	 * @throws FileNotFoundException
	 */
	private static void createOneDirectory(File dir) throws FileNotFoundException {
		if ( !dir.isDirectory() ) {
			// mkdirs can return false even when the directory ends up existing. For that reason,
			// success is judged by checking isDirectory again.
			dir.mkdirs();
			if ( !dir.isDirectory() )
				throw new FileNotFoundException("Could not create directory " + dir.getPath());
		}
	}
}
