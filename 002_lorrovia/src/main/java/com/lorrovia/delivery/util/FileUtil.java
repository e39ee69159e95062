package com.lorrovia.delivery.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * File utility functions.
 * <p>
 * To change the set of file permissions, you start the
 * process, set the permissions and then finish and wait for
 * completion.
 * <pre>
 * FileUtil fu = new FileUtil();
 * fu.start();
 * fu.setSecure(path);
 * fu.finish();
 * fu.hasErrors();
 * </pre>
 */
public class FileUtil {

    public static final String REVISION_ID = "$Id: FileUtil.java,v 1.10.2.2.2.1 2009/02/12 20:59:41 kjones Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    /**
     * Secure a path. On Unix, restrict it to the owner (mode 700). 
     * Elsewhere, the setperms script is used to secure it.
     * @param path The file or directory to secure; created if missing.
     * @param isDirectory if true, then path is a directory.
     * @return zero on success, non zero on failure.
     */
    public static int securePath(File path, boolean isDirectory)
    {
        try {
            if (!path.exists()) {
                if (isDirectory) {
                    path.mkdirs();
                } else {
                    File parent = path.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    path.createNewFile();
                }
            }
            // A '/' separator is taken to mean Unix, which is handled by a direct chmod rather
            // than the setperms process.
            if (File.separatorChar == '/') {
                String cmd[] = new String[] {
                    "chmod", "700", path.getPath()
                };
                Util.runCommand(cmd, null, null, true);
            } else {
                FileUtil fu = new FileUtil();
                fu.start();
                fu.setSecure(path.getPath());
                fu.finish();
                if (fu.hasErrors()) {
                    return 1;
                }
            }
            return 0; // XXX do something with our errors
        } catch (Exception e) {
            // Any exception, including a failure to create the path, is reported only as a return
            // value of 1.
            return 1;
        }
    }
    
    /**
     * Reads one output stream of the setperms process. "ok" lines lower the pending count,
     * "flushed" lines wake flush(), and any other line is logged as an error.
     */
    private class CaptureOutput extends Thread
    {
        private BufferedReader stream;
        
        public CaptureOutput(InputStream stream) 
        {
            this.stream = new BufferedReader(new InputStreamReader(stream));
        }
        
        public void run() 
        {
            String line;
            try {
                line = null;
                while ((line = stream.readLine()) != null) 
                {
                    // ".+" needs at least one character after "ok", so a bare "ok" line is logged
                    // as an error.
                    if (line.matches("ok.+")) {
                        changeFiles(-1);
                    } else if (line.matches("flushed.*")) {
                        synchronized(flushed) {
                            flushed.notify();
                        }
                    } else if (line.matches("done.*")) {
                        // end of processing, nothing to record
                    } else {
                        addError(line);
                    }
                }
            } catch (IOException e) {
                addError(e.getMessage());
            }
            try {
                stream.close();
            } catch (IOException e) {}
            // Notifies at end of stream so that a waiting flush() does not sit out its full 15
            // second timeout.
            synchronized(flushed) {
                flushed.notify();
            }
        }
        
    }
    private OutputStreamWriter pipe;
    private Process p;
    private CaptureOutput thread;
    private int files = 0;
    /**
     * Used only as the monitor that flush() waits on and the reader threads notify.
     */
    private final boolean[] flushed = {true};
    private List log;
    
    /**
     * Synchronized because both reader threads and the caller's thread can log errors.
     */
    private synchronized void addError(String text) 
    {
        log.add(text);
    }
    
    private synchronized void changeFiles(int change) 
    {
        files += change;
    }

    /**
     * Start the setperms process.
     * @throws IOException if the process cannot be spawned.
     */    
    public void start() throws IOException
    {
        String script;
        BufferedReader in;
        String line;
        InputStream s;
        String[] env;
        
        // Calling start() again while the process is running does nothing.
        if (p != null) {
            return;
        }
        log = new ArrayList();
        if (System.getProperty("java.vm.name").matches("Classic VM")) {
            env = Util.makeEnv(Util.getEnv());
        } else {
            env = Util.makeEnv(Util.getEnvB());
        }
        p = Runtime.getRuntime().exec(new String[] {
            "perl", "-e", "eval <>; die $@ if $@"
        }, env);
        pipe = new OutputStreamWriter(p.getOutputStream());
        // bootstrap: read the script up to the END line, then evaluate it
        pipe.write("while (<>) {last if /^END/; $p .= $_;} eval $p; die $@ if $@\n");
        thread = new CaptureOutput(p.getInputStream());
        thread.start();
        // The thread field ends up holding only the stderr reader, so finish() joins only that
        // one.
        thread = new CaptureOutput(p.getErrorStream());
        thread.start();
        
        script = "setntperms.pl";
        if (File.separatorChar == '/') {
            script = "setunixperms.pl";
        }
        s = FileUtil.class.getClassLoader().getResourceAsStream("com/lorrovia/delivery/util/" + script);
        in = new BufferedReader(new InputStreamReader(s));
        while ((line = in.readLine()) != null) {
            pipe.write(line);
            pipe.write("\n");
        }
        in.close();
        s.close();
        pipe.write("END\n");
        pipe.flush();
        // Counts requests sent that have not yet been answered with "ok".
        files = 0;
    }
    
    /**
     * Set normal Unix permissions.
     * @param path to the file to change.
     * @param mode (like 0700, 0644).
     * @param owner of the file.
     * @param group of the file.
     */
    public void setPerms(String path, String mode, String owner, String group)
    {
        try {
            pipe.write("perm;" + mode + ";" + owner + ";" + group + ";" + path + ";\n");
            pipe.flush();
            // Incremented only once the write has succeeded.
            changeFiles(1);
        } catch (IOException e) {
            addError("Setperms communications failure: " + path + " : " + e.getMessage());
        }
    }
    
    /**
     * Set Windows secure (or Unix private modes).
     * @param path to the file to change.
     */
    public void setSecure(String path)
    {
        try {
            pipe.write("secure;" + path + ";\n");
            pipe.flush();
            changeFiles(1);
        } catch (IOException e) {
            addError("Setperms communications failure: " + e.getMessage());
        }
    }
    
    public void finish()
    {
        if (p == null) {
            return;
        }
        // Flushes first so that unanswered requests are logged before the process is told to stop.
        flush();
        try {
            try {
                pipe.write("done\n");
                pipe.flush();
                pipe.close();
            } catch (IOException e) {
            }
            // Blocks until the process exits, and a non-zero status is logged. The join below
            // waits at most one second.
            int r = p.waitFor();
            thread.join(1000);
            if (r != 0) {
                addError("Error: setperms process failed with status " + r);
            }
        } catch (InterruptedException e) {
            addError("Error in setperms process: " + e.getMessage());
        }
        // Clearing p allows start() to be called again.
        pipe = null;
        thread = null;
        p = null;
    }
    
    public void flush() 
    {
        if (p == null) {
            return;
        }
        // The monitor is held from the "flush" write until wait(), so a reader's notify cannot be
        // lost in between.
        synchronized(flushed) {
            try {
                pipe.write("flush\n");
                pipe.flush();
                int saved = 0;
                boolean progress = true;
                synchronized(this) {
                    saved = files;
                    progress = true;
                }
                // Waits up to 15 seconds at a time while any progress is made. For example, 5
                // pending, then 2 after one wait, loops again; 2 still pending after the next
                // wait, stops.
                while (saved > 0 && progress) {
                    try {
                        flushed.wait(1000 * 15);
                        synchronized(this) {
                            progress =  saved - files > 0;
                            saved = files;
                        }
                    } catch (InterruptedException e) {}
                }
            } catch (IOException e) {
                addError("Error in setperms process: " + e.getMessage());
            }
        }
        // The count is not reset, so any unanswered requests are reported again by the next
        // flush().
        if (files != 0) {
            addError("Error: " + files + " files were not processed by setperms");
        }
    }

    /**
     * Get the errors that have occurred
     * @return a list of errors, or an empty list if there are none.
     * 
     */    
    public List getErrors()
    {
        // Returns the live list, which is null until start() has run.
        return log;
    }

    /**
     * Check if there are any errors.
     * @return true if there are errors.
     */    
    public boolean hasErrors()
    {
        return !log.isEmpty();
    }

}
