/*
 * Shows the interview as a centred frame and blocks the calling thread until that frame is closed,
 * then returns the exit status. interview builds the context and nodes and calls run; run connects
 * a pipe whose reader waits for the text written by the windowClosed listener, which fires once
 * the frame is disposed, either by the close box or by the controller after a successful finish.
 */
package com.lorrovia.delivery.interview.swingui;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.interview.InterviewContext;
import com.lorrovia.delivery.interview.InterviewNode;
import com.lorrovia.delivery.interview.InterviewReader;
import com.lorrovia.delivery.interview.InterviewVersionProfile;
import com.lorrovia.delivery.swingui.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.util.List;
import java.util.Map;

import javax.swing.WindowConstants;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class InterviewUI extends InstallerFrame {
    private static final long serialVersionUID = -350179459627122437L;

    private InterviewController interviewController;

    private PipedWriter pipedWriter = new PipedWriter();

    public static int interview(String[] args, String prefix, Answers answers, Map<String, String> env,
            List<InterviewVersionProfile> rightNodes) throws FactoryConfigurationError, ParserConfigurationException, SAXException, IOException {

        InterviewContext context = new InterviewContext(answers, env, null);
        InterviewNode[] nodes = InterviewReader.scan(args, prefix, context, true, rightNodes, true);
        InterviewUI iv = new InterviewUI(nodes, answers, context);
        return iv.run();
    }

    public InterviewUI(InterviewNode[] nodes, Answers answers, InterviewContext context) {
        super();
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        interviewController = new InterviewController(InterviewUI.this, nodes, answers, context);
        getContentPane().add(interviewController.getWizardTask().getPanel(), BorderLayout.CENTER);
        pack();
        // center the form
        Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle frameDim = getBounds();
        // Centres the packed frame on screen; e.g. an 800x600 frame on a 1920x1080 screen lands at
        // 560,240.
        setLocation((screenDim.width - frameDim.width) / 2, (screenDim.height - frameDim.height) / 2);
    }

    public int run() {

        // Registered before the frame is shown so no close is missed; writing to the pipe wakes
        // the read below.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                try {
                    pipedWriter.write("close");
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        });

        PipedReader r = null;
        try {
            try {
                // The reader is connected before setVisible, so the writer already has a connected
                // reader by the time the window can close.
                r = new PipedReader(pipedWriter);
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            setVisible(true);
            // wait until the UI is closed
            try {
                // read blocks until the close listener writes; if the pipe could not be created, r
                // is null and run returns as soon as the frame is shown.
                if (r != null) {
                    r.read();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // The status is read statically from WizardController, set to 0 by the controller only
            // after a successful finish.
            return InterviewController.getExitStatus();
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
