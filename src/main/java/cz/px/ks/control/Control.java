/*
 * Runs a control loop on the thread that calls controlLoop and drives a ControlState machine from
 * commands taken from a bounded queue. Start and stop sequences run as tasks on an executor, and
 * the loop polls their Futures on each pass to move to the next state. While started, the loop
 * reads requests from the local database and hands them to remote endpoints, throttled by the
 * remote queue size, while responses flow back into the database through putResponse. When the
 * status flag is set, a status record is written to the database every few seconds. The class also
 * acts as the FeedConsumerFactory backed by the local store and offers connection tests.
 */
package cz.px.ks.control;

import com.sun.xml.ws.client.ClientTransportException;

import cz.px.ks.LoggingThreadFactory;
import cz.px.ks.config.Config;
import cz.px.ks.definiton.ApiDefinition;
import cz.px.ks.definiton.ServiceCode;
import cz.px.ks.local.ConnectionProvider;
import cz.px.ks.local.DatabaseException;
import cz.px.ks.local.DbStore;
import cz.px.ks.local.Transformation;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.model.FeedConsumer;
import cz.px.ks.model.FeedConsumerFactory;
import cz.px.ks.model.FeedID;
import cz.px.ks.model.FeedKind;
import cz.px.ks.model.Nako;
import cz.px.ks.model.PxErrorHeader;
import cz.px.ks.model.PxResponse;
import cz.px.ks.remote.LoginFailed;
import cz.px.ks.remote.Remote;
import cz.px.ks.ui.Event;
import cz.px.ks.ui.EventAction;
import cz.px.ks.ui.EventSource;
import cz.px.ks.ui.FrontEnd;
import cz.px.ks.ui.Message;

import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Control implements FeedConsumerFactory {

    private static final Logger LOG = LogManager.getLogger(Control.class);

    private final Remote remoteServers;

    private final ConnectionProvider connectionProvider;

    private final DbStore localDB;

    /**
     * Written by the start task on an executor thread and read by the loop, hence volatile; true
     * once the single-instance check passed, it enables periodic status writes and tells the loop
     * to write STOPPED and disconnect when a start fails.
     */
    private volatile boolean stavEnabled;

    /**
     * Set by the loop on stop or terminate and checked by the start task between steps, so a
     * cancelled start gives up even when a blocking step ignores thread interruption.
     */
    private volatile boolean startInterrupted;

    private ControlState state;

    /**
     * putMessage dereferences this field, so messages can only be sent after controlLoop has set
     * it.
     */
    private FrontEnd frontEnd;

    private final Config config;

    /**
     * In service mode a failed start ends the loop, and the JVM is not exited when the loop ends.
     */
    private final boolean service;

    public Control(Remote remote, ConnectionProvider connectionProvider, Config config, boolean service) {
        this.remoteServers = remote;
        this.connectionProvider = connectionProvider;
        this.config = config;
        this.service = service;
        this.localDB = new DbStore(connectionProvider, config);
        this.stavEnabled = false;
        this.state = ControlState.STOPPED;
    }

    /**
     * The flag is reset here on the loop thread, before the task is submitted, so a stop that
     * arrives right after submission is not overwritten. The task returns true only when every
     * step completes in order: mandatory DB init and single-instance check, login, API
     * definitions, the rest of DB init using those definitions, worker threads, then request
     * processing.
     */
    private Callable<Boolean> start() {
        startInterrupted = false;
        return () -> {
            boolean logoutRequired = false;
            try {
                LOG.info("Checking local database ...");
                localDB.initializeMandatory();
                if (localDB.alreadyRunning()) {
                    LOG.error("Start aborted, another instance KS is connected to local database");
                    putMessage(Message.of("info_start_aborted"));
                    // Returns before any login, so logoutRequired stays false and no logout
                    // follows.
                    localDB.disconnect();
                    return false;
                }
                if (startInterrupted) throw new InterruptedException();

                stavEnabled = true;

                LOG.info("OK. Login into remote servers ...");
                putMessage(Message.of("info_start_1"));
                // Set before login so a login that fails or is interrupted partway is still
                // followed by logout.
                logoutRequired = true;
                remoteServers.login();
                if (startInterrupted) throw new InterruptedException();

                LOG.info("OK. Retrieving API definitions ...");
                putMessage(Message.of("info_start_2"));
                ApiDefinition defs = remoteServers.retrieveDefinition();
                if (startInterrupted) throw new InterruptedException();

                LOG.info("OK. Connection to local database ...");
                putMessage(Message.of("info_start_3"));
                localDB.initializeRest(defs);
                if (startInterrupted) throw new InterruptedException();

                localDB.startWorkerThreads();
                if (startInterrupted) throw new InterruptedException();

                // Passing this lets the remote side obtain feed consumers through create.
                remoteServers.startRequestProcessing(this);
                return true;
            } catch (LoginFailed e) {
                LOG.error("Login into remote endpoint failed: " + e.endpointPart.name());
                putMessage(new Message(String.format(Message.get("error_login_failed"), e.endpointPart.name())));
            } catch (ClientTransportException e) {
                LOG.error("Start operation failed", e);
                // The transport exception wraps the real cause; an unknown host is reported with
                // the host text from the cause.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                if (cause instanceof UnknownHostException) {
                    putMessage(new Message(Message.get("error_unknown_host") + " " + cause.getMessage()));
                } else {
                    putMessage(new Message(Message.get("error_comm_transport") + " " + e.getMessage()));
                }
            } catch (InterruptedException e) {
                // Raised by the startInterrupted checks after a stop or terminate, which already
                // sent its own message.
                LOG.debug("Start interrupted");
                // no error message
            } catch (Exception e) {
                LOG.error("Start operation failed", e);
                putMessage(new Message(Message.get("error_general") + " " + e.getMessage()));
            } catch (Throwable t) {
                LOG.error("Start operation failed", t);
                putMessage(new Message(Message.get("error_general") + " " + t.getMessage()));
            }

            // Every failure after the login attempt ends with logout; only the success path keeps
            // the session.
            if (logoutRequired) {
                remoteServers.logout();
            }
            return false;
        };
    }

    private Callable<Void> stop() {
        return () -> {
            // Request processing stops before logout so no request is sent on a closed session.
            remoteServers.stopRequestProcessing();
            remoteServers.logout();
            return null;
        };
    }

    public void putResponse(PxResponse response) {
        localDB.putResponse(response);
    }

    /**
     * Capacity 20; putCommand uses offer, so it returns false instead of blocking when the queue
     * is full.
     */
    private BlockingQueue<ControlCommand> commands = new ArrayBlockingQueue<>(20);

    public boolean putCommand(ControlCommand cmd) {
        return commands.offer(cmd);
    }

    public void putMessage(Message message) {
        frontEnd.message(message);
    }

    /**
     * Blocks the calling thread until TERMINATED, or until a start fails in service mode. Each
     * pass handles at most one command, feeds requests, checks the start result, writes status,
     * checks stop results and then sleeps out the rest of the cycle.
     */
    public void controlLoop(FrontEnd frontEnd) {

        this.frontEnd = frontEnd;

        long cycleInterval = 50L;

        // With sz the remote queue size: below 200 readRequests(false) is called, from 200 to 299
        // readRequests(true), and at 300 or more nothing is read until the queue drains. For
        // example sz = 250 gives readRequests(true).
        int normalThreshold = 200;
        int priorityThreshold = 300;

        long lastCycleTm = 0;
        long lastStavUpdateTm = 0;
        state = ControlState.STOPPED;

        while (state != ControlState.TERMINATED) {

            // One command per pass, so a burst of five commands takes about five 50 ms cycles.
            ControlCommand cmd = commands.poll();
            if (cmd != null) {
                processCommand(cmd);
            }

            if (state == ControlState.STARTED) {
                int sz = remoteServers.requestQueueSize();
                if (sz < priorityThreshold) {
                    processRequests(localDB.readRequests(sz >= normalThreshold));
                }
            }

            // check Start result
            if (state == ControlState.STARTING && startFuture.isDone()) {
                try {
                    boolean ok = startFuture.get();
                    state = ok ? ControlState.STARTED : ControlState.STOPPED;
                } catch (InterruptedException e) {
                    LOG.error("Start operation was interrupted!", e);
                    state = ControlState.STOPPED;
                } catch (ExecutionException e) {
                    LOG.error("Execution exception in start operation!", e);
                    state = ControlState.STOPPED;
                }

                if (state == ControlState.STARTED) {
                    LOG.info("Start successful");
                    putMessage(Message.of("info_start_ok", new Event(EventSource.KS, EventAction.STARTED)));
                    localDB.updateStavKS(EventAction.STARTED);
                } else {
                    LOG.info("Start failed !");
                    putMessage(Message.of("info_start_ko", new Event(EventSource.KS, EventAction.STOPPED)));
                    // Only a start that got past the single-instance check has a connection and
                    // status row to close.
                    if (stavEnabled) {
                        stavEnabled = false;
                        localDB.updateStavKS(EventAction.STOPPED);
                        localDB.disconnect();
                    }
                    if (service) {
                        break;
                    }
                }


            }

            // update db stav
            if (stavEnabled) {
                // Writes happen on the first pass after more than 5000 ms, about every hundredth
                // 50 ms pass; STOPPED and TERMINATED have no case, so nothing is written for them
                // here.
                long now = System.currentTimeMillis();
                if (now - lastStavUpdateTm > 5000) {
                    switch (state) {
                        case STARTING:
                            localDB.updateStavKS(EventAction.STARTING);
                            break;
                        case STARTED:
                            localDB.updateStavKS(EventAction.STARTED);
                            break;
                        case STOPPING:
                        case TERMINATING:
                            localDB.updateStavKS(EventAction.STOPPING);
                            break;
                    }
                    lastStavUpdateTm = now;
                }
            }

            // check Stop result
            if (state == ControlState.STOPPING && (stopFuture == null || stopFuture.isDone())) {
                state = ControlState.STOPPED;
                putMessage(Message.of("info_stop_ok", new Event(EventSource.KS, EventAction.STOPPED)));
                stavEnabled = false;
                localDB.updateStavKS(EventAction.STOPPED);
                // The next start opens the connection and starts the worker threads again.
                localDB.stopWorkerThreads();
                localDB.disconnect();
            }

            // check Stop result when terminating
            if (state == ControlState.TERMINATING) {
                if (stopFuture == null) {
                    // Nothing to wait for, so the loop ends after this pass.
                    state = ControlState.TERMINATED;
                } else if (stopFuture.isDone()) {
                    state = ControlState.TERMINATED;
                    putMessage(Message.of("info_stop_ok", new Event(EventSource.KS, EventAction.STOPPED)));
                    stavEnabled = false;
                    localDB.updateStavKS(EventAction.STOPPED);
                }
            }

            // control loop sleep
            long actualTm = System.currentTimeMillis();
            // lastCycleTm starts at 0, so the first pass never sleeps. Later passes sleep the
            // remainder of 50 ms: a pass taking 20 ms sleeps 30 ms, and one taking 60 ms does not
            // sleep.
            long nextCycleTm = lastCycleTm + cycleInterval;
            if (actualTm < nextCycleTm) {
                long waitTm = nextCycleTm - actualTm;
                try {
                    Thread.sleep(waitTm);
                } catch (InterruptedException e) {
                    // The interrupt is swallowed and the loop keeps running.
                    LOG.warn("Control loop sleep interrupted");
                }
            }
            lastCycleTm = System.currentTimeMillis();
        }

        LOG.info("Control loop terminated");
        // Outside service mode the whole JVM exits, which also ends the executor threads.
        if (!service) {
            System.exit(0);
        }
    }

    /**
     * An unhandled command throws AssertionError out of controlLoop.
     */
    private void processCommand(ControlCommand cmd) {
        LOG.info("Command " + cmd.name());
        switch (cmd) {
            case START_KS:
                commandStartKs();
                break;
            case STOP_KS:
                commandStopKs();
                break;
            case TERMINATE:
                commandTerminate();
                break;
            case STOP_PSE_PUBLIC:
            case STOP_PSE_PRIVATE:
            case STOP_CDCP_PUBLIC:
            case STOP_CDCP_PRIVATE:
                // The endpoint part and feed kind come from the enum constant; commandStopFeed
                // only reports a message.
                commandStopFeed(cmd.endpointPart(), cmd.feedKind());
                break;
            default:
                throw new AssertionError("Unhandled case in switch: " + cmd.name());
        }
    }

    /**
     * Start and stop tasks run here, off the loop thread.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(new LoggingThreadFactory("control-executor"));
    private Future<Boolean> startFuture;
    private Future<Void> stopFuture;

    private void commandStartKs() {
        putMessage(Message.of("info_starting", new Event(EventSource.KS, EventAction.STARTING)));
        // STARTING is set on the loop thread before submit, and the loop inspects startFuture only
        // while in STARTING.
        state = ControlState.STARTING;
        startFuture = executorService.submit(start());
    }

    private void commandStopKs() {
        putMessage(Message.of("info_stopping", new Event(EventSource.KS, EventAction.STOPPING)));
        // A running start gets both the flag and an interrupt; its own failure path then logs out
        // if login had begun.
        if (state == ControlState.STARTING && startFuture != null) {
            startInterrupted = true;
            startFuture.cancel(true);
        }
        stopFuture = null;
        if (state == ControlState.STARTED) {
            // Only a completed start has a session to close, so the stop task is submitted only
            // from STARTED.
            stopFuture = executorService.submit(stop());
        }
        state = ControlState.STOPPING;
    }

    private void commandTerminate() {
        putMessage(Message.of("info_terminating", new Event(EventSource.KS, EventAction.STOPPING)));
        ControlState prevState = state;
        state = ControlState.TERMINATING;

        // From STARTING or STARTED, a stop task runs before TERMINATED. Otherwise the loop
        // terminates on its next pass. A running start is cancelled as by a stop.
        if (prevState == ControlState.STARTING) {
            startInterrupted = true;
            startFuture.cancel(true);
        }
        // From these states there is no session to close, so the loop reaches TERMINATED on its
        // next pass.
        if (prevState == ControlState.STOPPED || prevState == ControlState.STOPPING || prevState == ControlState.TERMINATING) {
            stopFuture = null;
        } else {
            stopFuture = executorService.submit(stop());
        }
    }

    private void commandStopFeed(EndpointPart endpointPart, FeedKind feedKind) {
        FeedID feedID = FeedID.of(endpointPart, feedKind);
        String feedName = Message.feed(feedID);
        String msg = String.format(Message.get("info_feed_stop"), feedName);
        putMessage(new Message(msg));
    }

    /**
     * Failed transformations get an error response, a user message and a log warning. A
     * feed-control request with in-group code 1 is registered through addLastCisprik first; it
     * gets FEED_TABLE_MISSING when that returns false and REQUEST_ENCODING when it throws. Every
     * other request is queued on its own API endpoint.
     */
    private void processRequests(List<Transformation> transformations) {

        if (transformations.isEmpty()) return;

        for (Transformation t : transformations) {
            if (t.isUnsuccessful()) {
                PxResponse resp = new PxResponse(new PxErrorHeader(t.error), t.pxRequest);
                localDB.putResponse(resp);

                Message msg = Message.ofFormat("error_db_bad_request", resp.request.cisprik.value(),
                        resp.request.serviceCode.toString(), resp.header.nako(), resp.header.text());
                putMessage(msg);
                LOG.warn(msg.text);
                continue;
            }

            ServiceCode sc = t.pxRequest.serviceCode;
            if (sc.isFeedControl() && sc.codeWithinGroup() == 1) {
                try {
                    if (!localDB.addLastCisprik(t.pxRequest)) {
                        localDB.putResponse(new PxResponse(new PxErrorHeader(Nako.FEED_TABLE_MISSING), t.pxRequest));
                        continue;
                    }
                } catch (DatabaseException e) {
                    localDB.putResponse(new PxResponse(new PxErrorHeader(Nako.REQUEST_ENCODING), t.pxRequest));
                    continue;
                }
            }

            // Queues the request on the endpoint stored in the request itself.
            t.pxRequest.apiEndpoint.addRequest(t.pxRequest);
        }
    }

    public Future<String> testRemoteConnection(EndpointPart endpointPart, Consumer<String> resultConsumer) {
        return remoteServers.testConnection(endpointPart, resultConsumer);
    }

    /**
     * A separate pool, so connection tests do not compete with start and stop tasks.
     */
    private ExecutorService testExecutor = Executors.newCachedThreadPool(new LoggingThreadFactory("test-executor"));

    /**
     * Uses a fresh DbStore with no config, independent of localDB, and disconnects it in finally.
     * The consumer runs on the executor thread; the same text is also the Future's result.
     */
    public Future<String> testDbConnection(Consumer<String> resultConsumer) {
        return testExecutor.submit(() -> {
            DbStore db = new DbStore(connectionProvider, null);
            String result;
            try {
                db.initializeMandatory();
                result = Message.get("comm_test_success");
            } catch (Exception e) {
                LOG.warn("Connection test failed: " + e.getMessage());
                result = Message.get("comm_test_error") + ":\n" + e.getMessage();
            } finally {
                db.disconnect();
            }
            if (resultConsumer != null) {
                resultConsumer.accept(result);
            }
            return result;
        });
    }

    public Remote getRemoteServers() {
        return remoteServers;
    }

    /**
     * Delegates to the local store; the remote side reaches this through
     * startRequestProcessing(this).
     */
    @Override
    public FeedConsumer create(FeedID feedID) {
        return localDB.getFeedConsumer(feedID);
    }
}
