/*
 * Runs an interview in a Swing window and blocks the calling thread until the window closes.
 * `interview` builds an `InterviewContext` from the answers and environment, scans the arguments
 * into interview nodes, and builds the frame around the controller's wizard panel. `run` then
 * shows the frame and waits on a piped reader. The window-closed listener writes to the paired
 * pipe, which ends the wait, and the controller's static exit status is returned.
 */
package com.lorrovia.delivery.interview.swingui;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.interview.InterviewContext;
import com.lorrovia.delivery.interview.InterviewNode;
import com.lorrovia.delivery.interview.InterviewReader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/*
 * InterviewUI.java - UI for interview
 */

public class InterviewUI extends JFrame
{
  public static final String REVISION_ID = "$Id: InterviewUI.java,v 1.5 2006/04/12 17:16:10 jdoe Exp $";
  public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

  private static final long serialVersionUID = -350179459627122437L;

  private InterviewController interviewController;

  /**
   * Returns whatever `run` returns. Parser and I/O errors from scanning the arguments propagate to
   * the caller before any window is created.
   */
  public static int interview(String[] args, int opti, String prefix, Answers answers, Map env) throws FactoryConfigurationError, ParserConfigurationException,
      SAXException, IOException
  {
    InterviewContext context = new InterviewContext(answers, env, null);

    InterviewNode[] nodes = InterviewReader.scan(args, opti, prefix, context, true);

    InterviewUI ui = new InterviewUI(nodes, answers, context);

    return ui.run();
  }

  /**
   * Connected to the reader in `run`. It is written from the window-closed listener on the event
   * thread and read from the thread that called `run`.
   */
  private PipedWriter pipedWriter = new PipedWriter();

  public InterviewUI(InterviewNode[] nodes, Answers answers, InterviewContext context)
  {
    super();
    // `windowClosed` fires only once the window is disposed, so closing must dispose the frame for
    // `run` to stop blocking.
    this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

    try
    {
      // Set before any component is created, so the controller's panel picks up the system look
      // and feel. On failure a note is printed and the default look and feel stays.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e)
    {
      System.out.println("Unable to set Application look and feel to the System look and feel");
    }

    Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
    Rectangle frameDim = getBounds();
    // Offsets the frame by half the spare screen space on each axis. For example, a 1920-pixel
    // screen and a 600-pixel frame give x = 660.
    setLocation((screenDim.width - frameDim.width) / 2, (screenDim.height - frameDim.height) / 2);

    interviewController = new InterviewController(this, nodes, answers, context);

    getContentPane().add(interviewController.getWizardTask().getPanel(), BorderLayout.CENTER);
    // Sizes the frame to the preferred size of the wizard panel added to the center.
    this.pack();
  }

  public int run()
  {
    // Registered before the frame is shown, so no close can be missed.
    addWindowListener(new WindowAdapter()
    {
      public void windowClosed(WindowEvent event)
      {
        try
        {
          pipedWriter.write("close");
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    });

    PipedReader reader = null;

    try
    {
      // Connected before `setVisible`, so the listener's write has a reader to go to.
      reader = new PipedReader(pipedWriter);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    setVisible(true);

    // Block until the window is closed
    try
    {
      // Blocks until the listener writes "close"; only the first character is consumed.
      reader.read();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    return InterviewController.getExitStatus();
  }

}
