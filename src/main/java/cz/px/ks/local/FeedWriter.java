package cz.px.ks.local;

import cz.px.ks.config.Trace;
import cz.px.ks.definiton.ApiDefinition;
import cz.px.ks.definiton.ServiceDefinition;
import cz.px.ks.model.FeedConsumer;
import cz.px.ks.model.FeedID;
import cz.px.ks.model.PxFeed;
import cz.px.ks.model.PxFeedRecord;
import cz.px.ks.ui.EventAction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FeedWriter gets results from PX Feed (as Consumer from Producer) and writes them into respective DR_FEED table.
 * Each FeedWriter is responsible for exactly one table (one of DR_DT, DR_DT_PSE, DR_PT, DR_PT_PSE).
 * DR_OUT, DR_IT and DR_IN are not handled by FeedWriter.
 */
class FeedWriter implements FeedConsumer {
    private static final Logger LOG = LogManager.getLogger(FeedWriter.class);
    /**
     * Bound on one waitForConnection call. It is checked after each 500 ms pause, so the real wait
     * can exceed it by one attempt plus a pause.
     */
    private static final long CONNECTION_TIMEOUT = 30000L; //[ms]
    private final ConnectionProvider connectionProvider;
    private final DrFeed feedTable;
    private final DbStore dbStore;
    private final Transformer transformer;
    private final ApiDefinition definition;
    private final FeedID feedID;
    /**
     * Both are null until the first successful waitForConnection, and they are replaced together
     * whenever it reopens.
     */
    private Connection connection;
    private PreparedStatement statement;

    FeedWriter(ConnectionProvider connectionProvider, Transformer transformer, ApiDefinition definition, DrFeed feedTable, DbStore dbStore, FeedID feedID) {
        super();
        this.connectionProvider = connectionProvider;
        this.transformer = transformer;
        this.definition = definition;
        this.feedTable = feedTable;
        this.dbStore = dbStore;
        this.feedID = feedID;
    }

    /**
     * Returns false only when no connection can be obtained. Records that lack a service
     * definition, fail conversion or fail the insert are logged and skipped, and the feed goes on.
     */
    @Override
    public boolean put(PxFeed response) {
        // Wait for database connection
        if (!waitForConnection()) {
            // Failed attempt, both write to database and also stav_ks table is not possible
            LOG.error("Cannot create database connection in specified time, terminating feed");
            return false;
        }
        // For each response
        for (PxFeedRecord r : response) {
            Optional<ServiceDefinition> service = definition.get(r.serviceCode);
            if (service.isEmpty()) {
                // Add warning to log and write next record
                LOG.warn("Missing service description for " + r.serviceCode.toString());
                continue;
            }
            // Transform data
            final String data;
            try {
                data = transformer.toSingleDbRecord(service.get(), r);
            } catch (Exception e) {
                // If transform fail, write warning and write next record
                LOG.error("Failed to convert feed data: " + r.toString());
                continue;
            }
            if (Trace.databaseWrite) {
                Trace.LOG.trace(String.format("Write to DB: %d:%d \"%s\"", r.serviceCode.toInt(), r.cisprik.value(), data));
            }
            // Write feed to table
            try {
                writeSingleRow(r, data, statement, feedTable);
                // Continue to next records
            } catch (SQLException e) {
                // Depending on the problem, either write only error message or close the feed
                if (connectionProvider.checkConnectionInvalid(connection)) {
                    // Connection is invalid, drop it so that a new one is opened
                    connection = null;
                    // Immediately open new
                    if (!waitForConnection()) {
                        LOG.error("Cannot write to " + feedTable.tableName + " table: Connection is invalid, opening new failed: RECORD: " + r.toString());
                        return false;
                    }
                    // Try to save just this lost record
                    try {
                        // waitForConnection replaced the statement field, so this retry runs on
                        // the new connection. The record gets only this one retry.
                        writeSingleRow(r, data, statement, feedTable);
                        // If this try succeed just continue to next record allow new connection attempt on some later failure
                        continue;
                    } catch (SQLException e2) {
                        LOG.error("Cannot write to " + feedTable.tableName + " table: Reason: " + e2.getMessage() + " RECORD: " + r.toString());
                    }
                    continue;
                }
                // Reached when the connection is still valid, so only this row was refused.
                LOG.error("Cannot write to " + feedTable.tableName + " table: Reason: " + e.getMessage() + " RECORD: " + r.toString());
                // Just ignore, continue to next record
            }
        }
        // Normal state of CDCP feed - we allow "server" to close connection
        return true;
    }

    @Override
    public void terminate() {
        // After this, the next put or updateState opens a fresh connection.
        connectionProvider.closeConnection(connection);
        connection = null;
    }


    /**
     * Open connection to database and prepare table for writing data.
     * Monitor existing connection is still alive and correct - in other words, give chance to repeated connect.
     *
     * @return False if no connection can be made in desired time
     */
    private boolean waitForConnection() {
        String lastError = "";
        // An existing connection is returned as is, without a validity check. put clears it after
        // an invalid-connection error to force a reopen.
        if (null == connection) {
            // Try opening a connection
            final long startTm = System.currentTimeMillis();
            while (true) {
                // Connect to database
                try {
                    // The statement is prepared again on every new connection because it belongs
                    // to that connection.
                    connection = connectionProvider.openConnection();
                    // Prepare table
                    statement = feedTable.prepare(connection);
                    // Done
                    return true;
                } catch (SQLException e) {
                    lastError = e.getMessage();
                    if (null != connection) {
                        // Close ignoring errors, and drop it so that a later call opens a new one
                        connectionProvider.closeConnection(connection);
                        connection = null;
                    }
                }
                try {
                    // Pause between attempts, so an unavailable database is tried twice a second
                    // rather than in a tight loop.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait as a failure.
                    return false;
                }
                // Check if we reach the timeout
                final long actualTm = System.currentTimeMillis();
                if (actualTm - startTm > CONNECTION_TIMEOUT) {
                    // Unable to connect in connection timeout
                    LOG.error("Cannot create database connection: " + lastError);
                    return false;
                }
            }
        }
        return true;
    }

    private void writeSingleRow(PxFeedRecord r, String data, PreparedStatement statement, DrFeed feedTable) throws SQLException {
        // kodadr from the record fills the kodfir column.
        feedTable.setParams(r.cisprik.value(), r.porcis, r.serviceCode.toInt(), data, r.kodadr, r.cavzds, statement);
        statement.executeUpdate();
    }

    @Override
    public void updateState(EventAction eventAction) {
        // Ensure connection for updating stav_ks
        if (!waitForConnection()) {
            // Failed attempt, both write to database and also stav_ks table is not possible
            LOG.error("Cannot create database connection in specified time, stav_ks not updated");
            return;
        }
        // stav_ks is updated over the same connection as the feed rows.
        dbStore.updateFeed(connection, feedID, eventAction);
    }
}
