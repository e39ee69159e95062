/*
 * Filters directory listings by file name alone and ignores the directory argument.
 */
package com.lorrovia.delivery.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RegexFileNameFilter implements FilenameFilter {

    Pattern regex;

    /**
     * Constructor
     *
     * @param fileNameRegexp
     */
    RegexFileNameFilter(Pattern fileNameRegexp) {
        regex = fileNameRegexp;
    }

    /*
     * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
     */
    @Override
    public boolean accept(File dir, String filename) {
        Matcher m = regex.matcher(filename);
        // matches() needs the whole name to fit, so the pattern log rejects app.log while .*\.log
        // accepts it.
        return m.matches();
    }
}
