/*
 * Drives an install, delete or removal from a Swing front end on top of Installer, and answers the
 * interview framework's requests for question nodes and answers. Until runInstall stores an
 * IInstallProgressConsumer, the show* and progress calls do nothing, and a fatal error shows a
 * modal dialog and ends the process. After that, every message, progress step and pause goes to
 * that consumer. A false reply from the consumer is turned into a CancelException. Each log line
 * is also kept in memory for the UI, and static helpers load images, HTML and streams from the jar
 * class loader first and the system class loader second.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.interview.InterviewClient;
import com.lorrovia.delivery.interview.InterviewContext;
import com.lorrovia.delivery.interview.InterviewNode;
import com.lorrovia.delivery.interview.InterviewReader;
import com.lorrovia.delivery.secure.PasswordGetter;
import com.lorrovia.delivery.swingui.IInstallProgressConsumer;
import com.lorrovia.delivery.swingui.TextDisplayTask;
import com.lorrovia.delivery.util.CancelException;
import com.lorrovia.install.InstallComponent;
import com.lorrovia.install.Installer;
import com.lorrovia.install.scripting.InstallLogger;
import com.lorrovia.install.scripting.InterpreterException;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class UIInstaller
	extends Installer
	implements InstallLogger, InterviewClient
{	
	static final String FRAME_ICON_FILE = "frameicon.gif";
	static final String DEFAULT_INTRO_HTML_FILE = "defaultintro.html";
	static final String DEFAULT_INTRO_IMAGE_FILE = "defaultintroimage.gif";
	static final String EULA_HTML_FILE = "eula.html";
	static final String INTRO_HTML_FILE = "intro.html";
	static final String INTRO_IMAGE_FILE = "introimage.gif";
	static final String TITLE_ICON_FILE = "titleicon.gif";
	static final String README_FILE = "readme.txt";
	
	/**
	 * Holds a copy of every line passed to putLog, in order, and is returned as-is by getLogList.
	 */
	private List<String> logList;
	private InstallUI installUI;
	/**
	 * Starts true, and is changed only through setShowLess.
	 */
	private boolean showLess = true;
	/**
	 * Null until runInstall is called, so the output methods below are silent before then.
	 */
	private IInstallProgressConsumer installController;

	public UIInstaller(String jarFileName, String cfgFileName, InstallUI installUI, String password,
			PasswordGetter passGetter)
	{
		this(jarFileName, cfgFileName, false, false, installUI, password, passGetter);
	}

	public UIInstaller(String jarFileName, String cfgFileName, boolean setupMode, boolean fDebug, InstallUI installUI,
	        String password, PasswordGetter passGetter)
	{
		super(cfgFileName, setupMode, fDebug, password, passGetter);
		logList = new ArrayList<String>();
		
		// The jar must be initialized before privCheck runs, because that check comes from the
		// loaded configuration.
		initialize(jarFileName, null);

		try
		{
			privCheck();
		}
		catch (InterpreterException e)
		{
			// installUI and installController are both still unset here, so the dialog has no
			// parent window and the process exits with status 1.
			showErrorAndExit(e.getMessage());
		}
		
		this.installUI = installUI;
	}

	public List<String> getComponentNames()
	{
		List<String> list = new ArrayList<String>();
		for (InstallComponent c : getComponents())
		{
			list.add(c.getName());
		}
		return list;
	}
	
	public List<Component> getComponentList()
	{
		List<Component> componentList = new ArrayList<Component>(); 
		for (Component c : getComponents())
		{
			componentList.add(c);
		}
		if (componentList.isEmpty())
		{
			// With no consumer set this ends the process, so the empty list is only returned when
			// a consumer handles the error.
			showErrorAndExit("No components to be delivered");
		}
		return componentList;
	}

	private InstallComponent find(String componentName)
	{
		for (InstallComponent c : getComponents())
		{
			if (c.getName().equals(componentName))
			{
				return c;
			}
		}
		// An unknown name is a RuntimeException; inside runInstall that is reported as an install
		// error rather than a cancel.
		throw new RuntimeException("cannot find component");
	}
	
	public String getAction(String componentName)
	{
		InstallComponent c = find(componentName);
		return c.getAction();
	}

	@Override
	public void showPause(String pauseMessage, String option)
	{
		if (installController != null)
		{
			// A false reply means the user declined to go on, and the message is picked from the
			// current mode, delete first, then removal. Unlike updateProgress, nothing is written
			// to the log.
			if (!installController.showPause(pauseMessage))
			{
				if (isDeleteInstall())
				{
					throw new CancelException("Delete Cancelled");
				}
				else if (isRemoveInstall())
				{
					throw new CancelException("Removal Cancelled");
				}
				else
				{
					throw new CancelException("Installation Cancelled");
				}
			}
		}
	}

	protected void showDebug(String line)
	{
		if (installController != null)
		{
			showDetail(line);
		}
	}

	@Override
	public void showDetail(String line)
	{
		if (installController != null)
		{
			installController.showDetail(line);
		}
	}

	@Override
	public void showError(String line)
	{
		// The base class handles the error first, and the UI is told only once a consumer exists.
		super.showError(line);
		if (installController != null)
		{
			installController.showError(line);
		}
	}

	@Override
	public void showStatus(String line)
	{
		if (installController != null)
		{
			installController.showStatus(line);
		}
	}

	@Override
	public void showTitle(String line)
	{
		showTitle(line, false);
	}

	protected void showTitle(String line, boolean isErrorText)
	{
		if (installController != null)
		{
			installController.showTitle(line, isErrorText);
		}
	}

	@Override
	protected void showErrorAndExit(String line)
	{
		// With a consumer set, this reports the error and returns to the caller instead of
		// exiting, so callers must be ready to continue.
		super.showErrorAndExit(line);

		if (installController != null)
		{
			installController.showErrorAndStop(line);
		}
		else
		{
			JOptionPane.showMessageDialog(installUI, line, "Fatal Error, Exiting...", JOptionPane.ERROR_MESSAGE);
			// Cleanup runs before the window is disposed and the JVM is stopped with status 1.
			dispose();

			if (installUI != null)
			{
				installUI.dispose();
			}
	
			System.exit(1);
		}
	}

	@Override
	protected void updateProgress(int percentage)
		throws CancelException
	{
		if (installController != null)
		{
			// A false reply is read as a user cancel; a blank line and the message go to the log
			// before the CancelException is thrown.
			if (!installController.updateProgress(percentage))
			{
				String errMsg;
				if (isDeleteInstall())
				{
					errMsg = "Error: Delete cancelled by user.";
				}
				else if (isRemoveInstall())
				{
					errMsg = "Error: Removal cancelled by user.";
				}
				else
				{
					errMsg = "Error: Installation cancelled by user.";
				}
				putLog("");
				putLog(errMsg);
				throw new CancelException(errMsg);
			}
		}
	}

	protected void dispose()
	{
		cleanup();
	}

	/*----- InterviewClient -----*/
	
	@Override
	public boolean hasInterviewFiles()
	{
		return getInterviewFiles().length > 0;
	}
	
	@Override
	public InterviewNode[] getInterviewNodes(InterviewContext context)
	{
		try
		{
			String[] files = getInterviewFiles();
			
			// Questions are asked for a full install. For a custom install they are asked if any
			// component requests an add, so one such component is enough to set ask. Any other
			// install type passes false.
			boolean ask = installType == InstallTypes.INSTALL_FULL;
			
			if (!ask && installType == InstallTypes.CUSTOM)
			{
				//take a second look
				for (Component c : getComponentList())
				{
					ask |= c.isAddRequested();
				}
			}

			return InterviewReader.scan(files, null, context, true, interviewLists, ask);
		}
		catch (ParserConfigurationException e)
		{
			showErrorAndExit(e.getMessage());
		}
		catch (SAXException e)
		{
			showErrorAndExit(e.getMessage());
		}
		catch (IOException e)
		{
			showErrorAndExit(e.getMessage());
		}
		// Reached only when showErrorAndExit returned because a consumer was set, so callers can
		// get null.
		return null;
	}
	
	@Override
	public Answers getAnswers()
	{
		return getProduct().getAnswers();
	}
	
	public void runInstall(IInstallProgressConsumer installController)
	{
		// Set before the base run, so every message raised during the install reaches this
		// consumer.
		this.installController = installController;

		try
		{
			super.runInstall();
			showStatus("Click the Finish button to exit");
		}
		catch (CancelException e)
		{
			// A cancel is shown as a plain title using the exception's message, for example
			// "Installation Cancelled" from showPause.
			showTitle(e.getMessage());
			showStatus("Click the \"Log\" button for details");
		}
		catch (RuntimeException e)
		{
			// Any other runtime failure marks the installer as errored, and shows an error title
			// chosen by mode in the same order as the cancel messages.
			setHasError(true, e.getMessage());
			if (isDeleteInstall())
			{
				showTitle("Errors Occurred While Deleting", true);
			}
			else if (isRemoveInstall())
			{
				showTitle("Errors Occurred During Removal", true);
			}
			else
			{
				showTitle("Errors Occurred During Installation", true);
			}
			showStatus("Click the \"Log\" button for details");
		}
		finally
		{
			// Runs even after a failure, so the UI always ends at 100 percent and is told the run
			// has finished.
			installController.updateProgress(100);
			installController.installationComplete();
		}
	}

	protected InputStream getLogInputStream()
		throws FileNotFoundException
	{
		// Opens the product's log file from disk, which is separate from the in-memory logList.
		return new FileInputStream(getProduct().getLogFileName());
	}
	
	List<String> getLogList()
	{
		return logList;
	}

	@Override
	public void putLog(String line)
	{
		super.putLog(line);
		// Calls super first so the file log and logList get each line in the same order.
		logList.add(line);
	}
	
	public static ImageIcon getImageIcon(String filename, String description)
	{
		URL url = null;
		
		// The jar's class loader is searched first, so a resource in the install jar takes
		// priority over one with the same name on the system classpath.
		if (jarClassLoader != null)
		{
			url = jarClassLoader.getResource(filename);
		}
		
		if (url == null)
		{
			url = ClassLoader.getSystemResource(filename);
		}
		
		// A resource missing from both loaders gives null rather than an icon with no image.
		if (url == null)
			return null;
		
		return new ImageIcon(url, description);
	}
	
	public static ImageIcon getImageIcon(String filename)
	{
		return getImageIcon(filename, null);
	}
	
	public static List<? extends Image> getFrameIcons(String filename)
	{
		List<BufferedImage> icons = new ArrayList<BufferedImage>();
		
		try
		{
			URL image = null;
			if (jarClassLoader != null)
			{
				image = jarClassLoader.getResource(filename);
			}
			
			if (image == null)
			{
				image = ClassLoader.getSystemResource(filename);
			}
			
			if (image != null)
			{
				ImageInputStream imageInputStream = ImageIO.createImageInputStream(image.openStream());
			                
			    // The first ImageIO reader found for the stream is used; if none exists, next()
			    // throws and the catch below returns an empty list.
			    ImageReader reader = (ImageReader)ImageIO.getImageReaders(imageInputStream).next();
			                
			    reader.setInput(imageInputStream);
			
			    // Passing true lets the reader scan the whole stream to count its images, so a
			    // file holding several frames gives one icon for each.
			    int nOfImages = reader.getNumImages(true);
			
			    for(int imageIndex=0;imageIndex<nOfImages;imageIndex++)
			    {
			    	icons.add(reader.read(imageIndex));
			    }
			}
		}
		catch (Exception e)
		{
		}
		return icons;
	}
		
	public static URL getHtmlResource(String filename)
	{
		URL url = null;
		
		if (jarClassLoader != null)
		{
			url = jarClassLoader.getResource(filename);
		}
		
		if (url == null)
		{
			url = ClassLoader.getSystemResource(filename);
		}
		
		return url;
	}

	public static InputStream getAsInputStream(String filename)
	{
		InputStream stream = null;
		
		if (jarClassLoader != null)
		{
			stream = jarClassLoader.getResourceAsStream(filename);
		}
		
		if (stream == null)
		{
			stream = ClassLoader.getSystemResourceAsStream(filename);
		}
		
		return stream;
	}

	void showExternalIssues(java.awt.Component parent, List<String> log)
	{
		// Builds a header and then one "- " line per entry, so two unmet prerequisites give two
		// bulleted lines under the header.
		StringBuilder sb = new StringBuilder("Error: The installer cannot continue...\n");
		sb.append("The following prerequisites have not been met:");
		
		for (String s : log)
		{
			sb.append("\n- ").append(s);
		}
		// The dialog is placed over installUI's content pane, so installUI must be set.
		TextDisplayTask.showDialog("Error", installUI.getContentPane(), sb.toString(), false, "Prerequisite Error");
	}

	@Override
	public int getMaxLabelWidth()
	{
		Dimension d = installUI.getSize();
		// Labels get 53 percent of the current window width, so an 800-pixel-wide window gives
		// (int)(800 * 0.53) = 424.
		return (int) (d.width * 0.53);
	}
	
	@Override
	public int getPreferredPanelWidth()
	{
		Dimension d = installUI.getSize();
		return d.width;
	}
	
	public void setShowLess(boolean b)
	{
		showLess = b;
	}
	
	public boolean showLess()
	{
		return showLess;
	}

	/**
	 * Return list of packages
	 */
	public List<?> getPackages()
	{
		return packages;
	}
	
	/**
	 * Return current package
	 */
	public Package getPackage()
	{
		return pkg;
	}
	
	@Override
	protected boolean setPackage(String pkgName)
	{
		// Overridden only to delegate, so behaviour is exactly that of Installer.
		return super.setPackage(pkgName);
	}

	/**
	 * Return current package
	 */
	public Package getCurrentPackage()
	{
		return pkg;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
		         + ((installController == null) ? 0 : installController.hashCode());
		result = prime * result
		         + ((installUI == null) ? 0 : installUI.hashCode());
		result = prime * result + ((logList == null) ? 0 : logList.hashCode());
		// The values 1231 and 1237 match Boolean.hashCode for true and false.
		result = prime * result + (showLess ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Compares exact runtime classes, so a subclass instance never equals a plain UIInstaller
		// even when all fields match.
		if (getClass() != obj.getClass())
			return false;
		UIInstaller other = (UIInstaller) obj;
		if (installController == null) {
			if (other.installController != null)
				return false;
		} else if (!installController.equals(other.installController))
			return false;
		if (installUI == null) {
			if (other.installUI != null)
				return false;
		} else if (!installUI.equals(other.installUI))
			return false;
		// Two installers whose log lists hold the same lines in the same order count as equal on
		// this field.
		if (logList == null) {
			if (other.logList != null)
				return false;
		} else if (!logList.equals(other.logList))
			return false;
		if (showLess != other.showLess)
			return false;
		return true;
	}
}
