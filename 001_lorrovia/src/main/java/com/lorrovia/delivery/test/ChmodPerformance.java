package com.lorrovia.delivery.test;

import java.io.File;

/**
 * This is just a test class to determine the performance of making files
 * readable/writable via java.io.File vs using an external
 * command.
 */
public class ChmodPerformance {
	
	/**
	 * File on which to chmod.
	 */
	private static final String testfile = "testfile";
	/**
	 * Number of chmod's to perform.
	 */
	private static final int count = 10000;
	
	/**
	 * This runs it.
	 * @throws Exception
	 */
	private void run() throws Exception {
		File f = new File(testfile);
		// createNewFile does nothing if the file already exists, so a leftover file from an
		// earlier run is reused. Both loops act on this same file.
		f.createNewFile();
		
		long start = System.currentTimeMillis();
		for ( int i = 0; i < count; i++ )
			{
			f.setReadable(true);
			// The second argument limits write permission to the owner.
			f.setWritable(true,true);
			}
		System.out.printf("INTERNAL %d", System.currentTimeMillis() - start);
		
		// This launches one external process per iteration.
		String cmd = "chmod 0644 " + testfile;
		start = System.currentTimeMillis();
		for ( int i = 0; i < count; i++ )
			Runtime.getRuntime().exec( cmd );
		System.out.printf("EXTERNAL %d", System.currentTimeMillis() - start);
	}
	
	/**
	 * Main program to run the performance test.
	 * @param args
	 * @throws Exception
	 */
	public static void main( String args[] ) throws Exception {
		ChmodPerformance t = new ChmodPerformance();
		t.run();
	}
}
