package cz.px.ks.local;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Metadata for DR_IN table.
 * Also provides SQL statement for extracting incoming calls.
 */
public class DrIn extends AbstractTable {
    private static final Logger LOG = LogManager.getLogger(DrIn.class);
    static final private String COLUMN_STATUS = "status";
    static final private String COLUMN_CISPRIK = "cisprik";
    static final private String COLUMN_KODSLU = "kodslu";
    static final private String COLUMN_DATA = "data";
    static final private String COLUMN_PRIORITA = "priorita";
    static final private String COLUMN_CRC = "crc";

    private Column columnStatus;
    private Column columnCisprik;
    private Column columnKodslu;
    private Column columnData;
    private Column columnPriorita;
    private Column columnCrc;
    private String sqlSelect;

    /**
     * Read table metadata and build SQL.
     *
     * @param con Database connection
     * @throws MissingTable  Expected table is not present in database
     * @throws MissingColumn Expected column is not present in table
     * @throws SQLException  General database error on using metadata
     */
    public void readMetadata(Connection con) throws MissingTable, MissingColumn, SQLException {
        // buildSql uses tableName and the detected columns, so table detection has to come first.
        try (Statement s = con.createStatement()) {
            detectTableName(s, "dr_in", "DR_IN");
        }
        this.buildSql();
    }

    /**
     * Detect available columns. Mandatory columns should be present or exception is thrown.
     *
     * @param meta Column metadata of the table
     * @throws SQLException  A database error
     * @throws MissingColumn There is missing required column
     */
    @Override
    void detectColumns(ResultSetMetaData meta) throws MissingColumn, SQLException {
        columnStatus = getColumn(meta, COLUMN_STATUS, false);
        columnCisprik = getColumn(meta, COLUMN_CISPRIK, false);
        columnKodslu = getColumn(meta, COLUMN_KODSLU, false);
        columnData = getColumn(meta, COLUMN_DATA, false);
        columnPriorita = getColumn(meta, COLUMN_PRIORITA, false);
        // Only crc may be null here. status is dereferenced first in buildSql.
        columnCrc = getColumn(meta, COLUMN_CRC, true);
    }

    void buildSql() {
        StringBuilder b = new StringBuilder();
        b.append("select ");
        // status is written first with no separator, so it must be present.
        b.append(columnStatus.name);
        addColumnNames(b, columnCisprik, columnKodslu, columnData, columnPriorita, columnCrc);
        b.append(" from ").append(tableName);
        // WHERE
        b.append(" where (status is null or status = ' ') and (1 = ? or priorita = '0') ");
        // ORDER BY
        b.append(" order by priorita, cisprik ");
        // The query has one parameter. Binding 1 returns every row whose status is null or a
        // single space; any other value returns only such rows with priorita '0'. Rows come
        // ordered by priorita, then cisprik.
        sqlSelect = b.toString();
        LOG.info("SQL for 'DR_IN' is: " + sqlSelect);
    }

    /**
     * Create and return PreparedStatement for scrolling through data in incoming table.
     *
     * @param con Database connection
     * @return Prepared statement
     * @throws SQLException Database error
     */
    public PreparedStatement prepare(Connection con) throws SQLException {
        // Forward-only and updatable, so each row can be changed through the result set while it
        // is read.
        return con.prepareStatement(sqlSelect, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
    }
}
