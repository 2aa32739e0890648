/*
 * Checks Remote and its PSE and CDCP endpoints: the definitions and their create script, one
 * request per endpoint, re-login after a session was ended by another login, and the saved
 * credentials. One environment is shared by all tests. @BeforeAll logs in, reads the definition
 * and starts request processing, and @AfterAll stops processing, logs out and terminates, in that
 * order.
 */
package cz.px.ks.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.px.ks.TestEnvironment;
import cz.px.ks.config.AuthHandler;
import cz.px.ks.definiton.ApiDefinition;
import cz.px.ks.definiton.ServiceCode;
import cz.px.ks.local.TableMapping;
import cz.px.ks.model.Cisprik;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.model.PxRecord;
import cz.px.ks.model.PxRequest;
import cz.px.ks.model.PxResponse;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Remote and its two endpoints against the market stand-in.
 */
class RemoteTest {

    @TempDir
    static Path dir;
    private static TestEnvironment env;
    private static ApiDefinition definition;

    @BeforeAll
    static void login() throws Exception {
        env = new TestEnvironment(dir);
        env.remote.login();
        // The definition supplies the endpoint and fields for every request sent by send.
        definition = env.remote.retrieveDefinition();
        env.remote.startRequestProcessing(env.control);
    }

    @AfterAll
    static void logout() throws Exception {
        env.remote.stopRequestProcessing();
        env.remote.logout();
        env.terminate();
    }

    /**
     * Fields come as name and value pairs, so an odd count runs past the array. The service code
     * also serves as the cisprik.
     */
    private static PxResponse send(long kodslu, String... fields) {
        ServiceCode sc = new ServiceCode(kodslu);
        PxRecord params = new PxRecord();
        for (int i = 0; i < fields.length; i += 2) {
            params.putField(fields[i], fields[i + 1]);
        }
        // orElseThrow fails the test when the server does not define the service.
        ApiEndpoint endpoint = definition.get(sc).orElseThrow().endpoint();
        return endpoint.sendRequest(new PxRequest(new Cisprik(kodslu), sc, endpoint, params));
    }

    @Test
    void definitionsAndTheirCreateScript() throws Exception {
        assertEquals(EndpointPart.PSE, definition.get(new ServiceCode(40101)).orElseThrow().endpoint().endpointPart);
        assertEquals(EndpointPart.CDCP, definition.get(new ServiceCode(140201)).orElseThrow().endpoint().endpointPart);
        // 40103 is flagged as a simple return value service.
        assertTrue(definition.get(new ServiceCode(40103)).orElseThrow().isSimpleReturnValue());
        // The table map is read from conf/tablemap.ini relative to the working directory.
        Properties tablemap = new TableMapping("conf/tablemap.ini").readTableNames();
        assertEquals("drop table if exists dl_kurzy;\n"
                + "create table dl_kurzy (\n"
                + "              mena varchar(3),\n"
                + "              kurz numeric(8, 3),\n"
                + "             datum date\n"
                + ");\n\n", definition.createCreateScript(tablemap, false, false));
    }

    @Test
    void oneRequestPerEndpoint() {
        PxResponse pse = send(40101, "ICO", "87654321");
        assertTrue(pse.header.success(), pse.header.toString());
        assertEquals("{ICO=87654321, NAZEV=Beta s.r.o., OBEC=Brno}", pse.records().next().toString());
        PxResponse sum = send(40103, "ICO", "12345678");
        // The simple service returns its value under the empty field name.
        assertEquals("300.75", sum.records().next().getMandatoryField(""));
        PxResponse cdcp = send(140201, "ICO", "12345678");
        assertTrue(cdcp.header.success(), cdcp.header.toString());
        // The CDCP answer carries the ORIG parts joined in PREV.
        assertEquals("ABCD12WXYZ98765", cdcp.records().next().getMandatoryField("PREV"));
    }

    @Test
    void reloginAfterAnInvalidSession() throws Exception {
        // A second login of the same users ends the sessions of the first.
        TestEnvironment other = new TestEnvironment(dir);
        other.remote.login();
        other.remote.logout();
        other.terminate();
        // Requests still succeed, so both endpoints log in again after their sessions were ended.
        assertTrue(send(40101, "ICO", "12345678").header.success());
        assertTrue(send(140201, "ICO", "87654321").header.success());
    }

    @Test
    void definitionsAfterTheSessionEnded() throws Exception {
        env.remote.login();
        // Another login of the PSE user alone ends this PSE session, so the definitions need a re-login.
        TestEnvironment other = new TestEnvironment(dir, "server.cdcp=disabled");
        other.remote.login();
        other.remote.logout();
        other.terminate();
        // Retrieving the definition succeeds after the PSE session was ended.
        assertTrue(env.remote.retrieveDefinition().get(new ServiceCode(40101)).isPresent());
    }

    @Test
    void savedCredentialsReachTheLogin() throws Exception {
        AuthHandler pse = env.credentials.pse();
        String password = pse.password();
        TestEnvironment other = new TestEnvironment(dir);
        try {
            // With a wrong PSE password the login fails, and LoginFailed names PSE as the
            // endpoint.
            other.credentials.update("ks", "ks", pse.username(), "wrong", "ks_cdcp", "cdcp-heslo");
            assertSame(EndpointPart.PSE, assertThrows(LoginFailed.class, other.remote::login).endpointPart);
            // Putting back the saved password lets the same environment log in.
            other.credentials.update("ks", "ks", pse.username(), password, "ks_cdcp", "cdcp-heslo");
            other.remote.login();
            other.remote.logout();
        } finally {
            other.terminate();
        }
    }
}
