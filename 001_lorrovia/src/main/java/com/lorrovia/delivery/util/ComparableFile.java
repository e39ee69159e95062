package com.lorrovia.delivery.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Extend the File class with methods allowing us to determine if directory
 * contents are the same.
 * 
 */
public class ComparableFile extends File {
	private static final long serialVersionUID = 1L;
	
	public enum Transition {
		ADDED,
		REMOVED,
		UPDATED,
		UNCHANGED
	};

	public ComparableFile(String pathname) {
		super(pathname);
	}

	public ComparableFile(URI uri) {
		super(uri);
	}

	public ComparableFile(String parent, String child) {
		super(parent, child);
	}

	public ComparableFile(File parent, String child) {
		super(parent, child);
	}

	/**
	 * Compares line by line with readLine, so files differing only in line terminators count as
	 * equal. Returns false if either file cannot be opened or read.
	 */
	public boolean equalContent(File f1) {
		BufferedReader br1 = null;
		BufferedReader br2 = null;
		try {
			br1 = new BufferedReader(new FileReader(f1));
			br2 = new BufferedReader(new FileReader(this));
			String s1 = "";
			String s2 = "";

			while ((s1 = br1.readLine()) != null) {
				s2 = br2.readLine();
				// s2 is null once this file runs out first, and equals(null) is false.
				if (!s1.equals(s2))
					return false;
			}
			// f1 is exhausted; any further line here means this file is longer.
			s2 = br2.readLine();
			if (s2 != null)
				return false;
		} catch (IOException e) {
			return false; // Doesn't hurt to treat as unequal either way. 
		} finally {
			try {
				br1.close();
				br2.close();
			} catch (Exception e) {
				// readers may be null or already closed
			}
		}
		return true;
	}

	/**
	 * Lists every entry under root depth-first, each directory after its contents. The filter
	 * applies at every level, so a rejected directory is not descended. root must be a listable
	 * directory, since listFiles returns null otherwise.
	 */
	private List<File> mkTree(File root, FilenameFilter filter) {
		List<File> tree = new ArrayList<File>();
		File[] files = root.listFiles(filter);
		for (File f : files) {
			if (f.isDirectory())
				tree.addAll(mkTree(f, filter));
			tree.add(f);
		}
		return tree;
	}
	
	/**
	 * Traverse two directories to compare content of their files, with subsequent notification via FileCompareTracker.
	 * Directory names are not compared, but directory entries are.  
	 * Result is true only if the same names appear in both directories with equal content.
	 * 
	 * @param d1 One of the directories to compare
	 * @param filter Filter choosing files for comparison
	 * @param quitEarly If true, stops traversing directories as soon as one unequal file is found.
	 * @param tracker Client callback for tracking the comparison results
	 * @return true if no difference is found, false otherwise
	 * @throws IOException if canonical paths of the traversed files cannot be determined
	 */
	public boolean equalDirectory(File d1, 
				                  FilenameFilter filter, 
				                  boolean quitEarly, 
				                  FileCompareTracker tracker) throws IOException {
		boolean result = true;
		// The same path leaves nothing to compare, and the tracker gets no callbacks.
		if (d1.equals(this))
			return true;
		Collection<File> files1 = mkTree(d1, filter);
		Collection<File> files2 = mkTree(this, filter);
		// Holds every canonical path from both trees. Each visited pair is removed below, so
		// whatever remains lies only under this directory.
		Collection<String> residue = new HashSet<String>(files1.size() + files2.size());
		for (File f : files1) residue.add(f.getCanonicalPath());
		for (File f : files2) residue.add(f.getCanonicalPath());
		String d1root = "";
		String d2root = "";
		int d1rootlen = -1;
		try {
			d1root = d1.getCanonicalPath();
			d2root = this.getCanonicalPath();
			d1rootlen = d1root.length();
			for (File f : files1) {
				String p = f.getCanonicalPath();
				// Swaps the root prefix to find the counterpart, e.g. d1 "/a/x", this "/b/y", f
				// "/a/x/s/t.txt" gives "/b/y/s/t.txt".
				ComparableFile spouse = new ComparableFile(d2root + p.substring(d1rootlen));
				// A directory pair counts as equal here; its entries are compared as separate
				// items of the tree.
				if ((f.isDirectory() && spouse.isDirectory())
				||  spouse.equalContent(f)) {
					tracker.equal(f, spouse);
				} else {
					tracker.unequal(f, spouse);
					if (quitEarly) {
						// With quitEarly the residue is never reported.
						return false;
					}
					result = false;
				}
				residue.remove(p);
				residue.remove(spouse.getCanonicalPath());
			}
			// leftover can only include files beginning with (this) but not with (d1) 
			if (!residue.isEmpty()) {
				List<File> orphans = new ArrayList<File>();
				for (String f : residue) 
					orphans.add(new File(f));
				tracker.residue(orphans);
				return false;
			}
		} catch (IOException e) {
			// An IOException during pairing is printed, and the result so far is returned rather
			// than thrown.
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Entries of d1 with no counterpart here are ADDED, and entries here with none in d1 are
	 * REMOVED. Pairs found from both sides are visited twice, so UNCHANGED and UPDATED hold both
	 * files of each pair.
	 */
	public Map<Transition, Collection<File>> compareTo(File d1, FilenameFilter filter) throws IOException {
		Map<Transition, Collection<File>> result = new HashMap<Transition, Collection<File>>();
		result.put(Transition.ADDED, new HashSet<File>());
		result.put(Transition.REMOVED, new HashSet<File>());
		result.put(Transition.UPDATED, new HashSet<File>());
		result.put(Transition.UNCHANGED, new HashSet<File>());
		Collection<File> l1 = mkTree(d1, filter);
		// When d1 is this directory, every entry of d1 is UNCHANGED and this tree is not listed.
		if (d1.equals(this)) {
			result.put(Transition.UNCHANGED, l1);
		} else {
			Collection<File> l2 = mkTree(this, filter);
			String d1root = d1.getCanonicalPath();
			String d2root = this.getCanonicalPath();
			int d1rootlen = d1root.length();
			int d2rootlen = d2root.length();
			for (File f : l1) {
				String p = f.getCanonicalPath();
				ComparableFile spouse = new ComparableFile(d2root + p.substring(d1rootlen));
				if (!spouse.exists()) {
					result.get(Transition.ADDED).add(f);
				} else if ((f.isDirectory() && spouse.isDirectory())
				       ||  spouse.equalContent(f)) {
					result.get(Transition.UNCHANGED).add(f);
				} else {
					result.get(Transition.UPDATED).add(f);
				}
			}
			for (File f : l2) {
				String p = f.getCanonicalPath();
				ComparableFile spouse = new ComparableFile(d1root + p.substring(d2rootlen));
				if (!spouse.exists()) {
					result.get(Transition.REMOVED).add(f);
				} else if ((f.isDirectory() && spouse.isDirectory())
					    ||  spouse.equalContent(f)) {
					result.get(Transition.UNCHANGED).add(f);
				} else {
					result.get(Transition.UPDATED).add(f);
				}
			}
		}
		return result;
	}
}
