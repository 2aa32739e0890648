/*
 * Stores responses in the database from one background thread: put queues a response, start
 * launches the thread, and stop lets it drain the queue and end. For each response that has a
 * request, the loop waits for a usable connection. It then stores the records in the service's DL
 * table or as DR_IT rows where that applies, and writes one DR_OUT row. The connection and both
 * prepared statements are used only by that thread.
 */
package cz.px.ks.local;

import cz.px.ks.config.Trace;
import cz.px.ks.definiton.ApiDefinition;
import cz.px.ks.definiton.ServiceDefinition;
import cz.px.ks.model.Nako;
import cz.px.ks.model.PxRecord;
import cz.px.ks.model.PxResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ResponseWriter {
    private static final Logger LOG = LogManager.getLogger(ResponseWriter.class);

    private final ConnectionProvider connectionProvider;
    private final Meta meta;
    private final Transformer transformer;
    private final ApiDefinition definition;
    /**
     * The 1000 is only an initial capacity. The queue is unbounded and hands out responses in
     * PxResponse's natural order, not in arrival order.
     */
    private PriorityBlockingQueue<PxResponse> responses = new PriorityBlockingQueue<>(1000);
    private Thread executionThread;
    /**
     * This is set back to null when a validity check or a failed rollback discards the connection,
     * so ensureConnection reopens it and prepares both statements again.
     */
    private Connection connection;
    private PreparedStatement statementDrOut;
    private PreparedStatement statementDrIt;
    private final Runnable writeLoop;
    private volatile boolean stopped;

    ResponseWriter(
            ConnectionProvider connectionProvider, Meta meta, Transformer transformer,
            ApiDefinition definition
    ) {
        this.connectionProvider = connectionProvider;
        this.meta = meta;
        this.transformer = transformer;
        this.definition = definition;

        // The outer loop ends once the writer is stopped and holds no more responses. Responses
        // without a request are dropped and get no DR_OUT row.
        writeLoop = () -> {
            // Logs a lasting outage once instead of every second; the next successful connection
            // resets it.
            boolean errorReported = false;
            while (true) {
                final PxResponse response = getNextResponse();
                if (response == null) {
                    break;
                }

                if (response.request == null) {
                    continue;
                }

                // Retries one response until it is written: a failed open waits one second, and an
                // invalid connection is dropped and reopened. An interrupt during the wait
                // abandons the response, which then gets no DR_OUT row.
                loop:
                while (true) {
                    if (ensureConnection()) {
                        errorReported = false;
                    } else {
                        if (!errorReported) {
                            LOG.error("Cannot open database connection for Response Writer");
                            errorReported = true;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            break loop;
                        }
                        continue;
                    }

                    if (connectionProvider.checkConnectionInvalid(connection)) {
                        connection = null;
                        continue;
                    }

                    writeData(response);
                    break loop;
                }
            }
            connectionProvider.closeConnection(connection);
        };

    }

    void put(PxResponse response) {
        responses.put(response);
    }

    void start() {
        if (executionThread != null) {
            throw new IllegalStateException("Execution thread already started");
        }
        executionThread = new Thread(writeLoop);
        executionThread.setName("Response Writer");
        // An escaping exception clears executionThread so that the recursive start passes its
        // guard. The new thread reuses writeLoop, the queue and the connection field, but the
        // response it was handling is not retried.
        executionThread.setUncaughtExceptionHandler((t, e) -> {
            LOG.error("!!! Uncaught exception in thread " + t.getName() + ", RESTARTING", e);
            executionThread = null;
            start();
        });
        executionThread.start();
    }

    void stop() {
        // The flag is set before the interrupt, so every getNextResponse call after an interrupted
        // take uses the non-blocking poll.
        stopped = true;
        if (executionThread != null) {
            executionThread.interrupt();
        }
    }

    /**
     * Null means the writer was stopped and holds no more responses, which ends the writer loop.
     */
    private PxResponse getNextResponse() {
        // Before stop, take blocks until the next response arrives. After stop, and after an
        // interrupted take, poll drains what is left and returns null once the queue is empty.
        try {
            return stopped ? responses.poll() : responses.take();
        } catch (InterruptedException e) {
            return responses.poll();
        }
    }

    /**
     * Returns true if a connection is already held, or if one was just opened with auto-commit off
     * and both statements prepared. On SQLException it closes what was opened and returns false.
     */
    private boolean ensureConnection() {

        if (connection == null) {
            try {
                connection = connectionProvider.openConnection();
                connection.setAutoCommit(false);
                statementDrIt = meta.drIt.prepare(connection);
                statementDrOut = meta.drOut.prepare(connection);
            } catch (SQLException e) {
                connectionProvider.closeConnection(connection);
                return false;
            }
        }
        return true;

    }

    /**
     * If a DL table is mapped for the service, it is emptied and refilled. Other services with
     * records get DR_IT rows, and the rest store nothing. A DR_OUT row follows in every case.
     */
    private void writeData(PxResponse response) {

        String nako = null;
        ServiceDefinition service = definition.get(response.request.serviceCode).orElse(null);
        DlTable dlTable = service != null ? meta.dlTables.table(service.serviceCode()) : null;
        if (dlTable != null) {
            boolean deleteCompleted = false;
            try {
                // The delete commits on its own, so failed inserts roll back only themselves and
                // leave the table empty.
                dlTable.deleteTable(connection);
                connection.commit();
                deleteCompleted = true;
            } catch (SQLException e) {
                LOG.error("Cannot delete " + dlTable.tableName + " table: " + e.getMessage());
                nako = Nako.DB_DELETE_ERROR.code;
                rollback("table delete");
            }
            if (deleteCompleted) {
                try (PreparedStatement statement = dlTable.prepare(connection)) {
                    for (PxRecord r : response) {
                        dlTable.setParams(r, statement, service);
                        statement.executeUpdate();
                    }
                    connection.commit();
                } catch (SQLException e) {
                    LOG.error("Cannot write to " + dlTable.tableName + " table: " + e.getMessage());
                    nako = Nako.DB_WRITE_ERROR.code;
                    rollback("write to " + dlTable.tableName + " table");
                }
            }
        } else if (service != null
                && response.header.count() > 0
                && !response.request.serviceCode.isFeedControl()
                && !response.request.isFakeStart()
        ) {
            // Feed-control services, fake starts and responses whose header count is 0 skip this
            // branch. Each record becomes a row numbered from 1 in porcis, so three records give
            // rows 1, 2 and 3, committed together.
            try {
                int porcis = 1;
                for (PxRecord r : response) {
                    String data = transformer.toSingleDbRecord(service, r);
                    if (Trace.databaseWrite) {
                        Trace.LOG.trace(String.format("Write to DB: %d:%d \"%s\"",
                                response.request.serviceCode.toInt(),
                                response.request.cisprik.value(),
                                data
                        ));
                    }
                    meta.drIt.setParams(response.request.cisprik.value(), porcis++,
                            response.request.serviceCode.toInt(), data, statementDrIt
                    );
                    statementDrIt.executeUpdate();
                }
                connection.commit();
            } catch (SQLException e) {
                LOG.error("Cannot write to DR_IT table: " + e.getMessage());
                nako = Nako.DB_WRITE_ERROR.code;
                rollback("write to DR_IT table");
            }
        }

        writeDrOut(response, nako);
    }

    /**
     * If the rollback itself fails, the connection is closed and a reopen is attempted at once.
     */
    private void rollback(String msg) {
        try {
            connection.rollback();
        } catch (SQLException e) {
            LOG.error("Rollback after " + msg + " failed: " + e.getMessage());
            connectionProvider.closeConnection(connection);
            connection = null;
            ensureConnection();
        }
    }

    private void writeDrOut(PxResponse response, String writeErrorNako) {

        // A storage error code replaces the header's nako, so DR_OUT shows DB_WRITE_ERROR or
        // DB_DELETE_ERROR instead of the response's own code.
        String nako = writeErrorNako != null ? writeErrorNako : response.header.nako();

        try {
            meta.drOut.setParams(nako, response, statementDrOut);
            statementDrOut.executeUpdate();
            connection.commit();
        } catch (SQLException e) {
            LOG.error("Cannot write to DR_OUT table: " + e.getMessage());
            rollback("write to DR_OUT table");
        }

    }

}
