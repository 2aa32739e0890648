/*
 * Runs the KS lifecycle through control commands, each test building its own TestEnvironment in
 * the temporary directory. One test covers start, a refused second instance, stop, a restart and
 * terminate. Another terminates a start while it is blocked on a table lock. The last tests the
 * remote and database connections with good and wrong passwords.
 */
package cz.px.ks.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.px.ks.TestEnvironment;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.ui.Message;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {

    @TempDir
    Path dir;

    @Test
    void startRefusalStopAndTerminate() throws Exception {
        TestEnvironment ks = new TestEnvironment(dir);
        ks.resetSchema();
        // Counts the sessions of user ks before the start, as a baseline for the check after the
        // stop.
        String connections = "select count(*) from pg_stat_activity where usename = 'ks'";
        long idle = Long.parseLong(ks.rows(connections).get(0));
        assertTrue(ks.start(), () -> ks.texts().toString());
        // After a start, stav_ks holds the KS row as 'a' and four feed rows as 'n'.
        assertEquals(List.of("10|CDCP|n", "10|PSE|n", "20|CDCP|n", "20|PSE|n", "KS|KS|a"),
                ks.rows("select sluzba, rozhr, stav from stav_ks order by sluzba, rozhr"));

        // A second environment in the same directory must fail to start while the first runs,
        // report info_start_aborted and end its loop.
        TestEnvironment second = new TestEnvironment(dir);
        assertFalse(second.start());
        assertTrue(second.texts().contains(Message.get("info_start_aborted")), () -> second.texts().toString());
        assertTrue(second.loopEnded(), "a service loop ends when its start fails");

        ks.request(601, 40101, "12345678");
        assertEquals("0000000|1", ks.answer(601));
        // Messages already seen are skipped, so only the stop answering this STOP_KS command
        // matches.
        int seen = ks.messages.size();
        ks.control.putCommand(ControlCommand.STOP_KS);
        ks.await(seen, m -> m.text.equals(Message.get("info_stop_ok")));
        assertEquals(List.of("n"), ks.rows("select stav from stav_ks where sluzba = 'KS'"));
        // The stopped KS holds no connection to the local database.
        assertEquals(1, ks.awaitRows(1, connections + " having count(*) <= ?", idle).size());

        // A stopped KS can be started again in the same environment.
        assertTrue(ks.start(), () -> ks.texts().toString());
        ks.request(602, 40101, "12345678");
        assertEquals("0000000|1", ks.answer(602));
        // terminate ends the loop and leaves the KS state at 'n'.
        ks.terminate();
        assertTrue(ks.loopEnded());
        assertEquals(List.of("n"), ks.rows("select stav from stav_ks where sluzba = 'KS'"));
    }

    @Test
    void terminateCancelsARunningStart() throws Exception {
        TestEnvironment ks = new TestEnvironment(dir);
        ks.resetSchema();
        // The start waits in its local database check while stav_ks is locked.
        try (Connection lock = ks.db(); Statement s = lock.createStatement()) {
            // Autocommit is off so the table lock is held until commit, which blocks the start in
            // its database check.
            lock.setAutoCommit(false);
            s.execute("lock table stav_ks");
            ks.control.putCommand(ControlCommand.START_KS);
            ks.await(0, m -> m.text.equals(Message.get("info_starting")));
            // TERMINATE arrives while the start is blocked, and the lock is released half a second
            // later.
            ks.control.putCommand(ControlCommand.TERMINATE);
            Thread.sleep(500);
            lock.commit();
        }
        assertTrue(ks.loopEnded());
        // Waits until the five stav_ks rows exist; the extra pause gives a start that wrongly
        // continued time to report info_start_1.
        ks.awaitRows(5, "select * from stav_ks");
        Thread.sleep(500);
        assertFalse(ks.texts().contains(Message.get("info_start_1")), () -> ks.texts().toString());
    }

    @Test
    void connectionTests() throws Exception {
        TestEnvironment ks = new TestEnvironment(dir);
        try {
            String ok = Message.get("comm_test_success");
            // Each test returns a future whose value is the message text shown to the user.
            assertEquals(ok, ks.control.testRemoteConnection(EndpointPart.PSE, null).get());
            assertEquals(ok, ks.control.testRemoteConnection(EndpointPart.CDCP, null).get());
            assertEquals(ok, ks.control.testDbConnection(null).get());

            // Replaces all three passwords with wrong ones, for the local database, PSE and CDCP.
            ks.credentials.update("ks", "wrong", "ks_pse", "wrong", "ks_cdcp", "wrong");
            assertEquals(Message.get("comm_test_bad_login"), ks.control.testRemoteConnection(EndpointPart.PSE, null).get());
            assertEquals(Message.get("comm_test_bad_login"), ks.control.testRemoteConnection(EndpointPart.CDCP, null).get());
            // A failed database test returns the comm_test_error text with details appended, so
            // only the prefix is compared.
            assertTrue(ks.control.testDbConnection(null).get().startsWith(Message.get("comm_test_error")));
        } finally {
            ks.terminate();
        }
    }
}
