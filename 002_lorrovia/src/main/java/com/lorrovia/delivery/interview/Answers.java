/*
 * Keeps interview answers as upper-cased keys in a Properties table, read from and written to a
 * plain key=value file. Callers either construct with a file name and call load(), or fill values
 * with putAnswer/putValue and later call save() or saveAs(). Only putAnswer (when the value
 * differs) and removeAnswers set the changed flag, and save() writes only when that flag is set.
 * saveAs() writes the keys in sorted order to a ".new" file beside the target and then passes it
 * to Util.moveFile to put it in place.
 */
package com.lorrovia.delivery.interview;

import com.lorrovia.delivery.util.FileUtil;
import com.lorrovia.delivery.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class Answers {

    public static final String REVISION_ID  = "$Id: Answers.java,v 1.4.2.1.2.1 2007/01/14 18:15:26 builduser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    private String fileName;

    private Properties properties = new Properties();

    /**
     * Set by putAnswer and removeAnswers and cleared by save(); putValue leaves it alone, so a
     * value stored only through putValue is not written by save() unless something else changed
     * too.
     */
    private boolean changed;

    /**
     * Set only by setFileName; no load or save path changes it.
     */
    private boolean saved;

    /* passed on when the answer file is moved into place on save, to
       decide whether the file is assigned to the product group */
    private final boolean assignToLawson;

    public Answers() {
        fileName = null;
        changed = false;
        saved = false;
        assignToLawson = true;
    }

    public Answers(String cfgFile, boolean assignToLawson) {
        fileName = cfgFile;
        changed = false;
        saved = false;
        this.assignToLawson = assignToLawson;
    }

    public String getAnswer(String key) {

        // Keys are upper-cased on every store and lookup, so "db.host" and "DB.HOST" name the same
        // answer; a null key throws NullPointerException.
        return properties.getProperty(key.toUpperCase());
    }

    public String getAnswer(String key, String defaultVal) {

        String val = getAnswer(key);
        if (val == null)
            val = defaultVal;

        return val;
    }

    public String getAnswerFile() {
        return fileName;
    }

    public boolean isSaved() {
        return saved;
    }

    public void load()
        throws
            IOException {

        // Needs a file name from the two-argument constructor or setFileName; with the no-argument
        // constructor fileName is null here.
        load(fileName);
    }

    private void load(String file)
        throws
            IOException {

        fileName = file;

        FileInputStream fin = new FileInputStream(file);
        BufferedReader fdata = new BufferedReader(new InputStreamReader(fin));

        loadValuesFromStream(fdata);
        fin.close();
    }

    private void loadValuesFromStream(BufferedReader fdata)
        throws
            IOException {

        String line;

        for (line = fdata.readLine(); line != null; line = fdata.readLine()) {
            // Lines shorter than three characters and lines starting with '#' are skipped, so a
            // two-character line such as "a=" is ignored.
            if (line.length() < 3 || line.charAt(0) == '#')
                continue;
            // The split is at the first '=', so "PATH=a=b" gives key "PATH" and value "a=b"; a
            // line with no '=' is dropped, and a repeated key keeps the last value read.
            int pos = line.indexOf('=');
            if (pos >= 0) {
                String key = line.substring(0, pos).trim();
                String value = line.substring(pos + 1).trim();
                properties.put(key.toUpperCase(), value);
            }
        }
    }

    public void putAnswer(String key, String value, boolean defaultVal) {

        // Storing the same value again does not mark the answers changed, so save() skips the
        // write; a null value throws NullPointerException here.
        if (value.equals(properties.getProperty(key.toUpperCase()))) {
            return;
        }

        properties.setProperty(key.toUpperCase(), value);
        changed = true;
    }

    public void putValue(String key, String value) {

        properties.setProperty(key.toUpperCase(), value);
    }

    /**
     * Remove the answers where the key matches a pattern
     *
     * @param matchPattern the regex pattern to match
     */
    public void removeAnswers(String matchPattern) {

        // Matching keys are collected first and removed in a second loop, because removing while
        // iterating the key set would break the iterator.
        List removeList = new ArrayList();

        for (Iterator i =
                properties.keySet().iterator(); i.hasNext();) {

            String key = (String)i.next();
            // matches() must cover the whole key, and stored keys are upper-case, so "PROJ\\..*"
            // removes "PROJ.HOST" but "proj\\..*" removes nothing.
            if (key.matches(matchPattern)) {
                removeList.add(key);
            }
        }

        for (Iterator i = removeList.iterator(); i.hasNext();) {
            String key = (String)i.next();
            properties.remove(key);
        }
        // Marked changed even when no key matched.
        changed = true;
    }

    public void save()
        throws
            IOException {

        if (changed) {
            saveAs(fileName);
        }
        changed = false;
    }

    public void saveAs(String file)
        throws
            IOException {

        fileName = file;
        File dest = new File(file + ".new");
        FileOutputStream foutput = new FileOutputStream(dest);
        
        // The path is passed to FileUtil.securePath right after the file is created and before any
        // answer is written to it.
        FileUtil.securePath(dest, false);
        
        PrintStream fout = new PrintStream(foutput);

        String[] keys = new String[properties.size()];
        int counter = 0;
        for (Iterator i =
                properties.keySet().iterator(); i.hasNext();) {
            String key = (String)i.next();
            keys[counter++] = key;
        }
        // Sorting gives the same output order every time, whatever the table's iteration order.
        Arrays.sort(keys);

        for (int i = 0; i < keys.length; i++) {
            fout.print(keys[i].toUpperCase());
            fout.print("=");
            // Each entry is written as KEY=value, the same form loadValuesFromStream reads back.
            fout.println(properties.getProperty(keys[i]));
        }

        fout.close();
        foutput.close();

        if (Util.moveFile(dest.getPath(), fileName, assignToLawson)) {
            System.err.println("Unable to save answers to " + file);
        }
    }

    /**
     * Set the answer file name
     *
     * @param path answer file name
     * @throws IOException
     */
    public void setFileName(String path)
        throws
            IOException {
        // Only records the name; nothing is read or written.
        fileName = path;
        saved = true;
    }
}
