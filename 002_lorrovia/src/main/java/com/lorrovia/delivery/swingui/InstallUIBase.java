package com.lorrovia.delivery.swingui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * <p>
 * Base frame for the installer GUI.
 * </p>
 * 
 */
public class InstallUIBase extends JFrame {
    public static final String REVISION_ID = "$Id: InstallUIBase.java,v 1.3 2006/04/12 17:16:08 devuser Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
	
	private static final long serialVersionUID = 238818990836984197L;

	public InstallUIBase() {
		/*
		 * Set Application look and feel to the System look and feel
		 */
		try {
			// This must run before components are created, because the look and feel applies only
			// to components made afterwards. On failure the default look and feel stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			System.out
					.println("Unable to set Application look and feel to the System look and feel");

		}

	}

	/**
	 * <p>
	 * Drive the wizard panels
	 * </p>
	 */
	public void run(InstallControllerBase controller) {
		// This blocks the calling thread until the window is closed, then ends the JVM with the
		// wizard's exit status.
		final PipedWriter pipedWriter = new PipedWriter();
		// The close button does nothing. windowClosed fires only after the frame is disposed by
		// code.
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		
		JPanel wizardPanel = controller.getWizardTask().getTaskForm().getMainPanel();
		getContentPane().add(wizardPanel, BorderLayout.CENTER);
		// pack() must come before getBounds() so the centering uses the real frame size.
		pack();

		// Center the frame on the screen
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle frameDim = getBounds();
		setLocation((screenDim.width - frameDim.width) / 2,
				(screenDim.height - frameDim.height) / 2);

		this.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				try {
					pipedWriter.write("close");
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		});

		// Trap and block this program's thread and let Swing's AWT threads take
		// over
		PipedReader r = null;
		try {
			// The reader is connected before the frame is shown, so the write in windowClosed
			// always finds a connected pipe.
			r = new PipedReader(pipedWriter);
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.setVisible(true);

		// closing the window will unblock the next line
		try {
			// Reading one character is enough. The read returns as soon as "close" is written.
			r.read();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		System.exit(WizardController.getExitStatus());
	}
}
