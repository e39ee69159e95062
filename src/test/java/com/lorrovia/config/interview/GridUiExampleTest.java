/*
 * Runs the example grid UI host in a JVM of its own for each test. Environment variables point at
 * fresh env, sys and src folders, and sys holds an install.cfg seeded with five settings. Each run
 * passes a configuration script, whose exit status decides whether the interview is shown, and
 * NAME=value arguments that act as posted values; the tests then check the printed page and what
 * install.cfg holds afterwards. The last test instead builds a wizard page in process, to check a
 * combo box that switches card panels.
 */
package com.lorrovia.config.interview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorrovia.MainRunner;
import com.lorrovia.grid.ui.framework.UIRequest;
import com.lorrovia.grid.ui.meta.widget.Label;
import com.lorrovia.grid.ui.meta.widget.Panel;
import com.lorrovia.grid.ui.meta.widget.WizardPage;
import com.lorrovia.grid.ui.meta.widget.iface.Param;
import com.lorrovia.grid.ui.meta.widget.iface.WizardState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An interview step in a grid UI wizard, run by the example host in its own JVM
 * (LandmarkInterviewFramework reads LAENVDIR, LASYSDIR and LASRCDIR once).
 */
public class GridUiExampleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File cfg;
    private Map<String, String> env = new HashMap<String, String>();

    @Before
    public void setUp() throws Exception {
        // The rule makes new folders for each test, so values saved by one run never reach
        // another.
        env.put("LAENVDIR", tmp.newFolder("env").getPath());
        env.put("LASYSDIR", tmp.newFolder("sys").getPath());
        env.put("LASRCDIR", tmp.newFolder("src").getPath());
        // This is the file the tests read back after the host has run.
        cfg = new File(env.get("LASYSDIR"), "install.cfg");
        write(cfg, "DB_HOST=dbserver1\nDB_PORT=50010\nDB_TYPE=ORA11\nDB_SSL=TRUE\nLAWSON_HOME=/opt/lawson\n");
    }

    /** A configuration script that exits with the status. */
    private String script(int status) throws Exception {
        // The status is part of the file name, so scripts for different statuses never overwrite
        // each other.
        File f = new File(tmp.getRoot(), "config" + status + ".sh");
        write(f, "#!/bin/sh\nexit " + status + "\n");
        f.setExecutable(true);
        return f.getPath();
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String savedCfg() throws Exception {
        return new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void showsDefaultsAndSavesPostedValues() throws Exception {
        // With empty input, any read of standard input ends at once; DB_POOL is posted although
        // install.cfg has no such key.
        MainRunner r = MainRunner.run(tmp.getRoot(), "", env, "com.lorrovia.example.GridUiExample",
                script(1), "DB_PORT=50020", "DB_POOL=20", "DB_TYPE=IBM");
        assertEquals(r.output, 0, r.status);
        // Each default is shown in brackets, with help text in parentheses; the pool's 10 does not
        // come from install.cfg.
        assertTrue(r.output, r.output.contains("[dbserver1] (The server of the database) Database host\n"
                + "[50010] Database port\n[10] Connections in the pool\n"));
        assertTrue(r.output, r.output.contains("*ORA11=Oracle 11g*"));
        // DB_SSL=TRUE in install.cfg is expected to show as a checked box.
        assertTrue(r.output, r.output.contains("[x] Connect with SSL"));
        String saved = savedCfg();
        // DB_SSL is expected back in lower case, and LAWSON_HOME must survive although it was
        // never posted.
        for (String line : new String[] {"DB_HOST=dbserver1", "DB_PORT=50020", "DB_POOL=20", "DB_TYPE=IBM",
                "DB_SSL=true", "LAWSON_HOME=/opt/lawson"}) {
            assertTrue(saved, saved.contains(line + "\n"));
        }
    }

    @Test
    public void savesAPostedValueThatOnlyBeginsWithAPercentSign() throws Exception {
        MainRunner r = MainRunner.run(tmp.getRoot(), "", env, "com.lorrovia.example.GridUiExample",
                script(1), "DB_HOST=%db1");
        assertEquals(r.output, 0, r.status);
        // Only a leading percent sign is present, and the value must be saved exactly as posted.
        assertTrue(savedCfg(), savedCfg().contains("DB_HOST=%db1\n"));
    }

    @Test
    public void skipsStepWhenScriptSaysNoInterviewIsNeeded() throws Exception {
        MainRunner r = MainRunner.run(tmp.getRoot(), "", env, "com.lorrovia.example.GridUiExample",
                script(0), "DB_PORT=50020");
        assertEquals(r.output, 0, r.status);
        // The whole output must be this one line, so no page may be printed when the script exits
        // with 0.
        assertEquals("No interview is needed.\n", r.output);
        assertFalse(savedCfg().contains("50020"));
    }

    @Test
    public void comboBoxControlledCardsSelectAndSaveTheItemsKey() throws Exception {
        final WizardPage page = new WizardPage();
        // MODE is set to tcp here, and the state reads parameters from this page.
        page.addParameters(new Param("MODE", "tcp"));
        WizardState state = new WizardState() {

            public String getParameter(String name, String defaultValue) {
                Param p = page.getParameters().get(name);
                return p == null ? defaultValue : p.getValue();
            }

            public List<String> getBackStepIdHistory() {
                return null;
            }
        };
        Map<String, String> items = new LinkedHashMap<String, String>();
        items.put("pipe", "Named pipe");
        items.put("tcp", "TCP/IP");
        // Called with pipe as the default, but the state answers MODE with tcp, so tcp is expected
        // to be the selected item.
        Map<String, Panel> panels = InterviewFramework.addComboboxControlledCardPanel(page, state, page, "MODE",
                "pipe", "Connection", null, items);
        panels.get("tcp").add(new Label("Port"));
        // Items appear in the LinkedHashMap's insertion order, with the selected one between
        // asterisks, followed by the card's heading and the label added to it.
        assertTrue(page.toString(), page.toString().contains("{pipe=Named pipe | *tcp=TCP/IP*} Connection\n"
                + "Connection:\nPort"));
        UIRequest posted = new UIRequest(env, page, new HashMap<String, String>());
        // The posted parameter must be the item's key, tcp, not its label.
        assertEquals("tcp", posted.getActionParameter("MODE"));
    }
}
