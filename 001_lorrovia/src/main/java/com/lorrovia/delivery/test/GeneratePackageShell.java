package com.lorrovia.delivery.test;

import com.lorrovia.delivery.metadata.bindings.Comparator;
import com.lorrovia.delivery.metadata.bindings.ComparatorOperation;
import com.lorrovia.delivery.metadata.bindings.DependGroup;
import com.lorrovia.delivery.metadata.bindings.DependencyGroupOperation;
import com.lorrovia.delivery.metadata.bindings.Depends;
import com.lorrovia.delivery.metadata.bindings.Do;
import com.lorrovia.delivery.metadata.bindings.Included;
import com.lorrovia.delivery.metadata.bindings.Item;
import com.lorrovia.delivery.metadata.bindings.ItemContent;
import com.lorrovia.delivery.metadata.bindings.ItemOperation;
import com.lorrovia.delivery.metadata.bindings.ItemType;
import com.lorrovia.delivery.metadata.bindings.MetadataType;
import com.lorrovia.delivery.metadata.bindings.Product;
import com.lorrovia.delivery.metadata.bindings.Productmetadata;
import com.lorrovia.delivery.metadata.bindings.Pt;
import com.lorrovia.delivery.metadata.bindings.Tag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * A test class that creates a less complicated equivalent of a toolset, with
 * generated file content.
 * 
 *
 */
public class GeneratePackageShell {
    
    /** Items counter */
    private static int itemNumber = 0;
    
    /** Name of release file */
    private static final String METADATA_FILENAME = "release.xml";
    
    /** Name of basedir */
    private static final String CONTENT_DIR = "basedir";
    
    /** Default package name */
    private static String DEFAULT_PACKAGE = "TestPackage.zip";
    
    /** Number of directory/file-group slots per action */
    private static final int MAX_ITEMS = 8;
    
    /** Number of files created in each directory */
    private static final int MAX_FILES_PER_DIR = 20;
    
    /**
     * Writes a test package to the given file, or to the default package name.
     * 
     * @param args optional package file name
     */
    public static void main (String[] args) {
        String packageName = DEFAULT_PACKAGE;
        switch (args.length) {
            case 0:
                System.out.println("Writing to " + packageName);
                break;
            case 1:
                packageName = args[0];
                break;
            default:
                System.err.println("Usage: GeneratePackageShell [package file]");
                System.exit(1);
        }
        try {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(packageName)));
            // The metadata is marshalled to memory because release.xml can only be opened as an
            // entry after every payload entry is closed. A zip stream holds one open entry at a
            // time.
            ByteArrayOutputStream metaBytes = new ByteArrayOutputStream();
            JAXBContext jc = JAXBContext.newInstance(
                "com.lorrovia.delivery.metadata.bindings", 
                GeneratePackageShell.class.getClassLoader());
            Marshaller m = jc.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            Productmetadata pmd = new Productmetadata();
            pmd.setType(MetadataType.PACKAGE);
            // addContent writes the payload entries and fills pmd in the same pass, so marshalling
            // has to wait until it returns. As a result, release.xml is always the last entry in
            // the package.
            addContent(pmd, zip);
            m.marshal(pmd, metaBytes);
            ZipEntry meta = new ZipEntry(METADATA_FILENAME);
            zip.putNextEntry(meta);
            zip.write(metaBytes.toByteArray());
            zip.closeEntry();
            zip.close();
        } catch (JAXBException e) {
            e.printStackTrace();
            System.exit(1);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    /** 
     * Adds the product metadata to the package and populates with content.
     * 
     * @param pmd The Productmetadata object to which the content is to be added
     * @param zip The output stream to which payload data is to be added
     * @throws IOException
     */
    private static void addContent (Productmetadata pmd, ZipOutputStream zip) throws IOException {
        List<Product> products = pmd.getProduct();
        addProducts(products, zip);
    }

    /** 
     * Adds a fixed set of products to a FTF, each with 
     * auto-generated content.
     * 
     * @param products The list of Product objects to add to a FTF
     * @param zip The output stream to which payload data is to be added
     * @throws IOException
     */
    private static void addProducts (List<Product> products, ZipOutputStream zip) throws IOException {
        // Three products are created. The first has no base release and the other two each set
        // one.
        String[] baseReleases = { null, "present-rel", "absent-rel" };
        for (int i = 0; i < baseReleases.length; i++) {
            Product p = new Product();
            if (baseReleases[i] != null) {
                p.setBaseRelease(baseReleases[i]);
            }
            p.setMarketingName("Test Product " + i);
            p.setName("TestProduct" + i);
            List<Tag> tags = p.getTag();
            addTags(tags, p.getName(), zip);
            products.add(p);
        }
    }

    /** 
     * Populates the tags in a Product.
     * 
     * @param tags The List of Tag objects from the product to be populated
     * @param product The product name, used as the top-level payload directory
     * @param zip  The output stream to which payload data is to be added
     * @throws IOException
     */
    private static void addTags (List<Tag> tags, String product, ZipOutputStream zip) throws IOException {
        int i = 0;
        // This loop runs for i = 0 to 15, giving sixteen tags Rel0000 to Rel0015. Each bit of i
        // switches on one feature: bit 0 adds a description, bit 1 the single dependencies, bit 2
        // the four dependency groups (only together with bit 1), and bit 3 the included fixes.
        do {
            Tag t = new Tag();
            String name = "Rel" + zeroFill(Integer.toString(i), 4);
            t.setName(name);
            if ((i & 1) != 0) {
                t.setDescription("The description for " + name);
            }
            List<Object> deps = t.getDependency();
            if ((i & 2) != 0) {
                addDependencies(deps, "SINGLE");
                if ((i & 4) != 0) {
                    addDepGroup(deps, DependencyGroupOperation.ONE_OF);
                    addDepGroup(deps, DependencyGroupOperation.ALL_OF);
                    addDepGroup(deps, DependencyGroupOperation.ANY_OF);
                    addDepGroup(deps, DependencyGroupOperation.NONE_OF);
                }
            }
            List<Do> actions = t.getDo();
            // Payload for a tag lives under <product>/<tag>/, for example
            // TestProduct0/Rel0003/basedir/...
            addActions(actions, new File(new File(product), name), zip);
            // MAX_ITEMS is 8, so this tests bit 3: only tags Rel0008 to Rel0015 carry included
            // fixes.
            if ((i & MAX_ITEMS) != 0) {
                addIncluded(t);
            }
            tags.add(t);
        } while (((i += 1) & 16) == 0);
    }

    /**
     * Adds a list of included fixes to the tag.
     * 
     * @param t The Tag to which the included fixes are added
     */
    private static void addIncluded (Tag t) {
        Included inc = new Included();
        List<Pt> pts = inc.getPt();
        int i = 0;
        // This adds fixes 0 to 3, and only the odd ones (1 and 3) get install instructions.
        do {
            Pt fix = new Pt();
            fix.setNumber(i);
            fix.setDescription("The description of fix " + i);
            if ((i & 1) != 0) {
                fix.setInstruction("These are the optional instructions for installing fix " + i);
            }
            pts.add(fix);
        } while (((i += 1) & 4) == 0);
        t.setIncluded(inc);
    }

    /** 
     * Creates requested number and types of files, each with auto-generated content.
     * 
     * @param actions The List of Do objects from the Tag to be populated
     * @param baseDir The parent directory where directories and files are to be created
     * @param zip     The output stream to which payload data is to be added
     * @throws IOException
     */
    private static void addActions (List<Do> actions, File baseDir, ZipOutputStream zip) throws IOException {
        String dir = CONTENT_DIR;
        File dirFile = new File(baseDir, dir);
        
        Do act = new Do();
        Lorem generator = new Lorem();
        act.setAction(ItemOperation.ADD);
        List<Item> items = act.getItem();
        // Odd slots differ by bits of i. Slots 1 and 5 make .bin files and slots 3 and 7 make .txt
        // files (bit 1). Only slots 5 and 7 also record an MD5 hash (bit 2).
        for (int i = 0; i < MAX_ITEMS; i++) {
            // odd slots hold a group of files, even slots start a new directory
            if ((i & 1) != 0) {
                for (int j = 0; j < MAX_FILES_PER_DIR; j++) {
                    Item item = new Item();
                    item.setType(ItemType.FILE);
                    item.getType();
                    item.getName();
                    String filename = "file" + zeroFill(Integer.toString(itemNumber), 4);
                    if ((i & 2) != 0) {
                        item.setContentType(ItemContent.TEXT);
                        filename += ".txt";
                    } else {
                        item.setContentType(ItemContent.BINARY);
                        filename += ".bin";
                    }

                    File file = new File(dirFile, filename);
                    // The first line of each file is its own path, which has no newline, so no two
                    // files have identical content.
                    String content = generateContent(file.getPath(), generator);
                    // The item name is relative to the tag directory
                    // (basedir/dirNNNN/fileNNNN.ext), while the zip entry also carries the product
                    // and tag prefix. Backslashes from File.separator become '/'.
                    item.setName(dir.replaceAll("\\\\", "/") + "/" + filename);
                    createFile(file, content, zip);
                    if ((i & 4) != 0) {
                        try {
                            MessageDigest md = MessageDigest.getInstance("MD5");
                            // getBytes uses the default charset, as createFile does, so the hash
                            // matches the stored bytes.
                            md.update(content.getBytes());
                            byte[] hash = md.digest();
                            StringBuilder hashsb = new StringBuilder(hash.length * 2);
                            for (int k = 0; k < hash.length; k++) {
                                // Prefixing "0" and keeping the last two characters gives two hex
                                // digits per byte. 10 gives "0a" → "0a", and -1 gives "0ffffffff"
                                // → "ff", because toHexString sign-extends negative bytes.
                                String hex = "0" + Integer.toHexString(hash[k]);
                                hashsb.append(hex.substring(hex.length() - 2));
                            }
                            item.setMd5Hash(hashsb.toString());
                        } catch (NoSuchAlgorithmException e) {
                            System.err.println(e.getMessage());
                        }
                    }
                    items.add(item);
                    // itemNumber is static and never reset, so names stay unique across all tags
                    // and products. Each file adds one and each slot adds one more, which leaves
                    // gaps: the first tag gets dir0000, file0001 to file0020, then dir0022.
                    itemNumber++;
                }
            } else {
                Item item = new Item();
                item.setType(ItemType.DIRECTORY);
                dir = CONTENT_DIR + File.separator + "dir" + zeroFill(Integer.toString(itemNumber), 4);
                item.setName(dir.replaceAll("\\\\", "/"));
                dirFile = new File(baseDir, dir);
                items.add(item);
            }
            itemNumber++;
        }
        actions.add(act);
    }

    /**
     * Writes the content to the zip stream as an entry whose path is that of
     * param file.
     * 
     * @param file The File object whose path names the zip entry
     * @param content The String content of the file
     * @param zip The output stream to which File data is be added
     * @throws IOException
     */
    private static void createFile (File file, String content, ZipOutputStream zip) throws IOException {
        // Zip entry names use '/', whatever the platform separator is.
        ZipEntry entry = new ZipEntry(file.getPath().replaceAll("\\\\", "/"));
        zip.putNextEntry(entry);
        zip.write(content.getBytes());
        zip.closeEntry();
    }

    /**
     * Builds file content from an intro line followed by generated paragraphs.
     * 
     * @param intro The first line of the content
     * @param generator The text generator
     * @return The generated content
     */
    private static String generateContent (String intro, Lorem generator) {
        return intro + "\n" + generator.getRandomFirstParagraph(5) + generator.getRandomMultipleRandomParagraphs(12, 20);
    }

    /** 
     * Adds a fixed set of dependencies to the given list.
     * 
     * @param d The List of Dependency objs to be populated
     * @param prefix Prefix for the vendor and product names
     */
    private static void addDependencies (List<Object> d, String prefix) {
        // Each call adds four dependencies. Only the last two have a max version, and only entries
        // 1 and 3 have a message, so each optional field appears both set and unset.
        String[] vendors = { "Vendor1", "Vendor2", "Vendor1", "Vendor2" };
        String[] products = { "Product1", "Product2", "Product3", "Product4" };
        ComparatorOperation[] comparators = {
                ComparatorOperation.SIMPLE,
                ComparatorOperation.SIMPLE,
                ComparatorOperation.SIMPLE,
                ComparatorOperation.SIMPLE,
        };
        String[] minver = { "1.1", "1.2", "1.3", "1.4" };
        String[] maxver = { null, null, "1.3", "2.4" };
        
        String[] messages = {
                null,
                "The message for " + vendors[1] + " (" + products[1] + ") [" + prefix + "]",
                null,
                "The message for " + vendors[3] + " (" + products[3] + ") [" + prefix + "]",
        };
        
        for (int i = 0; i < vendors.length; i++) {
            d.add(makeDependency(
                prefix + "-" + vendors[i], 
                prefix + "-" + products[i], 
                comparators[i], minver[i], maxver[i], 
                messages[i]));
        }
    }

    /**
     * Creates a single dependency.
     * 
     * @param vendor The vendor name
     * @param product The product name
     * @param comparator The version comparison operation
     * @param minver The minimum version
     * @param maxver The maximum version, or null for none
     * @param message The message, or null for none
     * @return The new dependency
     */
    private static Depends makeDependency (String vendor, String product, 
            ComparatorOperation comparator, String minver, String maxver, String message) {
        Depends d = new Depends();
        d.setVendor(vendor);
        Comparator c = new Comparator();
        c.setOperator(comparator);
        c.setMinVersion(minver);
        // Optional fields are left unset rather than being set to null.
        if (maxver != null) {
            c.setMaxVersion(maxver);
        }
        d.setComparator(c);
        if (message != null) {
            d.setMessage(message);
        }
        d.setName(product);
        return d;
    }

    /**
     * Adds a dependency group of the given type to the list.
     * 
     * @param deps The list to which the group is added
     * @param op The group operation
     */
    private static void addDepGroup (List<Object> deps, DependencyGroupOperation op) {
        DependGroup group = new DependGroup();
        List<Depends> d = group.getDepends();
        List<Object> added = new ArrayList<Object>();
        // A scratch list is used because addDependencies takes List<Object>. Every element is a
        // Depends from makeDependency, so the cast holds.
        addDependencies(added, "MULTIPLE(" + op + ")");
        for (Object o : added) {
            d.add((Depends) o);
        }
        group.setType(op);
        deps.add(group);
    }

    /** 
     * Adds leading zeros to the specified string until it is at least n
     * characters long.
     * 
     * @param s The source string
     * @param n The minimum width of the returned string 
     * @return String representation of the desired width including prefix zeros 
     */
    static String zeroFill (String s, int n) {
        // This never truncates: zeroFill("7", 4) is "0007", and zeroFill("12345", 4) stays
        // "12345".
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < n) {
            sb.insert(0, "0");
        }
        return sb.toString();
    }
}
