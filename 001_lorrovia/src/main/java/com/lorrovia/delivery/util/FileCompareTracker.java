package com.lorrovia.delivery.util;

import java.io.File;
import java.util.List;

/**
 * Listener for file comparison events 
 *
 */
public interface FileCompareTracker {
	
    /**
     * Identifies a non-equal file pair that was encountered during traversal.
     * There is no guarantee of order in the call backs.
     * 
     * @param source file from the traversed directory
     * @param target corresponding file in the compared directory
     */
    public void unequal(File source, File target);
    
    /**
     * Identifies an equal file pair that was encountered during traversal.
     * 
     * @param source file from the traversed directory
     * @param target corresponding file in the compared directory
     */
    public void equal(File source, File target);
    
    /**
     * Identifies files left without a counterpart after traversal.
     *
     * @param orphans
     */
    public void residue(List<File> orphans);
}
