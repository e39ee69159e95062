/*
 * Supplies a canned install flow for trying out the wizard UI: three panels (intro, license and
 * summary), a fake ten-step install that reports progress once a second, and fixed titles, text
 * and classpath resources. The constructor starts the controller at once through run(), so
 * creating it is enough to launch the flow. runInstall talks to the UI only through the
 * IInstallProgressConsumer it is given, and stops early when that consumer refuses a progress
 * update.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.EULAPanelTask;
import com.lorrovia.delivery.swingui.IInstallProgressConsumer;
import com.lorrovia.delivery.swingui.InstallControllerBase;
import com.lorrovia.delivery.swingui.IntroPanelTask;
import com.lorrovia.delivery.swingui.SummaryPanelTask;
import com.lorrovia.delivery.util.CancelException;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class TestController extends InstallControllerBase
{
    public static final String REVISION_ID = "$Id: TestController.java,v 1.9 2006/06/20 15:00:29 usertwo Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    public TestController(JFrame frame)
    {
        super(frame);
        run();
    }

    public List getWizardPanelList()
    {
        // The list order is the order in which the wizard shows the panels.
        List list = new ArrayList();
        list.add(new IntroPanelTask(this));
        list.add(new EULAPanelTask(this));
        list.add(new SummaryPanelTask(this));
        return list;
    }

    public void runInstall(IInstallProgressConsumer installController)
    {
        installController.showTitle("Installing...", false);

        int steps = 10;
        try{
            for (int i = 1; i <= steps; i++) {
                installController.showStatus("Test install step "+i);
                try{
                    // An interrupt only prints the stack trace; the loop carries on with the next
                    // step.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e){
                    e.printStackTrace();
                }

                // Progress is in whole percent: step 3 of 10 gives 30. A false return ends the
                // loop through a CancelException, whose message becomes the title.
                if (!installController.updateProgress((i*100)/steps))
                    throw new CancelException("Installation cancelled by user.");

            }

            installController.updateProgress(100);
            installController.installationComplete();
            installController.showStatus("Click the Finish button to exit");

        }
        catch (CancelException e){
            installController.showTitle(e.getMessage(), true);
            installController.showStatus("Click the \"Log\" button for details");
        }
        catch (RuntimeException e){
            installController.showTitle("Errors Occurred During Installation", true);
            installController.showStatus("Click the \"Log\" button for details");
        }
        finally{
            // Runs after success, cancel and error alike, so the UI always reaches 100 and the
            // complete state; after a success both calls are made twice.
            installController.updateProgress(100);
            installController.installationComplete();
        }

    }

    public boolean promptForSaveConfig()
    {
        return false;
    }

    public void saveConfig(File file) throws RuntimeException
    {
    }

    public void dispose()
    {
    }

    public List getInstallLog()
    {
        ArrayList list = new ArrayList();
        list.add("Test Install Log");
        return list;
    }

    public URL getIntroHtmlURL()
    {
        // ClassLoader.getSystemResource returns null when the resource is absent, and that null is
        // returned unchanged, unlike in the icon getters.
        URL url = ClassLoader.getSystemResource("com/lorrovia/delivery/swingui/intro.html");
        return url;
    }

    public ImageIcon getIntroImageIcon()
    {
        URL url = ClassLoader.getSystemResource("com/lorrovia/delivery/swingui/intro_image.gif");
        // A missing image yields null rather than an ImageIcon.
        if (url == null)
            return null;
        else
            return new ImageIcon(url);
    }

    public ImageIcon getTitlePanelIcon()
    {
        URL url = ClassLoader.getSystemResource("com/lorrovia/delivery/swingui/title_icon.gif");
        if (url == null)
            return null;
        else
            return new ImageIcon(url);
    }

    public URL getEULAHtmlURL()
    {
        URL url = ClassLoader.getSystemResource("com/lorrovia/install/swingui/eula.html");
        return url;
    }


    public String getEULAPanelTitle()
    {
        return "End User License Agreement";
    }

    public String getEULAPanelSubTitle()
    {
        return "You must accept the terms of the license agreement before continuing";
    }

    public String getSummaryHtmlText()
    {
        return "<html><body>Test Summary</body></html>";
    }

    public String getSummaryPanelTitle()
    {
        return "Summary";
    }

    public String getSummaryPanelSubTitle()
    {
        return "Click Next to start the installation";
    }

    public String getProgressPanelTitle()
    {
        return "Install Progress";
    }

    public String getInstallerFrameTitle()
    {
        return "Test Installer";
    }
}
