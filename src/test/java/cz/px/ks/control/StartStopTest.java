package cz.px.ks.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.px.ks.TestEnvironment;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.ui.Message;

import java.nio.file.Path;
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
        assertTrue(ks.start(), () -> ks.texts().toString());
        assertEquals(List.of("10|CDCP|n", "10|PSE|n", "20|CDCP|n", "20|PSE|n", "KS|KS|a"),
                ks.rows("select sluzba, rozhr, stav from stav_ks order by sluzba, rozhr"));

        TestEnvironment second = new TestEnvironment(dir);
        assertFalse(second.start());
        assertTrue(second.texts().contains(Message.get("info_start_aborted")), () -> second.texts().toString());
        assertTrue(second.loopEnded(), "a service loop ends when its start fails");

        int seen = ks.messages.size();
        ks.control.putCommand(ControlCommand.STOP_KS);
        ks.await(seen, m -> m.text.equals(Message.get("info_stop_ok")));
        assertEquals(List.of("n"), ks.rows("select stav from stav_ks where sluzba = 'KS'"));

        assertTrue(ks.start(), () -> ks.texts().toString());
        ks.terminate();
        assertTrue(ks.loopEnded());
        assertEquals(List.of("n"), ks.rows("select stav from stav_ks where sluzba = 'KS'"));
    }

    @Test
    void connectionTests() throws Exception {
        TestEnvironment ks = new TestEnvironment(dir);
        try {
            String ok = Message.get("comm_test_success");
            assertEquals(ok, ks.control.testRemoteConnection(EndpointPart.PSE, null).get());
            assertEquals(ok, ks.control.testRemoteConnection(EndpointPart.CDCP, null).get());
            assertEquals(ok, ks.control.testDbConnection(null).get());

            ks.credentials.update("ks", "wrong", "ks_pse", "wrong", "ks_cdcp", "wrong");
            assertEquals(Message.get("comm_test_bad_login"), ks.control.testRemoteConnection(EndpointPart.PSE, null).get());
            assertEquals(Message.get("comm_test_bad_login"), ks.control.testRemoteConnection(EndpointPart.CDCP, null).get());
            assertTrue(ks.control.testDbConnection(null).get().startsWith(Message.get("comm_test_error")));
        } finally {
            ks.terminate();
        }
    }
}
