package cz.px.ks.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.px.ks.TestEnvironment;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthModesTest {

    @TempDir
    Path dir;

    @Test
    void singleSignOnAndClientCertificate() throws Exception {
        TestEnvironment ks = new TestEnvironment(dir, "pse.auth=sso", "cdcp.auth=certificate");
        try {
            ks.resetSchema();
            assertTrue(ks.start(), () -> ks.texts().toString());
            ks.request(501, 40101, "11223344");
            ks.request(502, 140201, "87654321");
            assertEquals("0000000|1", ks.answer(501));
            assertEquals("0000000|1", ks.answer(502));
        } finally {
            ks.terminate();
        }
    }

    @Test
    void unknownLoginKindStopsTheStart() {
        Exception e = assertThrows(Exception.class, () -> new TestEnvironment(dir, "cdcp.auth=kerberos"));
        assertTrue(e.getMessage().contains("cdcp.auth"), e.getMessage());
    }
}
