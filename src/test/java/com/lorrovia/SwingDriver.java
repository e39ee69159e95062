package com.lorrovia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the Swing windows of a main class from inside its own JVM (the one MainRunner starts):
 * finds components by walking Window.getWindows(), newest window first, and types with java.awt.Robot.
 */
public class SwingDriver {

    public interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps on a daemon thread (a failing step ends the JVM with status 99), and the main class here. */
    public static void run(Steps steps, Class<?> mainClass, String... args) throws Exception {
        // The JDK's HTML parser fills its shared content models on first use, so two pages parsed at once
        // (a wizard loads its Intro and EULA pages together) can fail: parse a page of the same form first.
        new JEditorPane("text/html", "<html><body>\n<h2>Title</h2>\n<p>Text.</p>\n</body></html>\n");
        // The steps run beside the main class, which takes the calling thread and may block it.
        Thread t = new Thread(() -> {
            try {
                steps.run();
            } catch (Throwable e) {
                e.printStackTrace();
                // Status 99 tells MainRunner a step failed, and ends the JVM even with windows
                // still open.
                System.exit(99);
            }
        });
        // Daemon, so steps still waiting do not keep the JVM alive once the program ends.
        t.setDaemon(true);
        t.start();
        // Cast to Object so the array is passed as the one String[] argument, not spread as
        // varargs.
        mainClass.getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /**
     * Runs the call on the event dispatch thread and waits; an exception from the call comes back
     * from get() wrapped. Not to be called from the event dispatch thread itself.
     */
    public static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** The showing components of the given type, newest window first. */
    public static <T extends Component> List<T> all(Class<T> type) throws Exception {
        return onEdt(() -> {
            List<T> found = new ArrayList<T>();
            Window[] windows = Window.getWindows();
            // Walked from the last window so later windows' components come first.
            for (int i = windows.length - 1; i >= 0; i--) {
                collect(windows[i], type, found);
            }
            return found;
        });
    }

    private static <T extends Component> void collect(Component c, Class<T> type, List<T> found) {
        // A hidden container's whole subtree is skipped.
        if (!c.isShowing()) {
            return;
        }
        if (type.isInstance(c)) {
            found.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, type, found);
            }
        }
    }

    /** Waits up to 30 seconds for a showing component that passes the test. */
    public static <T extends Component> T find(Class<T> type, Predicate<T> test) throws Exception {
        // 300 tries, 100 ms apart: 30 seconds, plus the time spent on the event dispatch thread.
        for (int i = 0; i < 300; i++) {
            for (T c : all(type)) {
                if (test.test(c)) {
                    return c;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " found");
    }

    /** Clicks the enabled button with this text (without waiting for what it opens). */
    public static void click(String text) throws Exception {
        // Matched by exact text; a disabled button is passed over, so this waits until it is
        // enabled.
        AbstractButton b = find(AbstractButton.class, c -> text.equals(c.getText()) && c.isEnabled());
        // invokeLater, not onEdt: a click that opens a modal dialog would otherwise block this
        // thread until the dialog closed.
        SwingUtilities.invokeLater(b::doClick);
        Thread.sleep(300);
    }

    /**
     * Gives the field the focus and replaces its text by typing (lower case letters, digits and '-'),
     * then checks that the field holds it.
     */
    public static void type(JTextField field, String text) throws Exception {
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        // At most 100 focus requests, 100 ms apart, before giving up.
        for (int i = 0; !onEdt(field::isFocusOwner); i++) {
            if (i == 100) {
                throw new AssertionError("the field does not take the focus");
            }
            onEdt(() -> {
                field.requestFocus();
                return null;
            });
            Thread.sleep(100);
        }
        onEdt(() -> {
            // Selected first, so the first key typed replaces the old text.
            field.selectAll();
            return null;
        });
        // Empty text: Backspace deletes the selection.
        if (text.isEmpty()) {
            robot.keyPress(KeyEvent.VK_BACK_SPACE);
            robot.keyRelease(KeyEvent.VK_BACK_SPACE);
        }
        for (char ch : text.toCharArray()) {
            // The key code carries no Shift, so upper case letters and shifted symbols cannot be
            // typed here.
            int key = KeyEvent.getExtendedKeyCodeForChar(ch);
            robot.keyPress(key);
            robot.keyRelease(key);
        }
        // Waits for the typed events, then a pause for listeners that act on them.
        robot.waitForIdle();
        Thread.sleep(300);
        String typed = onEdt(field::getText);
        if (!text.equals(typed)) {
            throw new AssertionError("typed " + text + ", the field holds " + typed);
        }
    }
}
