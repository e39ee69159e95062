/*
 * Runs the passkey code two ways: as console programs started through MainRunner with scripted
 * standard input, and in process through Answers. Answers writes an answers file in which values
 * of an encryptable type are hidden, and it reads them back only with the same passkey. The first
 * test checks that weak passkeys are refused and asked for again. The second saves a file, reloads
 * it with a right and a wrong passkey, then runs PasswordReader against that file.
 */
package com.lorrovia.delivery.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorrovia.MainRunner;
import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.interview.InterviewType;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Console side of the passkey: prompts, strength rules and answers encrypted with the passkey. */
public class PasswordTest {

    /**
     * A fresh folder for each test serves as the working directory of every run and holds the
     * answers file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void promptsUntilThePasskeyIsStrongEnough() throws Exception {
        // Three lines of input: the first two are refused and the third is accepted; the class
        // name after the null is the program MainRunner starts.
        MainRunner r = MainRunner.run(tmp.getRoot(), "weak\nlongbutplain\nStr0ng!pass\n", null,
                "com.lorrovia.delivery.secure.PasswordReader");
        assertEquals(0, r.status);
        assertTrue(r.output, r.output.contains("Not strong enough"));
        // The accepted passkey is the last thing printed, so trailing whitespace is trimmed before
        // the check.
        assertTrue(r.output, r.output.trim().endsWith("Str0ng!pass"));
        // Interview asks again with no prompt of its own: the default prompt shows
        r = MainRunner.run(tmp.getRoot(), "weak\nStr0ng!pass\n", null, "com.lorrovia.install.Interview", "a.cfg",
                new File("examples/interview/server.xml").getAbsolutePath());
        // The exact text is compared, including the newline and the colon after the default
        // prompt, so changing either string breaks this check.
        assertTrue(r.output, r.output.contains("Passkey not strong enough\n" + PasswordGetter.DEFAULT_PROMPT + ": "));
    }

    @Test
    public void secureAnswersAreWrittenEncryptedAndOnlyThePasskeyReadsThem() throws Exception {
        String file = new File(tmp.getRoot(), "install.cfg").getPath();
        InterviewType secret = new InterviewType("name");
        secret.setEncryptable(true);
        // The same passkey must be given again below to read the encrypted value back.
        Answers answers = new Answers(file, false, "Str0ng!pass");
        // Only this answer has an encryptable type, so it alone should be hidden, while the plain
        // value stays readable.
        answers.putAnswer("DB_TOKEN", "tok123", secret);
        answers.putPlainValue("DB_USER", "alice");
        answers.saveAs(file);

        String saved = new String(Files.readAllBytes(new File(file).toPath()));
        assertTrue(saved, saved.contains(Answers.ENCRYPTED_KEYS_KEY + "=DB_TOKEN"));
        assertTrue(saved, saved.contains("DB_USER=alice"));
        // The raw value must appear nowhere in the file, while its key is listed under the
        // encrypted-keys entry.
        assertFalse(saved, saved.contains("tok123"));

        Answers right = new Answers(file, false, "Str0ng!pass");
        right.load();
        assertTrue(right.isCorrectPassword());
        assertEquals("tok123", right.getAnswer("DB_TOKEN"));

        // Loading with a different passkey does not throw; the mismatch is reported only through
        // isCorrectPassword.
        Answers wrong = new Answers(file, false, "Wr0ng!pass");
        wrong.load();
        assertFalse(wrong.isCorrectPassword());

        // PasswordReader given the answers file asks again until the passkey opens it
        MainRunner r = MainRunner.run(tmp.getRoot(), "Wr0ng!pass\nStr0ng!pass\n", null,
                "com.lorrovia.delivery.secure.PasswordReader", file);
        assertTrue(r.output, r.output.contains("Incorrect"));
        assertTrue(r.output, r.output.trim().endsWith("Str0ng!pass"));

        // an encrypted answer that is removed leaves the file readable
        right.removeAnswers("DB_TOKEN");
        // After the only encrypted answer is removed, the file is saved again, and loading it must
        // not throw; that is the whole check.
        right.saveAs(file);
        new Answers(file, false, "Str0ng!pass").load();
    }
}
