/*
 * Connects a UIInstaller to the wizard base class. It supplies the ordered list of panel tasks,
 * and most other overrides either pass straight to the installer or load named resources through
 * UIInstaller's static helpers. For the intro page and intro image it tries a default resource
 * name when the first one is missing. Titles, subtitles and the last button label change with the
 * installer's mode: delete mode is checked first, then remove mode, and otherwise the install
 * wording is used.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.delivery.interview.InterviewContext;
import com.lorrovia.delivery.interview.swingui.InterviewPanelTask;
import com.lorrovia.delivery.swingui.EULAPanelTask;
import com.lorrovia.delivery.swingui.IInstallProgressConsumer;
import com.lorrovia.delivery.swingui.InstallControllerBase;
import com.lorrovia.delivery.swingui.IntroPanelTask;
import com.lorrovia.delivery.swingui.SummaryPanelTask;
import com.lorrovia.delivery.swingui.WizardPanelTaskBase;
import com.lorrovia.install.InstallerVersion;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * The InstallController class extends InstallControllerBase and controls
 * whatever wizard flow UIInstaller needs.
 * 
 */
public class InstallController extends InstallControllerBase {
	private UIInstaller installer = null;
	
	public InstallController(JFrame parentFrame, UIInstaller theInstaller) {
		super(parentFrame);
		
		installer = theInstaller;
		
		// Now that installer has been set, call run() to initialize the wizard
		super.run();
	}

	/**
	 * This method should build each WizardPanelTaskBase that will be included in
	 * the wizard and return a List of those WizardPanelTaskBase.
	 * 
	 */
	@Override
	public List<WizardPanelTaskBase> getWizardPanelList() {
		// The intro, EULA and summary tasks are built with this controller, while the five middle
		// tasks are built with the installer, which they read and update.
		List<WizardPanelTaskBase> wizardPanelList = new ArrayList<WizardPanelTaskBase>();
		wizardPanelList.add(new IntroPanelTask(this));
		wizardPanelList.add(new EULAPanelTask(this));	
		wizardPanelList.add(new InstallPackagePanelTask(installer));	
		wizardPanelList.add(new ProductPanelTask(installer));
		wizardPanelList.add(new InstallOptionsPanelTask(installer));	
		wizardPanelList.add(new ComponentPanelTask(installer));
		wizardPanelList.add(new InterviewPanelTask(installer));
		wizardPanelList.add(new SummaryPanelTask(this));
		
		return wizardPanelList;
	}
	
	@Override
	public boolean promptForSaveConfig() {
		// With no installer this returns false, so no save prompt is offered.
		return installer != null && installer.isConfigSaveNeeded();
	}

	@Override
	public void saveConfig(File saveFile) throws RuntimeException {
		try {
			// The suffix check is case sensitive. "setup" becomes "setup.cfg" and "setup.cfg"
			// stays as it is, but "SETUP.CFG" becomes "SETUP.CFG.cfg".
			if (!saveFile.getName().endsWith(".cfg")) {
				saveFile = new File(saveFile.getAbsolutePath() + ".cfg");
			}
            installer.getAnswers().saveAs(saveFile.getAbsolutePath());
        }
        catch (IOException ex) {
        	// The IOException is wrapped as an unchecked exception with the same message and
        	// cause, so the overridden signature needs no checked exception.
        	throw new RuntimeException(ex.getMessage(), ex);
        }
	}

	@Override
	public void runInstall(IInstallProgressConsumer installProgressConsumer) {
		installer.runInstall(installProgressConsumer);
	}

	@Override
	public void dispose() {
		installer.dispose();
	}

	@Override
	public List<String> getInstallLog() {
		return installer.getLogList();
	}

	@Override
	public List<String> getReadMeText() {
		// If readme.txt is not found this returns an empty list; if a read fails part way, the
		// lines read so far are returned.
		List<String> readMeTextList = new ArrayList<String>();
		
		InputStream theStream = UIInstaller.getAsInputStream("readme.txt");
		
		if (theStream != null) {
			InterviewContext context = installer.getInterviewContext();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(theStream));
			
			try {
				String inputLine;
				// When there is an interview context, each line is passed through context.evaluate
				// before it is stored; otherwise lines are kept as read.
				if (context == null) {
					while ((inputLine = reader.readLine()) != null) {
						readMeTextList.add(inputLine);
					}
				} else {
					while ((inputLine = reader.readLine()) != null) {
						readMeTextList.add(context.evaluate(inputLine, null, null));
					}
				}
			} catch (IOException ignore) {
				
			} finally {
				try {
					// Closing the BufferedReader also closes the resource stream beneath it, and
					// any error while closing is ignored.
					if (reader != null) reader.close();
				} catch (IOException e) {
					
				}
			}
		}
		
		return readMeTextList;
	}

	@Override
	public List<? extends Image> getFrameIcons() {
		return UIInstaller.getFrameIcons("frameicon.gif");
	}

	@Override
	public URL getIntroHtmlURL() {
		// If neither intro.html nor defaultintro.html is found, the result is null.
		URL introHtmlURL = UIInstaller.getHtmlResource("intro.html");
		if (introHtmlURL == null) {
			introHtmlURL = UIInstaller.getHtmlResource("defaultintro.html");
		}
		return introHtmlURL;
	}
	
	@Override
	public ImageIcon getIntroImageIcon() {
		ImageIcon imageIcon = UIInstaller.getImageIcon("introimage.gif");
		
		if (imageIcon == null) {
			imageIcon = UIInstaller.getImageIcon("defaultintroimage.gif");
		}
		
		return imageIcon;
	}
	
	@Override
	public ImageIcon getTitlePanelIcon() {
		return UIInstaller.getImageIcon("titleicon.gif");
	}

	@Override
	public URL getEULAHtmlURL() {
		return UIInstaller.getHtmlResource("eula.html");
	}
	
	@Override
	public String getSummaryHtmlText() {
		StringBuilder sb = new StringBuilder();
		// The summary lines are joined with no separator, so any line breaks must already be in
		// the lines themselves.
		for (String line : installer.getInstallSummary(true)) {
			sb.append(line);
		}
		return sb.toString();
	}

	@Override
	public String getSummaryPanelTitle() {
		// Delete is tested before remove, so if both flags are set the delete wording is shown.
		if (installer.isDeleteInstall())
			return "Deletion Summary";
		else if (installer.isRemoveInstall())
			return "Removal Summary";
		else
			return "Installation Summary";
	}
	
	@Override
	public String getSummaryPanelSubTitle() {
		if (installer.isDeleteInstall())
			return "Click Next to begin the delete";
		else if (installer.isRemoveInstall())
			return "Click Next to begin the removal";
		else
			return "Click Next to begin the installation";
	}


	@Override
	public String getEULAPanelTitle() {
		return "License Agreement";
	}
	

	@Override
	public String getEULAPanelSubTitle() {
		return "You must accept the terms of the License Agreement before continuing.";
	}
	
	@Override
	public String getProgressPanelTitle() {
		String desc = installer.getPackage().getDescription();
		if (installer.isDeleteInstall())
			return "Deleting " + desc;
		else if (installer.isRemoveInstall())
			return "Removing " + desc;
		else
			return "Installing " + desc;
	}

	public String getProgressFrameTitle() {
		if (installer.isDeleteInstall())
			return "Delete Progress";
		else if (installer.isRemoveInstall())
			return "Remove Progress";
		else
			return "Install Progress";
	}
	
	@Override
	public String getInstallerFrameTitle() {
		String frameTitle = installer.getPackage().getFrameTitle();
		// A null or empty package frame title falls back to a generic title that includes
		// InstallerVersion.getVersion().
		if (frameTitle != null && frameTitle.length() > 0) {
			return frameTitle;
		} else {
			return "Infor Installer [" + InstallerVersion.getVersion() + "]";
		}
	}
	
	@Override
    public String getNextButtonName() {
		// Only the last panel gets a special label: "Finish" in setup mode, or else the install
		// type with its first character kept and the rest lowercased, so "INSTALL" becomes
		// "Install".
		if (!this.hasNextPanel()) {
			if (this.isSetupMode())
				return "Finish";
			else {
				String action = installer.getInstallType();
				action = action.substring(0, 1) + action.substring(1).toLowerCase(); 
				return action;
			}
		} else { 
			return "Next";
		}
	}
	
	@Override
	public boolean isSetupMode() {
		return installer.isSetupMode();
	}
}
