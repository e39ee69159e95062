package com.lorrovia.install;

import com.lorrovia.delivery.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class SetToPerms {

    public static final String REVISION_ID = "$Id: SetToPerms.java,v 1.3 2006/06/20 15:00:30 devuser1 Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    /**
     * Expects three arguments in this order: perms file path, package name, security level. Fewer
     * than three throws ArrayIndexOutOfBoundsException before any file is touched.
     */
    public static void main(String[] args) throws IOException {
        setToPerms(args[0], args[1], args[2]);
    }

    /**
     * Applies mode and owner to every file GlobalPerms lists for the package. The group is always
     * Constants.getGroupName(), whatever the file entry holds.
     */
    public static void setToPerms(String fileName, String packageName, String fileSecurityLevel)
            throws IOException {
        // open the GlobalPerms file, which describes file permissions
        GlobalPerms globalPerms = new GlobalPerms(new File(fileName), false);

        // setup the FileUtil service
        FileUtil fUtil = new FileUtil();
        fUtil.start();

        // get the list of files for the specified package
        List /* String */files = globalPerms.getFilesForPackage(packageName);

        Iterator fileIterator = files.iterator();
        // for each file name returned
        while (fileIterator.hasNext()) {
            // get the file info for this file
            GlobalPerms.FileInfo fileInfo = globalPerms.getFile((String) fileIterator.next());
            // get the mode for the requested security level
            String fileMode = fileInfo.getMode3();

            // Level "1" selects getMode and "2" selects getMode2. Any other string keeps getMode3.
            // A null level throws NullPointerException here.
            if (fileSecurityLevel.equals("1"))
                fileMode = fileInfo.getMode();
            else if (fileSecurityLevel.equals("2"))
                fileMode = fileInfo.getMode2();
            // get the owner
            String fileOwner = fileInfo.getOwner();

            // set the mode and owner for this file
            System.out.println(fileInfo.getFilePath() + " " + fileMode
                    + " " + fileOwner);
            fUtil.setPerms(fileInfo.getFilePath(), fileMode, fileOwner, Constants.getGroupName());
        }
        // FileUtil errors are only printed to stderr after finish(). They are never thrown, so the
        // method returns normally even when files failed.
        fUtil.finish();

        // get all reported errors
        Iterator errorIterator = fUtil.getErrors().iterator();
        // print all errors
        while (errorIterator.hasNext()) {
            String error = (String) errorIterator.next();
            System.err.println(error);
        }
    }
}
