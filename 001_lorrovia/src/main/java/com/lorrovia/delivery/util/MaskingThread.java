package com.lorrovia.delivery.util;

/**
 * Hides what is typed at the console while a password is read, by writing the
 * prompt over the input line until it is told to stop.
 */
public class MaskingThread implements Runnable {

	private volatile boolean masking = true;
	private final String prompt;

	/**
	 * @param prompt the prompt shown while masking
	 */
	public MaskingThread(String prompt) {
		this.prompt = prompt;
	}

	/**
	 * Rewrite the prompt and a blank over the typed character until stopped.
	 */
	public void run() {
		System.out.print(prompt);
		while (masking) {
			System.out.print("\r" + prompt + " \r" + prompt);
			try {
				Thread.sleep(1);
			}
			catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Stop masking.
	 */
	public void stopMasking() {
		masking = false;
	}
}
