package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.EULAPanelTask;
import com.lorrovia.delivery.swingui.IInstallProgressConsumer;
import com.lorrovia.delivery.swingui.InstallControllerBase;
import com.lorrovia.delivery.swingui.IntroPanelTask;
import com.lorrovia.delivery.swingui.SummaryPanelTask;
import com.lorrovia.delivery.swingui.WizardPanelTaskBase;
import com.lorrovia.delivery.util.CancelException;

import java.awt.Image;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * Example install controller for testing purposes.
 */
public class TestController extends InstallControllerBase {
	
	/**
	 * Place all initialization required by the install controller in this method.
	 */
	public TestController(JFrame frame) {
		super(frame);
		// run() starts the controller during construction, so anything it relies on must already
		// be set by super(frame).
		run();
	}
	
	/** 
	 * Return the list of wizard PanelTasks to be shown in this install wizard.
	 */
	public List<WizardPanelTaskBase> getWizardPanelList() {
		// List order is the order in which the wizard shows the panels.
		List<WizardPanelTaskBase> list = new ArrayList<WizardPanelTaskBase>();
		list.add(new IntroPanelTask(this));
		// Include as many panel tasks as needed.
		list.add(new EULAPanelTask(this));	

		// Always have the summary panel last.
		list.add(new SummaryPanelTask(this));
		return list;
	}
	
	/** 
	 * Place the code to perform this install here.
	 * @param installController The controller to be used to display install progress.
	 */
	public void runInstall(IInstallProgressConsumer installController) {
		//
		// Below is sample code to illustrate the use of calls to the install controller 
		// to report progress and to allow the install to be cancelled/quit from the UI.
		//
		installController.showTitle("Installing...", false);
		try {
			// Progress is i*100/steps using integer division: 10 steps report 10, 20, ... 100; 3
			// steps would report 33, 66, 100.
			int steps = 10;
			for (int i = 1; i <= steps; i++) {
				installController.showStatus("Test install step " + i);
				try {
					// One second per step, about ten seconds in all. An interrupt is only printed,
					// and the loop keeps going.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A false return means the user quit. The loop stops, and the CancelException
				// handler below reports it.
				if (!installController.updateProgress(i*100/steps)) {
					// If the user has quit from the UI, throw a fatal exception.
					throw new CancelException("Installation cancelled by user.");
				}
			}
			installController.updateProgress(100);
			installController.installationComplete();
			installController.showStatus("Click the Finish button to exit");
		} catch (CancelException e) {
			installController.showTitle(e.getMessage(), true); // report fatal failed status
			installController.showStatus("Click the \"Log\" button for details");
		} catch (RuntimeException e) {
			installController.showTitle("Errors Occurred During Installation", true); // report install failed status
			installController.showStatus("Click the \"Log\" button for details");
		} finally {
			// This runs on success, cancel and runtime failure alike, so on success
			// updateProgress(100) and installationComplete are each called twice.
			installController.updateProgress(100);
			installController.installationComplete();
		}
	}
	
	/** 
	 * Return true to prompt the user to save the current configuration, false to not prompt for the configuration file.
	 * @return True to prompt the user for the configuration file, false to not.
	 */
	public boolean promptForSaveConfig() {
		return false;
	}
	
	/** 
	 * Save the current configuration to a file.
	 * @param file The file to save the current configuration to.
	 */
	public void saveConfig(File file) throws RuntimeException {
		// Perform the logic to save the current configuration.
	}
	
	/** 
	 * Place any cleanup code to be performed when the install controller is no longer needed here.
	 */
	public void dispose() {
	}
	
	/** 
	 * Return the list of error or warning messages to be shown in the install log.
	 * @return The install log.
	 */
	public List<String> getInstallLog() {
		List<String> list = new ArrayList<String>();
		list.add("Test Install Log");
		return list;
	}
	
	/** 
	 * Return the list of ReadMe text.
	 * @return The install ReadMe.
	 */
	public List<String> getReadMeText() {
		List<String> list = new ArrayList<String>();
		list.add("Test ReadMe");
		return list;
	}
	
	/** 
	 * Return the list of images to be used as icons for this installer frame.
	 * @return The list of frame icon images.
	 */
	public List<? extends Image> getFrameIcons() {
		// Resolved through the system class loader, so the image must be on the application class
		// path. A missing resource gives null, not an empty list.
		URL url = ClassLoader.getSystemResource("com/lorrovia/delivery/swingui/frame_icon.gif");
		if (url == null) {
			return null;
		}
		return Arrays.asList(new Image[] { new ImageIcon(url).getImage() }) ;			
	}
	
	/** 
	 * Return the URL to the HTML text to use for the Introduction Panel.
	 * @return The URL to the HTML text for the Introduction Panel.
	 */
	public URL getIntroHtmlURL() {
		// Returns null when the resource is absent; no fallback is applied.
		URL url = ClassLoader.getSystemResource("com/lorrovia/delivery/swingui/intro.html");
		return url;
	}
	
	/** 
	 * Return the ImageIcon to use for the Introduction Panel.
	 * @return The ImageIcon to use for the Introduction Panel.
	 */
	public ImageIcon getIntroImageIcon() {
		URL url = ClassLoader.getSystemResource("com/lorrovia/delivery/swingui/landmark_intro_image.gif");
		if (url == null) {
			return null;
		}
		return new ImageIcon(url);
	}
	
	/** 
	 * Return the ImageIcon to use for all of the panel headers, except for the Introduction Panel.
	 * @return The ImageIcon to use for all of the panel headers, except for the Introduction Panel.
	 */
	public ImageIcon getTitlePanelIcon() {
		URL url = ClassLoader.getSystemResource("com/lorrovia/delivery/swingui/landmark_title_icon.gif");
		if (url == null) {
			return null;
		}
		return new ImageIcon(url);
	}
	
	/** 
	 * Return the URL to the HTML text to use for the EULA Panel.
	 * @return The URL to the HTML text for the EULA Panel.
	 */
	public URL getEULAHtmlURL() {
		// Looked up under the install package, while the other resources come from the delivery
		// package.
		URL url = ClassLoader.getSystemResource("com/lorrovia/install/swingui/eula.html");
		return url;
	}
	
	/** 
	 * Return the title to be used for the EULA Panel.
	 * @return The title to be used for the EULA Panel.
	 */
	public String getEULAPanelTitle() {
		return "End User License Agreement";
	}
	
	/** 
	 * Return the subtitle to be used for the EULA Panel.
	 * @return The subtitle to be used for the EULA Panel.
	 */
	public String getEULAPanelSubTitle() {
		return "You must accept the terms of the license agreement before continuing";
	}
	
	/** 
	 * Return the HTML text to use for the Summary Panel.
	 * @return The HTML text for the Summary Panel.
	 */
	public String getSummaryHtmlText() {
		return "<html><body>Test Summary</body></html>";
	}
	
	/** 
	 * Return the title to be used for the Summary Panel.
	 * @return The title to be used for the Summary Panel.
	 */
	public String getSummaryPanelTitle() {
		return "Summary";
	}
	
	/** 
	 * Return the subtitle to be used for the Summary Panel.
	 * @return The subtitle to be used for the Summary Panel.
	 */
	public String getSummaryPanelSubTitle() {
		return "Click Next to start the installation";
	}
	
	/** 
	 * Return the title to be used for the Install Progress Panel.
	 * @return The title to be used for the Install Progress Panel.
	 */
	public String getProgressPanelTitle() {
		return "Install Progress";
	}

	/** 
	 * Return the title to be used for the installer frame.
	 * @return The title to be used for the installer frame.
	 */
	public String getInstallerFrameTitle() {
		return "Test Installer";
	}
}
