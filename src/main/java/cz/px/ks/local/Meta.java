/*
 * Reads and holds the metadata and generated SQL for the local DR tables, the table mapping and
 * one feed table per FeedID. initialize must run before any table's prepare, because each
 * readMetadata call builds the SQL that prepare uses. A missing mandatory table or column, or an
 * SQL error, is turned into a DatabaseException carrying a formatted user message, while any
 * feed-table failure only leaves that feed out.
 */
package cz.px.ks.local;

import cz.px.ks.definiton.ApiDefinition;
import cz.px.ks.model.FeedID;
import cz.px.ks.ui.Message;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contain all DR_* tables (DR_IN, DR_IT, DR_OUT and four DR_FEED) and also TableMapping table.
 */
class Meta {
    private static final Logger LOG = LogManager.getLogger(Meta.class);
    final DrIn drIn = new DrIn();
    final DrOut drOut = new DrOut();
    final DrIt drIt = new DrIt();
    final TableMapping dlTables = new TableMapping("conf/tablemap.ini");
    /**
     * Holds only feeds whose table metadata loaded, so a missing key means that feed cannot be
     * started.
     */
    final HashMap<FeedID, DrFeed> feedTables = new HashMap<>();

    void initialize(Connection con, ApiDefinition definition) throws DatabaseException {
        try {
            drIn.readMetadata(con);
            drOut.readMetadata(con);
            drIt.readMetadata(con);
            // Depends on loaded API definition
            dlTables.initialize(con, definition);
            // Possibly multiple feed tables
            for (FeedID id : FeedID.values()) {
                final DrFeed f = new DrFeed(id);
                try {
                    f.readMetadata(con);
                    // Put only after readMetadata succeeds, so no entry ever lacks its SQL.
                    feedTables.put(id, f);
                } catch (SQLException | MissingTable | MissingColumn e) {
                    // Missing feed table is accepted, only the respective feed cannot be started
                    LOG.warn("Local database table for '" + id.name() + "' is missing. Respective feed cannot be started. Start will fail with NAKO=KSE0402");
                }
            }
        } catch (MissingTable e) {
            // Feed-table failures are caught inside the loop, so this one aborts initialization.
            LOG.error("Missing mandatory table '" + e.tableName + "' in local database.");
            throw new DatabaseException(Message.format("error_db_missing_table", e.tableName));
        } catch (MissingColumn e) {
            LOG.error("Missing mandatory column '" + e.columnName + "' in table '" + e.tableName + "' in local database.");
            throw new DatabaseException(Message.format("error_db_missing_column", e.columnName, e.tableName));
        } catch (SQLException e) {
            LOG.error("General SQL error", e);
            throw new DatabaseException(Message.getWith("error_db_general", e.getMessage()));
        }
    }
}
