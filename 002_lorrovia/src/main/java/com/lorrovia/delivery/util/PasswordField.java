package com.lorrovia.delivery.util;

import java.io.BufferedReader;
import java.io.IOException;

public class PasswordField {

	/**
	 * Read a line as a password while masking the console input.
	 * @param in the reader to read from
	 * @param prompt the prompt shown while masking
	 * @return the line read
	 * @throws IOException if reading fails
	 */
	public static String readPassword(BufferedReader in, String prompt) throws IOException {
	    // Masking runs on its own thread while readLine blocks, and is stopped once a line has
	    // been read.
	    MaskingThread masker = new MaskingThread(prompt);
	    Thread mask = new Thread(masker);
	    mask.start();
	    String password = in.readLine();
	    masker.stopMasking();
	    return password;
	}

}
