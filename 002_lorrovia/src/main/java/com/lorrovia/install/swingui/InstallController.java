/*
 * Supplies the wizard framework with its panel sequence, titles, texts and resources, and passes
 * install work, config saving, logs and disposal to the UIInstaller. Titles and subtitles choose
 * among delete, remove and install wording, checking delete first, so delete wins when both checks
 * hold. Intro HTML and intro image fall back to default resources when the specific ones are
 * absent. The installer is stored before super.run() is called, so anything reached from run can
 * use it.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.delivery.interview.swingui.InterviewPanelTask;
import com.lorrovia.delivery.swingui.EULAPanelTask;
import com.lorrovia.delivery.swingui.IInstallProgressConsumer;
import com.lorrovia.delivery.swingui.InstallControllerBase;
import com.lorrovia.delivery.swingui.IntroPanelTask;
import com.lorrovia.delivery.swingui.SummaryPanelTask;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class InstallController extends InstallControllerBase {

    public static final String REVISION_ID = "$Id: InstallController.java,v 1.17.2.1 2006/08/22 22:05:06 devuser2 Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    private UIInstaller installer;

    public InstallController(JFrame frame, UIInstaller installer) {

        super(frame);
        this.installer = installer;
        // Runs the base controller only after the installer field is set.
        super.run();
    }

    public List getWizardPanelList() {
        // The list order is the order the wizard shows its steps; each call creates new task
        // objects.
        List tasks = new ArrayList();

        // Setup a list of Panels for the Wizard
        tasks.add(new IntroPanelTask(this));
        tasks.add(new EULAPanelTask(this));
        tasks.add(new InstallPackagePanelTask(installer));
        tasks.add(new ProductPanelTask(installer));
        tasks.add(new InstallOptionsPanelTask(installer));
        tasks.add(new ComponentPanelTask(installer));
        tasks.add(new InterviewPanelTask(installer));
        tasks.add(new SummaryPanelTask(this));

        return tasks;
    }

    public boolean promptForSaveConfig() {
        // False when no installer is set, so no save prompt appears.
        return installer != null && installer.isConfigSaveNeeded();
    }

    public void saveConfig(File configFile) throws RuntimeException {
        try {

            // A name without the extension gains it: "answers" in some directory is saved as that
            // directory's canonical path plus "/answers.cfg", while "answers.cfg" is kept as is.
            if (!configFile.getName().endsWith(".cfg"))
                configFile = new File(configFile.getCanonicalPath() + ".cfg");

            // Any IOException from resolving the path or from saving is rethrown unchecked, with
            // its message and cause kept.
            installer.getAnswers().saveAs(configFile.getCanonicalPath());

        } catch (IOException e) {
            // rethrow as runtime exception
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void runInstall(IInstallProgressConsumer installProgressConsumer) {
        installer.runInstall(installProgressConsumer);
    }

    public void dispose() {
        installer.dispose();
    }

    public List getInstallLog() {
        return installer.getLogList();
    }

    public URL getIntroHtmlURL() {
        // Falls back to the default intro page when "intro.html" is not found.
        URL introHtml = UIInstaller.getHtmlResource("intro.html");
        if (introHtml == null)
            introHtml = UIInstaller.getHtmlResource("defaultintro.html");
        return introHtml;
    }

    public ImageIcon getIntroImageIcon() {
        // Get the Intro Image
        ImageIcon imageIcon = UIInstaller.getImageIcon("introimage.gif");
        if (imageIcon == null)
            imageIcon = UIInstaller.getImageIcon("defaultintroimage.gif");
        return imageIcon;
    }

    public ImageIcon getTitlePanelIcon() {
        // Get the Panel Image
        ImageIcon imageIcon = UIInstaller.getImageIcon("titleicon.gif");
        // No fallback here, so the icon can be null.
        return imageIcon;
    }

    public URL getEULAHtmlURL() {
        URL eulaHtml = UIInstaller.getHtmlResource("eula.html");
        return eulaHtml;
    }

    public String getSummaryHtmlText() {
        StringBuffer sb = new StringBuffer();
        // The summary lines are joined with no separator, so any line breaks or markup must
        // already be in them.
        List logContent = installer.getInstallSummary(true);

        for (int i = 0; i < logContent.size(); i++) {
            String line = (String) logContent.get(i);
            sb.append(line);
        }
        return sb.toString();
    }

    public String getSummaryPanelTitle() {
        String title;
        // Delete is tested before remove, so a delete install gets the deletion title even if the
        // remove test would also hold.
        if (installer.isDeleteInstall())
            title = "Deletion Summary";
        else if (installer.isRemoveInstall())
            title = "Removal Summary";
        else
            title = "Installation Summary";

        return title;
    }

    public String getSummaryPanelSubTitle() {

        String subTitle;

        if (installer.isDeleteInstall())
            subTitle = "Click Next to begin the delete";
        else if (installer.isRemoveInstall())
            subTitle = "Click Next to begin the removal";
        else
            subTitle = "Click Next to begin the installation";

        return subTitle;
    }

    public String getEULAPanelTitle() {
        return "License Agreement";
    }

    public String getEULAPanelSubTitle() {
        return "You must accept the terms of the License Agreement before continuing.";
    }

    public String getProgressPanelTitle() {
        // The package description is appended to a verb chosen in the same delete, remove, install
        // order.
        String desc = installer.getPackage().getDescription();
        String pTitle;
        if (installer.isDeleteInstall())
            pTitle = "Deleting " + desc;
        else if (installer.isRemoveInstall())
            pTitle = "Removing " + desc;
        else
            pTitle = "Installing " + desc;

        return pTitle;
    }

    public String getProgressFrameTitle() {
        String pTitle;

        if (installer.isDeleteInstall())
            pTitle = "Delete Progress";
        else if (installer.isRemoveInstall())
            pTitle = "Remove Progress";
        else
            pTitle = "Install Progress";

        return pTitle;
    }

    public String getInstallerFrameTitle() {
        return "Example Installer";
    }

}
