/*
 * Applies the owner and permission modes recorded in a GlobalPerms file to every file listed for
 * one package, through a native shell interpreter. main takes the file path, package name and
 * security level as its three positional arguments. setToPerms starts the interpreter, issues one
 * setPerms per file, finishes it, then prints any collected errors to standard error.
 */
package com.lorrovia.install;

import com.lorrovia.install.scripting.Interpreter;
import com.lorrovia.install.scripting.InterpreterException;
import com.lorrovia.install.scripting.InterpreterType;
import com.lorrovia.install.scripting.NewInterpreter;

import java.io.File;
import java.io.IOException;

public class SetToPerms {

    public static void main(String[] args) throws Exception {
        setToPerms(args[0], args[1], args[2]);
    }

	public static void setToPerms(String f, String packageName, String fileSecurityLevel) throws IOException, InterpreterException {
		File fileToLoad = new File(f);
		GlobalPerms loader = new GlobalPerms(fileToLoad, false);
        Interpreter i = NewInterpreter.create(InterpreterType.NATIVESHELL);
        i.start();

        for (String filePath : loader.getFilesForPackage(packageName)) {
            GlobalPerms.FileInfo thisFileInfo = loader.getFile(filePath);

            // pick the mode string for this file based on the requested
            // file security level
            String mode = thisFileInfo.getMode3();
            if (fileSecurityLevel.equals("1")) {
                mode = thisFileInfo.getMode();
            }
            if (fileSecurityLevel.equals("2")) {
                mode = thisFileInfo.getMode2();
            }
            String owner = thisFileInfo.getOwner();
            System.out.println(thisFileInfo.getFilePath() + " " + mode + " " + owner);
            // An owner of the form user:group is split at its first colon, so "app:staff" gives
            // user "app" and group "staff"; an owner without a colon gets its group from
            // Constants.getGroupName.
            if (owner.contains(":")) {
                i.setPerms(thisFileInfo.getFilePath(), mode, owner.substring(0, owner.indexOf(':')), owner
                        .substring(owner.indexOf(':') + 1));
            } else {
                i.setPerms(thisFileInfo.getFilePath(), mode, owner, Constants.getGroupName());
            }
        }
        i.finish();

        // get any errors that were hit
        for (String s : i.getErrors()) {
            System.err.println(s);
        }
    }
}
