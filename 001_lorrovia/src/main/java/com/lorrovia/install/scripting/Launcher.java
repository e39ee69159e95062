/*
 * Runs a Ruby script file in an embedded single-threaded JRuby container; main passes the first
 * command-line argument to go and prints markers before and after the run.
 */
package com.lorrovia.install.scripting;

import com.lorrovia.delivery.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jruby.embed.LocalContextScope;
import org.jruby.embed.ScriptingContainer;

public class Launcher 
{
    public void go(File theScript) throws Exception {
	        List<String> loadPath = new ArrayList<>();
		
		// Putting the script's own directory on the load path lets the script require files that
		// sit beside it.
		loadPath.add(theScript.getAbsoluteFile().getParent());

		ScriptingContainer container =
			new ScriptingContainer(LocalContextScope.SINGLETHREAD);
		container.setEnvironment(Util.getEnv());
		container.setLoadPaths(loadPath);

		InputStream scriptStream =
		       	new BufferedInputStream(
				new FileInputStream(theScript));
	    container.runScriptlet(scriptStream, theScript.getAbsolutePath());
    }

    public static void main(String[] args) throws Exception {
	    Launcher l = new Launcher();
	    System.out.println("Before");
	    l.go(new File(args[0]));
	    System.out.println("After");
    }
}
