package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.InstallUIBase;

/**
 * Example UI implementation for testing purposes.
 */
public class TestInstallUI extends InstallUIBase {
	
	public static void main(String[] args) {
		// The constructor does all the work, so creating the frame starts the installer.
		new TestInstallUI();
	}

	private static final long serialVersionUID = 1L;

	/** 
	 * Place any instance specific initialization required by the UI to run in this method.
	 */
	public TestInstallUI() {
		TestController controller = new TestController(this);
		run(controller);
	}
}
