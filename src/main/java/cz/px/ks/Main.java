/*
 * Reads conf/ks.ini and conf/credentials.ini from the working directory, sets the global numeric
 * and trace switches, builds the connection provider and Remote, then acts on the first argument.
 * The window and console modes hand a Control and a front end to run, which blocks in the control
 * loop until it ends. Service mode also adds a shutdown hook that stops the loop through the
 * command queue. --create-script logs in only to print the DDL. Any exception during start is
 * logged, shown in a dialog (window mode) or on stderr, and ends the JVM with code 1.
 */
package cz.px.ks;

import cz.px.ks.config.Config;
import cz.px.ks.config.Credentials;
import cz.px.ks.config.Trace;
import cz.px.ks.control.Control;
import cz.px.ks.control.ControlCommand;
import cz.px.ks.definiton.NumericType;
import cz.px.ks.local.ConnectionProvider;
import cz.px.ks.local.TableMapping;
import cz.px.ks.remote.LoginFailed;
import cz.px.ks.remote.Remote;
import cz.px.ks.ui.FrontEnd;
import cz.px.ks.ui.LoggingFrontEnd;
import cz.px.ks.ui.Message;
import cz.px.ks.ui.console.ConsoleHandler;
import cz.px.ks.ui.console.StdoutHandler;
import cz.px.ks.ui.gui.MainWindow;
import cz.px.ks.ui.gui.MessageBox;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts KS: no argument opens the window, --console and --service start KS at once, and
 * --create-script prints the DDL of the mapped DL tables.
 */
public class Main {

    private static final Logger LOG = LogManager.getLogger(Main.class);

    /**
     * Set by the shutdown hook before it queues TERMINATE. runService reads it after the loop
     * returns, to tell a requested stop from a failed start; volatile because the hook thread
     * writes it and the main thread reads it.
     */
    private static volatile boolean terminateRequested;

    public static void main(String[] args) {
        String mode = args.length > 0 ? args[0] : "";
        try {
            Config config = new Config(Paths.get("conf/ks.ini"));
            Credentials credentials = new Credentials(Paths.get("conf/credentials.ini"));
            // These static switches are set once, before the mode is chosen, so every mode runs
            // with them, --create-script included.
            NumericType.setNumPlus(config.dbNumPlus());
            Trace.set(config);
            ConnectionProvider connectionProvider = new ConnectionProvider(config, credentials);
            Remote remote = new Remote(config, credentials);

            switch (mode) {
            case "": {
                Control control = new Control(remote, connectionProvider, config, false);
                run(control, new MainWindow(control, credentials), remote);
                break;
            }
            case "--console": {
                Control control = new Control(remote, connectionProvider, config, false);
                // System.console() is null when stdin or stdout is not a terminal, as when the
                // process is piped; plain stdout output is then used.
                FrontEnd frontEnd = System.console() != null ? new ConsoleHandler() : new StdoutHandler();
                // Daemon, so a readLine still blocked on stdin cannot keep the JVM alive after the
                // control loop has ended.
                Thread input = new Thread(() -> readCommands(control), "console-input");
                input.setDaemon(true);
                input.start();
                // Queued before run, so the loop starts KS as its first command without waiting
                // for input.
                control.putCommand(ControlCommand.START_KS);
                run(control, frontEnd, remote);
                break;
            }
            case "--service":
                runService(new Control(remote, connectionProvider, config, true), remote);
                break;
            case "--create-script":
                printCreateScript(config, remote);
                break;
            default:
                // Lands in the catch below, so an unknown argument prints this usage text to
                // stderr and exits with 1.
                throw new IllegalArgumentException("Použití: java -jar ks.jar [--console | --service | --create-script]");
            }
        } catch (Exception e) {
            LOG.error("Start failed", e);
            // For LoginFailed the localized text names the endpoint part; otherwise the exception
            // message is used, or toString when the message is null.
            String text = e instanceof LoginFailed
                    ? String.format(Message.get("error_login_failed"), ((LoginFailed) e).endpointPart)
                    : e.getMessage() != null ? e.getMessage() : e.toString();
            if (mode.isEmpty()) {
                new MessageBox(MessageBox.Type.ERROR, Message.get("title"), text).show(null);
            } else {
                System.err.println(text);
            }
            System.exit(1);
        }
    }

    /**
     * info and show happen before controlLoop because controlLoop blocks until the loop ends.
     */
    private static void run(Control control, FrontEnd frontEnd, Remote remote) throws Exception {
        frontEnd.info(remote.createConfigInfo());
        frontEnd.show();
        control.controlLoop(frontEnd);
    }

    /**
     * The loop returns by itself only when the start fails; a JVM shutdown puts TERMINATE on the
     * queue and waits for the loop, so the logout and the STAV_KS update still happen.
     */
    private static void runService(Control control, Remote remote) throws Exception {
        // Lets the hook wait until the loop has really returned; countDown is in finally, so the
        // hook is released even if run throws.
        CountDownLatch loopEnded = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The flag is set before TERMINATE is queued, so once the loop returns the main thread
            // skips System.exit, which would block while shutdown hooks run.
            terminateRequested = true;
            control.putCommand(ControlCommand.TERMINATE);
            try {
                loopEnded.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        control.putCommand(ControlCommand.START_KS);
        try {
            run(control, new LoggingFrontEnd(), remote);
        } finally {
            loopEnded.countDown();
        }
        if (!terminateRequested) {
            // Exit code 2 means the loop ended without a shutdown request, that is, the start
            // failed.
            System.exit(2);
        }
    }

    /**
     * Each input line is trimmed and matched case-sensitively against the ControlCommand names. A
     * line such as "hello" matches none and is ignored. End of input ends the thread.
     */
    private static void readCommands(Control control) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                for (ControlCommand cmd : ControlCommand.values()) {
                    if (cmd.name().equals(line.trim())) {
                        control.putCommand(cmd);
                    }
                }
            }
        } catch (Exception e) {
            LOG.warn("Console input ended: " + e.getMessage());
        }
    }

    private static void printCreateScript(Config config, Remote remote) throws Exception {
        // The mapping is read before login, so an unreadable mapping file fails without opening a
        // session.
        Properties tablemap = new TableMapping("conf/tablemap.ini").readTableNames();
        remote.login();
        try {
            System.out.print(remote.retrieveDefinition().createCreateScript(tablemap,
                    config.flag("script.tables.uppercase"), config.flag("script.columns.uppercase")));
        } finally {
            // In finally, so the session is closed even when reading the definition or building
            // the script fails.
            remote.logout();
        }
    }
}
