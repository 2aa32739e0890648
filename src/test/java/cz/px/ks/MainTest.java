/*
 * Starts Main as a separate JVM with the test classpath, a hosts file from stubs and UTF-8 stdout.
 * Its stdout lines are collected on a daemon thread and polled for expected texts. A
 * TestEnvironment resets the schema and queries STAV_KS. The console test drives commands through
 * stdin; the service test stops the child with destroy and then checks that a second service start
 * fails.
 */
package cz.px.ks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.px.ks.ui.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console and service modes, started as the README starts them.
 */
class MainTest {

    @TempDir
    Path dir;

    /**
     * Copy-on-write because the reader thread appends while the test thread streams over the list.
     */
    private final List<String> output = new CopyOnWriteArrayList<>();

    private Process main(String mode) throws Exception {
        // jdk.net.hosts.file makes the child resolve host names from stubs/hosts. The UTF-8 stdout
        // encoding matches the reader's decoding, so lines compare equal to Message texts.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.net.hosts.file=stubs/hosts", "-Dsun.stdout.encoding=UTF-8",
                "-cp", System.getProperty("java.class.path"), "cz.px.ks.Main", mode).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                r.lines().forEach(output::add);
            } catch (Exception e) {
                output.add(e.toString());
            }
        });
        reader.setDaemon(true);
        reader.start();
        return p;
    }

    private void awaitLine(String text) throws InterruptedException {
        // Up to 300 polls of 100 ms, about 30 s. endsWith is used because a logged line may carry
        // a prefix before the message text.
        for (int i = 0; i < 300; i++) {
            if (output.stream().anyMatch(l -> l.endsWith(text))) return;
            Thread.sleep(100);
        }
        throw new AssertionError("No line '" + text + "' in " + output);
    }

    @Test
    void consoleModeTakesCommandsFromInput() throws Exception {
        TestEnvironment env = new TestEnvironment(dir);
        // Ends the environment's own control loop at once, leaving it only for schema and queries
        // while the child process runs KS.
        env.terminate();
        env.resetSchema();
        Process p = main("--console");
        awaitLine(Message.get("info_start_ok"));
        Writer in = new java.io.OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
        // "hello" is no command name and is skipped. STOP_PSE_PUBLIC must then produce the stop
        // message of the general PSE feed.
        in.write("hello\nSTOP_PSE_PUBLIC\n");
        in.flush();
        awaitLine(String.format(Message.get("info_feed_stop"), Message.get("feed_PSE_GENERAL_FEED")));
        in.write("TERMINATE\n");
        in.flush();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        // After TERMINATE the loop returns normally and main ends with code 0; STAV_KS must then
        // show 'n'.
        assertEquals(0, p.exitValue());
        assertEquals(List.of("n"), env.rows("select stav from stav_ks where sluzba = 'KS'"));
    }

    @Test
    void serviceModeStopsOnSigtermAndFailsWhenRefused() throws Exception {
        TestEnvironment env = new TestEnvironment(dir);
        env.resetSchema();
        Process p = main("--service");
        assertEquals(List.of("a"), env.awaitRows(1, "select stav from stav_ks where sluzba = 'KS' and stav = 'a'"));
        // destroy asks for normal termination, which runs Main's shutdown hook. The STAV_KS row
        // must turn from 'a' to 'n' before the process ends.
        p.destroy();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(List.of("n"), env.rows("select stav from stav_ks where sluzba = 'KS'"));

        // With the environment's own KS started, the second service process is expected to fail
        // its start and exit with a non-zero code.
        assertTrue(env.start(), () -> env.texts().toString());
        Process refused = main("--service");
        assertTrue(refused.waitFor(60, TimeUnit.SECONDS));
        assertNotEquals(0, refused.exitValue());
        env.terminate();
    }
}
