package de.velnetra.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A stand-in game started with the agent jar, as the README starts it, and what it prints. */
final class Game implements AutoCloseable {

    private final Process process;
    /**
     * StringBuffer, because the reader thread appends while the test thread reads.
     */
    private final StringBuffer out = new StringBuffer();

    /** @param args JVM options, then the main class and its arguments */
    Game(String lwjgl, String... args) throws Exception {
        // The game runs on the same JVM as the tests; the agent argument 1.8.9 is the version the
        // agent reports.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java",
            "-javaagent:target/cfgclient.jar=1.8.9",
            "-Djava.library.path=../stubs/target/lwjgl2/natives",
            "-cp", "../stubs/target/classes" + File.pathSeparator + "../stubs/target/" + lwjgl + "/*"));
        cmd.addAll(Arrays.asList(args));
        // Stderr is merged into stdout, so exceptions also show up in output().
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; ) out.append(line).append('\n');
            } catch (Exception e) {
                out.append(e).append('\n');
            }
        });
        // As a daemon, the reader cannot keep the test JVM alive after the game hangs.
        reader.setDaemon(true);
        reader.start();
    }

    String output() {
        return out.toString();
    }

    /** Waits until the game has printed the text. */
    String await(String text) throws Exception {
        // Polls every 50 ms for up to 30 seconds, then fails and shows all output so far.
        for (long end = System.currentTimeMillis() + 30000; out.indexOf(text) < 0; Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("\"" + text + "\" not printed:\n" + output());
        }
        return output();
    }

    /**
     * A, Insert, B, Insert, C on the game's window: the game gets A and C but not B, and while the
     * overlay is open the middle of the window shows the panel in the sky colour.
     */
    void playOverlay(String keyA, String keyB, String keyC) throws Exception {
        Matcher m = Pattern.compile("ready, window at (\\d+) (\\d+)").matcher(await("ready"));
        assertTrue(m.find());
        // The window's screen position from the game's ready line; pixels below are read relative
        // to it.
        int x = Integer.parseInt(m.group(1)), y = Integer.parseInt(m.group(2));
        Robot robot = new Robot();
        type(robot, KeyEvent.VK_A, keyA);
        type(robot, KeyEvent.VK_INSERT, "[CFG Client] Overlay offen");
        Thread.sleep(500);
        // The first point must lie inside the panel and the second outside it.
        assertTrue(sky(robot.getPixelColor(x + 160, y + 120)), "panel while open");
        assertFalse(sky(robot.getPixelColor(x + 10, y + 10)), "edge stays green");
        // B should print nothing, so there is only a pause here.
        type(robot, KeyEvent.VK_B, null);
        type(robot, KeyEvent.VK_INSERT, "[CFG Client] Overlay zu");
        type(robot, KeyEvent.VK_C, keyC);
        Thread.sleep(500);
        assertFalse(sky(robot.getPixelColor(x + 160, y + 120)), "no panel after closing");
        // B is checked last, so a late B line would still have been caught.
        assertFalse(output().contains(keyB), output());
    }

    private void type(Robot robot, int key, String expected) throws Exception {
        robot.keyPress(key);
        robot.keyRelease(key);
        if (expected != null) await(expected);
        else Thread.sleep(500);
    }

    private static boolean sky(Color c) {
        // Counts as sky when strongly blue and not very green; the green edge fails this.
        return c.getBlue() > 200 && c.getGreen() < 200;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
