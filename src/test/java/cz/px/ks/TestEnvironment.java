/*
 * Builds the same objects as Main, in this JVM, from copies of the ini files in a test directory.
 * It runs the control loop on its own thread with itself as front end, so every Message lands in
 * messages. Helpers queue commands, poll messages and read or write the local database over JDBC
 * with the local credentials. The MarketStandIn server is started at most once per JVM through a
 * static field. Each test must call terminate, because the loop thread is not a daemon.
 */
package cz.px.ks;

import cz.px.ks.config.Config;
import cz.px.ks.config.Credentials;
import cz.px.ks.config.Trace;
import cz.px.ks.control.Control;
import cz.px.ks.control.ControlCommand;
import cz.px.ks.definiton.NumericType;
import cz.px.ks.local.ConnectionProvider;
import cz.px.ks.remote.Remote;
import cz.px.ks.ui.EventAction;
import cz.px.ks.ui.EventSource;
import cz.px.ks.ui.LoggingFrontEnd;
import cz.px.ks.ui.Message;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import standin.market.MarketStandIn;

/**
 * Joins KS as Main does, against the market stand-in (started once per test JVM) and the local
 * PostgreSQL database of conf/ks.ini.
 */
public final class TestEnvironment extends LoggingFrontEnd {

    /**
     * Shared by all instances and guarded by the synchronized startStandIn.
     */
    private static MarketStandIn standIn;

    public final Config config;
    public final Credentials credentials;
    public final Remote remote;
    public final Control control;
    public final List<Message> messages = new CopyOnWriteArrayList<>();
    private final Thread loop;

    /**
     * settings are lines added to a copy of conf/ks.ini; conf/credentials.ini is copied too, so
     * the tests may change both.
     */
    public TestEnvironment(Path dir, String... settings) throws Exception {
        startStandIn();
        Path ini = dir.resolve("ks.ini");
        // settings are appended after the copied file, and Properties keeps the last value of a
        // repeated key. So "pse.auth=sso" overrides any pse.auth line in conf/ks.ini.
        Files.writeString(ini, Files.readString(Paths.get("conf/ks.ini")) + "\n" + String.join("\n", settings) + "\n");
        Path creds = dir.resolve("credentials.ini");
        // Copied only when absent, so credentials a test wrote into dir before constructing, or a
        // second environment in the same directory, keep their changes.
        if (!Files.exists(creds)) {
            Files.copy(Paths.get("conf/credentials.ini"), creds);
        }
        config = new Config(ini);
        credentials = new Credentials(creds);
        NumericType.setNumPlus(config.dbNumPlus());
        Trace.set(config);
        remote = new Remote(config, credentials);
        // Built with true, as Main builds it for --service.
        control = new Control(remote, new ConnectionProvider(config, credentials), config, true);
        // Not a daemon, so an environment that was never terminated keeps the test JVM running.
        loop = new Thread(() -> control.controlLoop(this), "test-control-loop");
        loop.start();
    }

    public static synchronized void startStandIn() throws Exception {
        if (standIn == null) {
            try {
                standIn = MarketStandIn.start(Paths.get("stubs/market/data"));
            } catch (BindException e) {
                // A stand-in started by hand already serves the ports.
            }
        }
    }

    /**
     * Puts START_KS on the queue and waits for the KS event that ends the start.
     */
    public boolean start() throws InterruptedException {
        // The message count is taken before the command is queued, so await ignores messages from
        // earlier starts or stops.
        int seen = messages.size();
        control.putCommand(ControlCommand.START_KS);
        // Waits for the KS event that is either STARTED or STOPPED. Only STARTED counts as
        // success; no event in 20 s throws AssertionError.
        Message m = await(seen, x -> x.associatedEvent != null && x.associatedEvent.source == EventSource.KS
                && (x.associatedEvent.action == EventAction.STARTED || x.associatedEvent.action == EventAction.STOPPED));
        return m.associatedEvent.action == EventAction.STARTED;
    }

    public void terminate() throws InterruptedException {
        control.putCommand(ControlCommand.TERMINATE);
        // Waits at most 30 s and does not check that the loop ended; tests that need that call
        // loopEnded.
        loop.join(30000);
    }

    public boolean loopEnded() throws InterruptedException {
        loop.join(20000);
        return !loop.isAlive();
    }

    /**
     * Waits up to 20 s for a message after the first skip ones that matches.
     */
    public Message await(int skip, Predicate<Message> match) throws InterruptedException {
        // 200 polls of 100 ms give the 20 s limit. Each poll rescans the messages added since
        // skip.
        for (int i = 0; i < 200; i++) {
            for (Message m : messages.subList(skip, messages.size())) {
                if (match.test(m)) return m;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No such message in " + texts());
    }

    public List<String> texts() {
        List<String> l = new ArrayList<>();
        messages.forEach(m -> l.add(m.text));
        return l;
    }

    public Connection db() throws Exception {
        // Opens a new connection on each call; every helper here closes it in try-with-resources.
        return DriverManager.getConnection(config.dbUrl(), credentials.local().username(), credentials.local().password());
    }

    /**
     * Creates the tables of db/schema.sql anew.
     */
    public void resetSchema() throws Exception {
        try (Connection c = db(); Statement s = c.createStatement()) {
            // The whole script file goes to the database in one execute call.
            s.execute(Files.readString(Paths.get("db/schema.sql")));
        }
    }

    public void sql(String sql) throws Exception {
        try (Connection c = db(); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    public void request(long cisprik, long kodslu, String data) throws Exception {
        try (Connection c = db(); PreparedStatement s = c.prepareStatement(
                "insert into dr_in (status, cisprik, kodslu, data, priorita) values (' ', ?, ?, ?, '1')")) {
            s.setLong(1, cisprik);
            s.setLong(2, kodslu);
            s.setString(3, data);
            s.executeUpdate();
        }
    }

    /**
     * The rows of a query as "a|b|c" strings.
     */
    public List<String> rows(String sql, Object... params) throws Exception {
        try (Connection c = db(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // Parameters bind in order, the first to index 1, through setObject.
                s.setObject(i + 1, params[i]);
            }
            List<String> rows = new ArrayList<>();
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    StringBuilder b = new StringBuilder();
                    for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
                        // Columns join with "|": a row with nako 0000000 and pocet 1 becomes
                        // "0000000|1". A SQL NULL becomes the text "null".
                        b.append(i > 1 ? "|" : "").append(r.getString(i));
                    }
                    rows.add(b.toString());
                }
            }
            return rows;
        }
    }

    /**
     * Waits up to 20 s until the query gives the expected number of rows.
     */
    public List<String> awaitRows(int count, String sql, Object... params) throws Exception {
        List<String> rows = rows(sql, params);
        // Stops as soon as there are at least count rows. After 20 s it returns the last result
        // even if it is shorter, and the caller must check.
        for (int i = 0; i < 200 && rows.size() < count; i++) {
            Thread.sleep(100);
            rows = rows(sql, params);
        }
        return rows;
    }

    /**
     * The "nako|pocet" of a request's DR_OUT row, waiting for it.
     */
    public String answer(long cisprik) throws Exception {
        List<String> rows = awaitRows(1, "select nako, pocet from dr_out where cisprik = ?", cisprik);
        // An empty result after the wait fails the test and lists the messages collected so far.
        if (rows.isEmpty()) throw new AssertionError("No DR_OUT row for " + cisprik + "; messages " + texts());
        return rows.get(0);
    }

    @Override
    public void message(Message message) {
        // Overrides LoggingFrontEnd's message. The loop thread adds here while test threads read,
        // hence the copy-on-write list.
        messages.add(message);
    }
}
