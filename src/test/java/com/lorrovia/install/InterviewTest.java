/*
 * Runs the console Interview through MainRunner in a fresh temporary folder, either asking
 * questions from typed input or, with -v, checking an answers file with no prompts. Most tests
 * write a small interview XML and answers file into the folder first, then check the exit status,
 * the output and the saved answers. Exit status 0 means the answers were accepted, 6 means an
 * answer was refused and 2 means the arguments were wrong. The shared example interview is
 * addressed by an absolute path, because the working folder is the temporary one.
 */
package com.lorrovia.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorrovia.MainRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The console interview over the example interview XML. */
public class InterviewTest {

    /**
     * The path is made absolute here, against the test's own working folder, before any run
     * changes the working folder to the temporary one.
     */
    private static final String XML = new File("examples/interview/server.xml").getAbsolutePath();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The answers file and the interview are given relative to tmp, since that is the working
     * folder of the run.
     */
    private MainRunner interview(String input, String... args) throws Exception {
        return MainRunner.run(tmp.getRoot(), input, null, "com.lorrovia.install.Interview", args);
    }

    @Test
    public void asksRefusesAndSavesTheAnswers() throws Exception {
        // a port of abc is refused, the panel's script refuses 9999, MODE=prod brings in the <if> panel
        MainRunner r = interview("web1\nabc\n9999\n2\nweb1\n9090\n2\nops@example.com\n",
                "-u", "answers.cfg", XML);
        // The run ends with status 0 even after three refusals, because the last answers are
        // accepted.
        assertEquals(r.output, 0, r.status);
        assertTrue(r.output, r.output.contains("PORT expected"));
        assertTrue(r.output, r.output.contains("Port 9999 is in use"));
        assertTrue(r.output, r.output.contains("Production"));
        // The answers given last, and not the refused ones, are the ones saved.
        String saved = new String(Files.readAllBytes(new File(tmp.getRoot(), "answers.cfg").toPath()));
        assertTrue(saved, saved.contains("HOST=web1") && saved.contains("PORT=9090")
                && saved.contains("MODE=prod") && saved.contains("ADMIN_EMAIL=ops@example.com"));
    }

    @Test
    public void validatesAnAnswersFileWithoutPrompts() throws Exception {
        Files.write(new File(tmp.getRoot(), "good.cfg").toPath(), "HOST=web1\nPORT=8081\nMODE=dev\n".getBytes());
        // A file with valid answers and no typed input passes validation with status 0.
        assertEquals(0, interview(null, "-u", "-v", "good.cfg", XML).status);
        Files.write(new File(tmp.getRoot(), "bad.cfg").toPath(), "HOST=web1\nPORT=abc\nMODE=dev\n".getBytes());
        MainRunner r = interview(null, "-u", "-v", "bad.cfg", XML);
        // A bad answer in the file gives status 6, and the message names the question by its text,
        // "Port".
        assertEquals(r.output, 6, r.status);
        assertTrue(r.output, r.output.contains("Bad answer for \"Port\""));
        // the keys of a file are read in any case
        Files.write(new File(tmp.getRoot(), "lower.cfg").toPath(), "host=web1\nport=abc\nmode=dev\n".getBytes());
        // The lowercase keys still reach the PORT question, so the bad port is caught as before.
        assertEquals(6, interview(null, "-u", "-v", "lower.cfg", XML).status);
        // the panel's script sees the answers of the file, and runs when the <if> after its panel is not taken
        for (String mode : new String[] { "prod\nADMIN_EMAIL=ops@example.com", "dev" }) {
            // For prod, the value carries a newline and a second line, so the file also answers
            // ADMIN_EMAIL, which the prod panel asks for.
            Files.write(new File(tmp.getRoot(), "taken.cfg").toPath(), ("HOST=web1\nPORT=9999\nMODE=" + mode + "\n").getBytes());
            r = interview(null, "-u", "-v", "taken.cfg", XML);
            // In both modes the panel's script refuses port 9999, so the file is rejected with
            // status 6.
            assertEquals(r.output, 6, r.status);
            assertTrue(r.output, r.output.contains("Port 9999 is in use"));
        }
    }

    @Test
    public void validateScriptGetsTheAnswersFileAndItsArguments() throws Exception {
        File script = tmp.newFile("args.sh");
        // The script passes only if its whole argument list is exactly "a.cfg one", the answers
        // file followed by the argument written in validateScript. Otherwise it prints what it got
        // and exits 1.
        Files.write(script.toPath(), "[ \"$*\" = \"a.cfg one\" ] || { echo \"args: $*\"; exit 1; }\n".getBytes());
        script.setExecutable(true);
        Files.write(tmp.newFile("v.xml").toPath(), ("<config><panel title=\"P\" validateScript=\"args.sh one\">"
                + "<question tag=\"X\" type=\"string\">X</question></panel></config>").getBytes());
        Files.write(tmp.newFile("a.cfg").toPath(), "X=x\n".getBytes());
        // the script is found beside an interview named without a folder
        MainRunner r = interview(null, "-u", "-v", "a.cfg", "v.xml");
        // Status 0 shows that the script was found and got both arguments in this order.
        assertEquals(r.output, 0, r.status);
    }

    @Test
    public void nodesAfterAFirstIfThatIsNotTakenAreAsked() throws Exception {
        // The first node is an if on MODE, and the port panel comes after it.
        Files.write(tmp.newFile("if.xml").toPath(), ("<config><if tag=\"MODE\" value=\"prod\"><panel title=\"Production\">"
                + "<question tag=\"ADMIN\" type=\"string\" default=\"root\">Admin</question></panel></if>"
                + "<panel title=\"Server\"><question tag=\"PORT\" type=\"port\" default=\"8080\">Port</question>"
                + "</panel></config>").getBytes());
        Files.write(tmp.newFile("a.cfg").toPath(), "MODE=dev\n".getBytes());
        // MODE=dev skips the if, so the single input line answers the port question.
        MainRunner r = interview("9090\n", "-u", "a.cfg", "if.xml");
        assertEquals(r.output, 0, r.status);
        String saved = new String(Files.readAllBytes(new File(tmp.getRoot(), "a.cfg").toPath()));
        // The saved file has the new port but no ADMIN key, since that question was never asked.
        assertTrue(saved, saved.contains("PORT=9090") && !saved.contains("ADMIN"));
    }

    @Test
    public void anAnswerIsKeptInTheFormOfItsType() throws Exception {
        // yes is a boolean's TRUE, and takes the <if value="TRUE">
        Files.write(tmp.newFile("b.xml").toPath(), ("<config><panel title=\"P\"><question tag=\"SSL\" type=\"boolean\" "
                + "default=\"FALSE\">SSL</question></panel><if tag=\"SSL\" value=\"TRUE\"><panel title=\"Certificate\">"
                + "<question tag=\"CERT\" type=\"string\" default=\"c.pem\">Cert</question></panel></if></config>").getBytes());
        // The file answers the boolean with yes, not with TRUE.
        Files.write(tmp.newFile("b.cfg").toPath(), "SSL=yes\n".getBytes());
        MainRunner r = interview(null, "-u", "-v", "b.cfg", "b.xml");
        assertEquals(r.output, 0, r.status);
        // The Certificate panel appears only if yes was kept as TRUE, matching the if value.
        assertTrue(r.output, r.output.contains("Certificate"));
    }

    @Test
    public void asksTheFileOfAnAskWithAVersion() throws Exception {
        // The main interview holds nothing but an ask, so its file must be read for any question
        // to be asked.
        Files.write(tmp.newFile("main.xml").toPath(), "<config><ask file=\"sub.xml\" version=\"2\"/></config>".getBytes());
        Files.write(tmp.newFile("sub.xml").toPath(), ("<config><panel title=\"Sub\">"
                + "<question tag=\"SUBQ\" type=\"string\">Sub question</question></panel></config>").getBytes());
        // The one input line answers the sub-file's question, and the answers go to m.cfg.
        MainRunner r = interview("subval\n", "-u", "m.cfg", "main.xml");
        assertEquals(r.output, 0, r.status);
        String saved = new String(Files.readAllBytes(new File(tmp.getRoot(), "m.cfg").toPath()));
        // The sub-file's answer is saved in the main answers file.
        assertTrue(saved, saved.contains("SUBQ=subval"));
    }

    @Test
    public void checkRefusesAValueOfTheWrongType() throws Exception {
        // The question is a plain string, so only the check, with type port and %PORT% as its
        // value, can refuse abc.
        Files.write(tmp.newFile("c.xml").toPath(), ("<config><panel title=\"P\"><question tag=\"PORT\" type=\"string\">"
                + "Port</question><check type=\"port\" value=\"%PORT%\"/></panel></config>").getBytes());
        Files.write(tmp.newFile("c.cfg").toPath(), "PORT=abc\n".getBytes());
        // Unlike the other tests, the interview is given here by an absolute path.
        MainRunner r = interview(null, "-u", "-v", "c.cfg", new File(tmp.getRoot(), "c.xml").getPath());
        assertEquals(r.output, 6, r.status);
        // The check's message, "port expected", differs from the "PORT expected" that a question
        // of type port gives in the first test.
        assertTrue(r.output, r.output.contains("port expected"));
    }

    @Test
    public void asksAQuestionOutsideAnyPanel() throws Exception {
        // The question sits directly under config, with no panel around it.
        Files.write(tmp.newFile("q.xml").toPath(),
                "<config><question tag=\"HOST\" type=\"name\">Host</question></config>".getBytes());
        MainRunner r = interview("web1\n", "-u", "q.cfg", "q.xml");
        assertEquals(r.output, 0, r.status);
        String saved = new String(Files.readAllBytes(new File(tmp.getRoot(), "q.cfg").toPath()));
        assertTrue(saved, saved.contains("HOST=web1"));
    }

    @Test
    public void refusesAMissingInterviewFile() throws Exception {
        // Only the answers file is given, so the run stops with status 2 before asking anything.
        MainRunner r = interview(null, "-u", "answers.cfg");
        assertEquals(2, r.status);
        assertTrue(r.output, r.output.contains("an answers file and at least one interview file must be given"));
    }
}
