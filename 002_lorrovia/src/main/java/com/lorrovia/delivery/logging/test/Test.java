/*
 * Exercises the logging package by repeatedly installing a message level built from each option
 * string into MessageProducerFactory. It then writes one message at each severity and a run of
 * trace levels to the console, so the output shows what each setting lets through. Inner reads the
 * level back from the factory's static state, so it reflects a setting only after doTest has
 * stored it.
 */
package com.lorrovia.delivery.logging.test;

import com.lorrovia.delivery.logging.Message;
import com.lorrovia.delivery.logging.MessageLevel;
import com.lorrovia.delivery.logging.MessageProducer;
import com.lorrovia.delivery.logging.MessageProducerFactory;
import com.lorrovia.delivery.logging.TraceMessage;

import java.io.File;

public class Test {
    
	public static final String REVISION_ID = "$Id$";
	public static final String REVISION_TAG = "$Name$";

	public static final int iterations = 1000;
	public static final String defaultOptions = "w,2,v";
	public static String FATAL_MESSAGE_INNER = "Fatal_message_inner";

	public Test() {}

	/**
	 * Inner is a non-static inner class, so it must be created from a Test instance, as doTest
	 * does.
	 */
	public class Inner {
	    void printLevel() {
	    	MessageLevel m = MessageProducerFactory.getMessageLevel();
	    	// setMessageLevel stores whatever it is given, including null, so the factory's level
	    	// may be absent.
	    	if(m != null) {
	    		System.out.println("[Verbose = " + m.isVerbose() + " Error Level = " + m.getErrorLevel() + " Trace Level = " + m.getTraceLevel() + "]");
				MessageProducer mp = MessageProducerFactory.getConsoleWriter();
	    		mp.fatal(new Message(this,FATAL_MESSAGE_INNER, "Second Parameter"));
	    		mp.error(new Message("Error message (inner)"));
	    		mp.warning(new Message("Warning message (inner)"));
	    		mp.info(new Message("info message (inner)"));
	    		mp.trace(1, new TraceMessage(this, "Trace 1 (inner)"));
	    		mp.trace(2, new TraceMessage(this, "Trace 2 (inner)"));
	    		mp.trace(3, new TraceMessage(this, "Trace 3 (inner)"));
	    		mp.trace(4, new TraceMessage(this, "Trace 4 (inner)"));
	    		mp.trace(5, new TraceMessage(this, "Trace 5 (inner)"));
	    		mp.trace(6, new TraceMessage(this, "Trace 6 (inner)"));
	    		mp.trace(7, new TraceMessage(this, "Trace 7 (inner)"));
	    	}
	    }
	}
	
    public void doTest(String[] options) {
		Inner inner = new Inner();
		// This call runs before the loop, so it shows the level left by the previous call. On the
		// first iteration that is the factory default; on later ones it is the level built from
		// the last option.
		inner.printLevel();
		
		for(int i = 0 ; i < options.length ; i++) {
			System.out.println("Display Options " + options[i]);
			// The level is stored statically in the factory, so the printLevel call below and
			// every writer the factory creates afterwards use it.
			MessageProducerFactory.setMessageLevel(new MessageLevel(options[i]));
			MessageProducerFactory.setLogFile(new File("C:\\Temp\\devuser.log"));
			inner.printLevel();
			MessageProducer mp = MessageProducerFactory.getConsoleWriter();
    		mp.fatal(new Message("Fatal message"));
    		mp.error(new Message("Error message"));
    		mp.warning(new Message("Warning message"));
    		mp.info(new Message("info message"));
    		mp.trace(0, new TraceMessage(Test.class, "Trace 0"));
    		mp.trace(1, new TraceMessage(Test.class, "Trace 1"));
    		mp.trace(2, new TraceMessage(Test.class, "Trace 2"));
    		mp.trace(3, new TraceMessage(Test.class, "Trace 3"));
    		mp.trace(4, new TraceMessage(Test.class, "Trace 4"));
    		mp.trace(5, new TraceMessage(Test.class, "Trace 5"));
    		mp.trace(6, new TraceMessage(Test.class, "Trace 6"));
		}
    }
    
	public static void main(String[] args) {
		String[] options = null;

		// With no arguments, the single default option string is used.
		if (args.length >= 1) 
			options = args;
		else 
			options = new String[] { defaultOptions };
		
		Test t = new Test();
		
		for(int i = 0 ; i < iterations ; i++) {
			System.out.println("ITERATION  " + i);
			t.doTest(options);
		}
    }

}
