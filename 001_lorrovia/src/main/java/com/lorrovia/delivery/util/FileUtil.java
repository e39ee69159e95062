package com.lorrovia.delivery.util;

import com.lorrovia.delivery.jna.JNAUtil;
import com.lorrovia.delivery.jna.UnixPermsUtil;
import com.lorrovia.install.scripting.Interpreter;
import com.lorrovia.install.scripting.InterpreterException;
import com.lorrovia.install.scripting.InterpreterType;
import com.lorrovia.install.scripting.NewInterpreter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * FileUtil is a utility class 
 *
 *
 */
public class FileUtil 
{
    /**
     * Secures a file or directory. A secured file can only be accessed by the owner.
     * @param file The name of the file to lock down
     * @param isDirectory Use true if the file object is for a directory. If true and the
     * directory does not exist, it will be created
     * @return 0 on success, non-zero on failure
     */
    static public int securePath(File file, boolean isDirectory) {
    	// Failure to create the native-shell interpreter returns 1 like any other failure.
    	try {
			return securePath(file, isDirectory,NewInterpreter.create(InterpreterType.NATIVESHELL));
		} catch (InterpreterException e1) {
			return 1;
		}
    }
    
    /**
     * Secures a file or directory. A secured file can only be accessed by the owner.
     * @param file The name of the file to lock down
     * @param isDirectory Use true if the file object is for a directory. If true and the
     * directory does not exist, it will be created
     * @param interpreter The interpreter model used for the different platforms
     * @return 0 on success, non-zero on failure
     */
    static public int securePath(File file, boolean isDirectory, Interpreter interpreter)
    {
        
        // On Windows the interpreter applies setSecure. On Unix with JNA, mode 0700 (owner read,
        // write, execute only) is set directly. Otherwise chmod 700 runs through a native shell.
        try {
        	
        	if (!file.exists()) {
        		if (isDirectory) {
        			file.mkdirs();
        		} else {
        			// Parent directories are created before the file; neither result is checked.
        			file.getParentFile().mkdirs();
        			file.createNewFile();
        		}
        	}
        	// Windows
            if (OsUtil.isWin()) {         
                interpreter.start();
                interpreter.setSecure(file.getPath()); 
                interpreter.finish();
                if (interpreter.hasErrors()) {
                    return 1;
                }
            } else if (OsUtil.isUnix() && JNAUtil.haveJNA()) {
            	// Unix and has JNA
                UnixPermsUtil.chmod(file.getPath(), 0700);
            } else {
            	// Not Windows, and no JNA available
            	Interpreter shell = NewInterpreter.create(InterpreterType.NATIVESHELL);
            	// A non-zero exit status from chmod counts as failure.
            	if (shell.runCommand(Arrays.asList("chmod", "700", file.getPath()), null, null, null, true) != 0) {
            	    return 1;
            	}
            }
        } catch (IOException e) {
            return 1;
        } catch (InterpreterException e) {
        	return 1;
        } catch (InterruptedException e) {
		}
        
        // An InterruptedException also ends up here and reports 0.
        return 0;
    }
    
    /**
     * Get the FREE disk space available on a unix partition
     * @param drive partition name
     * @return Free space in KB
     */
    static public String getUnixFreeSpace(String drive) {
    	// Returns field 3 of the first df line not starting with "Filesystem", as text, e.g.
    	// "/dev/sda1 100 40 60 40% /" gives "60". The result is null for an empty drive, when no
    	// such line is read, or on IOException, whose message is printed.
    	String freeSpace = null;
    	if(!drive.equalsIgnoreCase("")) {
    		try{
	    		Process proc = Runtime.getRuntime().exec("df -k "+ drive) ;
	    		BufferedReader stdInput = new BufferedReader(new
	    		    InputStreamReader(proc.getInputStream()));
	    		String linePrefix = "Filesystem";
	    		String line = null;
	    		while(((line = stdInput.readLine()) != null)) {
	    		   // Runs of whitespace become single spaces, so split(" ") yields fixed field
	    		   // positions.
	    		   line = line.replaceAll("\\s+", " ");
	    		   if(line.contains("Cannot find")) throw new IOException(line.toString());
	    		   if(!line.startsWith(linePrefix)) {
	    			String[] lineToParse = line.split(" ");	    			
	    		    freeSpace = lineToParse[3];//1=SIZE 2=USED 3=FREE
	    		    break;
	    		   }
	    		 }
    		}
            catch(IOException io) {
             System.out.println(io.getLocalizedMessage());
         }
    	}
    	return freeSpace;
    }
    
    /**
     * Get the disk free space of a partition on Windows
     * @param drive the partition drive (e.g. "C:")
     * @return the free byte count reported by fsutil
     * @throws IOException
     */
    static public String getWinFreeSpace(String drive) throws IOException {
    	// Only the first two characters of drive are used, so "C:\data" queries "C:". A non-empty
    	// drive shorter than two characters throws StringIndexOutOfBoundsException. Lines lose all
    	// whitespace, so "Total # of free bytes : 123" becomes "Total#offreebytes:123" and "123"
    	// is returned.
    	String freeSpace = null;
    	if (!drive.equalsIgnoreCase("")) {    
    		drive = "fsutil volume diskfree "+ drive.substring(0,2) + "";
    		// first two characters are the drive, e.g. "C:"
    		Process proc = Runtime.getRuntime().exec(drive) ;
    		BufferedReader stdInput = new BufferedReader(new
    		    InputStreamReader(proc.getInputStream()));
    		String linePrefix = "Total#offreebytes";
    		String line = null;
    		while(((line = stdInput.readLine()) != null)) {
    		   line = line.replaceAll("\\s+", "");
    		   // The message includes the full command, since drive now holds it.
    		   if(line.contains("Error:")) throw new IOException(line + " " + drive);
    		   if(line.contains("Total#offreebytes")){    			
    			   String[] lineToParse = line.split(":");
    		       freeSpace = lineToParse[1];
    		       break;
    		   }
    		 }    		
    	}    	
    	return freeSpace;
    }
    
    /**
     * Get the disk space of a partition on Windows
     * @param drive the partition drive (e.g. "C:")
     * @return the total byte count reported by fsutil
     * @throws IOException
     */
    static public String getWinDiskSpace(String drive) throws IOException {
    	// Parsed like getWinFreeSpace. "Total#ofbytes" does not match the free-bytes line, which
    	// reads "Total#offreebytes" after whitespace removal.
    	String diskSpace = null;
    	if (!drive.equalsIgnoreCase("")) {    
    		drive = "fsutil volume diskfree "+ drive.substring(0,2) + "";
    		// first two characters are the drive, e.g. "C:"
    		Process proc = Runtime.getRuntime().exec(drive) ;
    		BufferedReader stdInput = new BufferedReader(new
    		    InputStreamReader(proc.getInputStream()));
    		String linePrefix = "Total#ofbytes";
    		String line = null;
    		while(((line = stdInput.readLine()) != null)) {
    		   line = line.replaceAll("\\s+", "");
    		   if(line.contains("Error:")) throw new IOException(line + " " + drive);
    		   if(line.contains("Total#ofbytes")){    			
    			   String[] lineToParse = line.split(":");
    		       diskSpace = lineToParse[1];
    		       break;
    		   }
    		 }    		
    	}    	
    	return diskSpace;
    }
    
    /**
     * Retrieve the files within the given directory using a regular expression to filter the results
     * @param dirToSearch the directory in which the files reside
     * @param fileNameRegexp a regular expression
     * @return An sorted array of files in the directory that match.
     */
    static public File [] findFiles(File dirToSearch, Pattern fileNameRegexp)
    {
        // dirToSearch must be a listable directory, since otherwise listFiles returns null and the
        // sort throws NullPointerException. Sorting uses File's path ordering, which depends on
        // the platform's case rules.
        FilenameFilter filter = new RegexFileNameFilter(fileNameRegexp);

        File [] files = dirToSearch.listFiles(filter);
        Arrays.sort(files);

        return files;
    }
    
    /**
     * Create a new empty temporary directory.
     * @return the created temp directory.
     * @throws IOException wrapper for any IO errors during the creation of the temporary directory.
     */
    static public File createTempDirectory() throws IOException {
        final File temp;

        // Reserves a unique name as a temp file, then replaces that file with a directory of the
        // same name.
        temp = File.createTempFile("temp", "");
        if(!temp.delete()) 
            throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
        if(!temp.mkdir())
            throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());

        return temp;
    }

}
