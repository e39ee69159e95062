/*
 * Drives an IBM i QSH shell process. start launches qsh with piped streams and hands stdout and
 * stderr to CaptureISeriesOutput threads. It then echoes a readiness marker and waits for it,
 * feeds the setibmperms.sh resource to the shell, and waits again. The stdout thread parses each
 * trimmed line as a control reply: it counts off files, wakes waiters on the capture object or the
 * flushed lock, and groups plain lines as messages for errors. Privilege checks report every level
 * as privileged.
 */
package com.lorrovia.install.scripting;

import com.lorrovia.delivery.util.TextUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class NativeISeriesImpl extends NativeUnixImpl implements Interpreter {
	/**
	 * The reader thread notifies on itself when a trimmed line starts with qshReadyRecieve, so
	 * echoing it confirms qsh is reading input; the timeout is in milliseconds, 120000 being two
	 * minutes per wait.
	 */
	private String qshReadySend = "echo qshReady;\n";
	private String qshReadyRecieve = "qshReady";
	private int commandTimeOut = 120000;

    protected NativeISeriesImpl()
    {
        super();
        // An empty base command makes NativeUnixImpl's runCommand and runScript pass arguments on
        // unjoined instead of folding them into one quoted string.
        baseCommand = new ArrayList<String>();
        syslog.log(Level.FINEST, "Base command {0}", TextUtil.join(" ", baseCommand));
    }

    protected NativeISeriesImpl(String cmd)
    {
        super(cmd);
        baseCommand = new ArrayList<String>();
        syslog.log(Level.FINEST, "Base command {0}", TextUtil.join(" ", baseCommand));
    }

    @Override
    public boolean isPrivileged(String level)
    {
        return true;
    }

    @Override
    public String privilegeDescription(String level)
    {
    	// Only medium and high, in any case, map to qsecofr; low or any other level gives none.
    	if (!level.equalsIgnoreCase("medium") && !level.equalsIgnoreCase("high")){
    		return "none";
    	}
        return "qsecofr";
    }

    @Override
    public void start() throws IOException
    {
	    // A running engine makes start a no-op, so it can be called repeatedly.
	    if (scriptEngine != null) {
            return;
        }

	    log = new ArrayList<String>();

	    // Set up shell
	    scriptCommand = new ProcessBuilder();
	    scriptCommand.command("qsh");
	    scriptCommand.environment().put("QIBM_PASE_DESCRIPTOR_STDIO", "B");

	    logCommand(scriptCommand);
	    scriptEngine = scriptCommand.start();

	    out = new OutputStreamWriter(scriptEngine.getOutputStream());

	    captureStdOut = new CaptureISeriesOutput(scriptEngine.getInputStream());
	    captureStdOut.start();
	    captureStdErr = new CaptureISeriesOutput(scriptEngine.getErrorStream());
	    captureStdErr.start();

	    // Set things up, QSH-style 
	    out.write(qshReadySend);
	    out.flush();
	    // Returns when the stdout thread notifies on this object or after commandTimeOut; an
	    // interrupt is only logged and start carries on.
	    synchronized (captureStdOut) {
	    	try {
	    		syslog.finest("waiting for qshReady");
	    		captureStdOut.wait(commandTimeOut);
	    	}catch (InterruptedException e) {
	    		syslog.finest(e.toString());
	    	}
	    }
		final String name = "setibmperms.sh";
		// The script is copied line by line to the shell's standard input, each line ended with a
		// newline.
		InputStream s = AbstractInterpreter.class.getClassLoader().getResourceAsStream("com/lorrovia/install/scripting/"+name);
		BufferedReader reader = new BufferedReader(new InputStreamReader(s));
		String line;
		while((line=reader.readLine()) != null) {
		    out.write(line);
		    out.write("\n");
		}
		reader.close();
		s.close();

	    out.flush();
	    // This wait ends on a line starting with ready, or at the timeout.
	    synchronized (captureStdOut) {
	    	try {
	    		syslog.finest("waiting for cmdReady");
	    		captureStdOut.wait(commandTimeOut);
	    	}catch (InterruptedException e) {
	    		syslog.finest(e.toString());
	    	}
	    }

	    files=0;
    }

    public class CaptureISeriesOutput extends CaptureOutput {

		public CaptureISeriesOutput(InputStream stream) {
			super(stream);
		}
    	
	    public CaptureISeriesOutput(List<String> locallog, InputStream stream, boolean convert)
	    {
	    	super(locallog, stream, convert);
	    }

	    @Override
	    public void run()
	    {
	        String line = null;
	        if (locallog != null) {
	            try {
	                while ((line = reader.readLine()) != null) {
	                    synchronized (locallog) {
	                        locallog.add(line);
	                    }
	                }
	            } catch (IOException ignore) {
	            }

	            try {
	                reader.close();
	            } catch (IOException ignore) {
	            }
	        } else {
	            // Read from the reader and handle any inline control commands
                try {
                	while ((line = reader.readLine()) != null) {
                		line = line.trim();
                		if (line.length() > 0) {
                			syslog.log(Level.FINEST, "CAPTURE: {0}", line);
                			// ok.+ needs text after ok; the file name is taken from the fourth
                			// character, so ok /tmp/a gives /tmp/a, while a bare ok lands in
                			// messages.
                			if (line.matches("ok.+")) {
                				changeFiles(-1, line.substring("ok ".length()) );
                			} else if (line.matches("flushed.*")) {
                				synchronized (flushed) {
                					flushed.notify();
                				}
                			} else if (line.matches("done.*")) {
                				// All done
                			} else if (line.matches("error.+")) {
                				// The error and the plain lines gathered since the last error are
                				// recorded together, then the buffer is emptied.
                				addError(line);
                				addErrors(messages);
                				messages.clear();
                			} else if (line.matches("ready.*")) {
                				// Environment ready to recieve commands
                    			synchronized(this) {
                    				notify();
                    			}
                			} else if (line.matches(qshReadyRecieve + ".*")) {
                				// Environment ready to recieve commands
                    			synchronized(this) {
                    				notify();
                    			}
                			} else {
                				messages.add(line);
                			}
                		}
                	}
                } catch (IOException e) {
                	addError(e.getMessage());
                }

                try {
                    reader.close();
                } catch (IOException ignore) {}
                // When the stream ends, a thread waiting on flushed is woken.
                synchronized (flushed) {
                	flushed.notify();
                }
            }
	    }
    }
}
