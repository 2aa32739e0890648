// Stand-in for the market's PSE/CDCP API, used because the real one can't be had here.
package standin.market;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * A small working stand-in for the market's two SOAP APIs (PSE at /api, CDCP at
 * /pse/services/<Port>PortType), served over TLSv1.3 on 127.0.0.1 at every port KS may use. Every
 * answer is computed from the plain-text files of the data directory.
 */
public final class MarketStandIn {

    static final int[] PORTS = {10001, 8443, 50443, 52443, 60443};
    private static final char[] PASSWORD = "changeit".toCharArray();
    /** -Dstandin.trace=true prints one line per request and its answer. */
    private static final boolean TRACE = Boolean.getBoolean("standin.trace");

    /** A SOAP fault: HTTP 500 whose faultstring is the message. */
    static final class Fault extends RuntimeException {
        Fault(String message) {
            super(message);
        }
    }

    private final List<HttpsServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> new Thread(r, "market-standin"));
    private final Pse pse;
    private final Cdcp cdcp;

    private MarketStandIn(Path dataDir) throws IOException {
        pse = new Pse(new MarketApi(dataDir, "PSE"));
        cdcp = new Cdcp(new MarketApi(dataDir, "CDCP"));
    }

    public static void main(String[] args) throws Exception {
        MarketStandIn m = start(Path.of(args.length > 0 ? args[0] : "stubs/market/data"));
        for (HttpsServer s : m.servers) {
            System.out.println("Market stand-in (PSE /api, CDCP /pse/services/) listening on https://127.0.0.1:"
                    + s.getAddress().getPort());
        }
    }

    /** Starts the stand-in on all its ports; throws (e.g. BindException) when a port is taken. */
    public static MarketStandIn start(Path dataDir) throws Exception {
        MarketStandIn m = new MarketStandIn(dataDir);
        SSLContext ssl = sslContext();
        try {
            for (int port : PORTS) {
                HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
                m.servers.add(s);
                s.setHttpsConfigurator(new HttpsConfigurator(ssl) {
                    @Override
                    public void configure(HttpsParameters params) {
                        SSLParameters p = ssl.getDefaultSSLParameters();
                        p.setProtocols(new String[] {"TLSv1.3"});
                        p.setWantClientAuth(true);
                        params.setSSLParameters(p);
                    }
                });
                s.createContext("/api", ex -> m.exchange(ex, true));
                s.createContext("/pse/services/", ex -> m.exchange(ex, false));
                s.setExecutor(m.pool);
                s.start();
            }
        } catch (Exception e) {
            m.stop();
            throw e;
        }
        return m;
    }

    public void stop() {
        servers.forEach(s -> s.stop(0));
        servers.clear();
        pool.shutdownNow();
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keys = load("PKCS12", "server.p12");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load("JKS", "clients.jks"));
        SSLContext ctx = SSLContext.getInstance("TLSv1.3");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    private static KeyStore load(String type, String resource) throws Exception {
        try (InputStream in = MarketStandIn.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("Missing resource standin/market/" + resource + " (copied from stubs/market by the build)");
            }
            KeyStore ks = KeyStore.getInstance(type);
            ks.load(in, PASSWORD);
            return ks;
        }
    }

    static String now(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    /** "cert:<subject>" of a client certificate trusted through clients.jks, else null. */
    private static String certIdentity(HttpExchange ex) {
        if (ex instanceof HttpsExchange https && https.getSSLSession() != null) {
            try {
                Certificate[] chain = https.getSSLSession().getPeerCertificates();
                if (chain.length > 0 && chain[0] instanceof X509Certificate x) {
                    return "cert:" + x.getSubjectX500Principal().getName();
                }
            } catch (SSLPeerUnverifiedException e) {
                // no client certificate: the request needs a session
            }
        }
        return null;
    }

    private void exchange(HttpExchange ex, boolean isPse) throws IOException {
        String reply;
        int status = 200;
        try {
            Element payload = Xml.payload(ex.getRequestBody().readAllBytes());
            String cert = certIdentity(ex);
            reply = Xml.envelope(isPse ? pse.handle(payload, cert) : cdcp.handle(port(ex), payload, cert));
        } catch (Fault f) {
            status = 500;
            reply = Xml.fault(f.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = Xml.fault("Stand-in error: " + e);
            System.err.println("Market stand-in: " + ex.getRequestURI() + ": " + e);
        }
        if (TRACE) {
            System.out.println(now("HH:mm:ss.SSS") + " " + ex.getLocalAddress().getPort() + " "
                    + ex.getRequestURI().getPath() + " -> " + status + " " + reply);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        try (OutputStream out = ex.getResponseBody()) {
            ex.sendResponseHeaders(status, body.length);
            out.write(body);
        } finally {
            ex.close();
        }
    }

    /** The CDCP port of a path /pse/services/<Port>PortType. */
    private static String port(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String port = name.endsWith("PortType") ? name.substring(0, name.length() - "PortType".length()) : "";
        if (!path.equals("/pse/services/" + name) || !Cdcp.PORTS.contains(port)) {
            throw new Fault("Unknown service port " + path);
        }
        return port;
    }
}
