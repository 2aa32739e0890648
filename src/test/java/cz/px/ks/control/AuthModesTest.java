/*
 * Covers the login kinds chosen by pse.auth and cdcp.auth. One test runs a full start with sso and
 * certificate login and checks that two requests are answered. The others check that
 * CertificateAuthenticator puts an SSLSocketFactory into a dispatch's request context, and that
 * UsernamePasswordAuthenticator reads the session from a login reply with whitespace around it. An
 * unknown kind must make construction fail with the key in the message.
 */
package cz.px.ks.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.px.ks.TestEnvironment;
import cz.px.ks.config.Credentials;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.remote.auth.Authenticator;
import cz.px.ks.remote.auth.CertificateAuthenticator;
import cz.px.ks.remote.auth.UsernamePasswordAuthenticator;
import cz.px.ks.remote.postgres.PgEndpoint;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthModesTest {

    @TempDir
    Path dir;

    @Test
    void singleSignOnAndClientCertificate() throws Exception {
        // The settings lines override the copied ks.ini, so PSE logs in with sso and CDCP with a
        // client certificate.
        TestEnvironment ks = new TestEnvironment(dir, "pse.auth=sso", "cdcp.auth=certificate");
        try {
            ks.resetSchema();
            assertTrue(ks.start(), () -> ks.texts().toString());
            ks.request(501, 40101, "11223344");
            ks.request(502, 140201, "87654321");
            // Each request must get a DR_OUT row with nako 0000000 and pocet 1.
            assertEquals("0000000|1", ks.answer(501));
            assertEquals("0000000|1", ks.answer(502));
        } finally {
            ks.terminate();
        }
    }

    @Test
    void clientCertificateIsSetOnEachDispatch() throws Exception {
        Service service = Service.create(new QName("urn:ks", "Test"));
        QName port = new QName("urn:ks", "TestPort");
        // The address only makes the dispatch an HTTPS one; nothing connects, since the test
        // inspects the request context only.
        service.addPort(port, "http://schemas.xmlsoap.org/wsdl/soap/http", "https://localhost/");
        Dispatch<Source> dispatch = service.createDispatch(port, Source.class, Service.Mode.PAYLOAD);
        new CertificateAuthenticator(null).setupDispatchSSL(List.of(dispatch));
        // This is the request-context key the JAX-WS reference implementation reads for its HTTPS
        // socket factory.
        assertTrue(dispatch.getRequestContext().get("com.sun.xml.ws.transport.https.client.SSLSocketFactory") instanceof SSLSocketFactory);
    }

    @Test
    void loginReadsTheSessionAfterWhitespace() throws Exception {
        Authenticator auth = new UsernamePasswordAuthenticator(new PgEndpoint("urn:ks", "PSE", EndpointPart.PSE),
                new Credentials(Paths.get("conf/credentials.ini")).pse());
        auth.setAuthDispatch(reply("<loginResponse/>"));
        // A reply with no return element must give a failed login.
        assertFalse(auth.login());
        auth.setAuthDispatch(reply("<loginResponse>\n  <return>S1</return>\n</loginResponse>"));
        assertTrue(auth.login());
        // With both arguments "$S$", the result is the bare session id read from the reply, "S1"
        // without its surrounding whitespace.
        assertEquals("S1", auth.injectSessionID("$S$", "$S$"));
    }

    @SuppressWarnings("unchecked")
    private static Dispatch<Source> reply(String xml) {
        // Every method call on the proxy returns a new StreamSource over the same XML, so each
        // login call reads a fresh reply.
        return (Dispatch<Source>) Proxy.newProxyInstance(Dispatch.class.getClassLoader(), new Class<?>[] {Dispatch.class},
                (proxy, method, args) -> new StreamSource(new StringReader(xml)));
    }

    @Test
    void unknownLoginKindStopsTheStart() {
        // The login kind is checked while the environment is built, so construction itself throws
        // and the message names cdcp.auth.
        Exception e = assertThrows(Exception.class, () -> new TestEnvironment(dir, "cdcp.auth=kerberos"));
        assertTrue(e.getMessage().contains("cdcp.auth"), e.getMessage());
    }
}
