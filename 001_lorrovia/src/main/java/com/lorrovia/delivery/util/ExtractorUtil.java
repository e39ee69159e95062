package com.lorrovia.delivery.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ExtractorUtil {

	private static String MANIFEST = "META-INF/MANIFEST.MF";
	private String classname = null;

	/**
	 * Constructor does some initialization so that methods of this worker class
	 * can be called in the calling class's static main()
	 */
	public ExtractorUtil() {
		classname = getClass().getName() + ".class";
	}

	/**
	 * Extracts named files and the contents of named folders to the given
	 * destination directory.
	 * 
	 * @param jar
	 *            the input file
	 * @param outputDir
	 *            Destination directory for extracted files (absolute path)
	 * @param files
	 *            List of entry names or folder names included in extraction
	 *            list. An empty list implies that all file entries (excluding
	 *            directory placeholders) should be extracted
	 * @return false if the jar could not be read or a file not extracted
	 */
	public boolean extract(File jar, File outputDir, String[] files) {
		Set<String> matches = new HashSet<String>(Arrays.asList(files));
		ZipFile zip = null;
		try {
			zip = new ZipFile(jar);
			int size = zip.size();
			Enumeration<? extends ZipEntry> entries = zip.entries();
			for (int i = 0; i < size; i++) {
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory()) {
					String pathname = entry.getName();
					if (classname.equals(pathname)
							|| (MANIFEST.equalsIgnoreCase(pathname)))
						continue;
					boolean matched = matches.isEmpty()
							|| matches.contains(pathname);
					if (matched) {
						System.out.println("x " + pathname);
						extractone(zip, entry, resolveEntry(outputDir, pathname));
					}
					for (String folder : matches) {
						// also extract files contained in matched folders
						if (pathname.startsWith(folder + "/")) {
							System.out.println("x " + pathname);
							extractone(zip, entry, resolveEntry(outputDir, pathname));
						}
					}
				}
			}
			return true;
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return false;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException ignore) {
					// no meaningful action if closed
				}
			}
		}
	}

	/**
	 * Extracts a single file to given destination path
	 * 
	 * @param jar
	 *            the input file
	 * @param outputDir
	 *            where final result of files placed after extraction
	 * @param infile
	 *            Name of file in jar to be extracted
	 * @param outfilename
	 *            Name of file after extraction, relative to outputDir
	 * @return false if the jar could not be read or the file not extracted
	 */
	public boolean extract(File jar, File outputDir, String infile, String outfilename) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(jar);
			int size = zip.size();
			Enumeration<? extends ZipEntry> entries = zip.entries();
			for (int i = 0; i < size; i++) {
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory()) {
					String pathname = entry.getName();
					if (classname.equals(pathname)
							|| MANIFEST.equalsIgnoreCase(pathname)) {
						continue;
					}
					if (pathname.equals(infile)) {
						System.out.println("x " + pathname);
						extractone(zip, entry, new File(outputDir, outfilename));
						break;
					}
				}
			}
			return true;
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return false;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException ignore) {
					// no meaningful action if closed
				}
			}
		}
	}

	/**
	 * Resolves an entry name against the output directory, requiring the
	 * result to lie within that directory.
	 */
	private File resolveEntry(File outputDir, String pathname) throws IOException {
		File outFile = new File(outputDir, pathname);
		String base = (outputDir == null ? new File("") : outputDir).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!outFile.getCanonicalPath().startsWith(base)) {
			throw new IOException("Entry is outside of the target directory: " + pathname);
		}
		return outFile;
	}

	/**
	 * Extracts a single file from given zip to the named output file and sets
	 * its modification time to that of the entry.
	 * 
	 * @param zip
	 *            An open ZipFile to be read
	 * @param entry
	 *            ZipEntry Source entry for output
	 * @param outFile
	 *            The file to which the source entry will be duplicated.
	 * @throws IOException
	 */
	private void extractone(ZipFile zip, ZipEntry entry, File outFile) throws IOException {
		final int bsize = 1024;
		byte[] buf = new byte[bsize];
		InputStream in = zip.getInputStream(entry);
		Date archiveTime = new Date(entry.getTime());
		File parent = new File(outFile.getParent()); 
		if (parent != null && !parent.exists()) {
			parent.mkdirs(); 
		}
		FileOutputStream out = new FileOutputStream(outFile);
		try {
			for (int n = 0; (n = in.read(buf, 0, bsize)) >= 0;) {
				out.write(buf, 0, n);
			}
			out.close();
			outFile.setLastModified(archiveTime.getTime());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignore) {
					// no meaningful action if closed
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore) {
					// no meaningful action if closed
				}
			}
		}
	}
}
