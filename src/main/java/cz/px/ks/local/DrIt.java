package cz.px.ks.local;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Metadata for DR_IT table.
 * Also provides SQL statement for INSERT for storing incoming call.
 * In-process table is used so that in case of crash those records can be claimed.
 */
class DrIt extends AbstractTable {
    private static final Logger LOG = LogManager.getLogger(DrIt.class);
    static final private String COLUMN_CISPRIK = "cisprik";
    static final private String COLUMN_PORCIS = "porcis";
    static final private String COLUMN_KODSLU = "kodslu";
    static final private String COLUMN_DATA = "data";
    static final private String COLUMN_CAZPRA = "cazpra";

    /**
     * Only cazpra may be null. The other four fill the fixed placeholders of the insert.
     */
    private Column columnCisprik;
    private Column columnPorcis;
    private Column columnKodslu;
    private Column columnData;
    private Column columnCazpra;
    private String sqlInsert;

    /**
     * Read table metadata and build SQL.
     *
     * @param con Database connection
     * @throws MissingTable  Expected table is not present in database
     * @throws MissingColumn Expected column is not present in table
     * @throws SQLException  General database error on using metadata
     */
    void readMetadata(Connection con) throws MissingTable, MissingColumn, SQLException {
        // buildSql needs tableName and the detected columns, so it runs after table detection.
        try (Statement s = con.createStatement()) {
            detectTableName(s, "dr_it", "DR_IT");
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
        columnCisprik = getColumn(meta, COLUMN_CISPRIK, false);
        columnPorcis = getColumn(meta, COLUMN_PORCIS, false);
        columnKodslu = getColumn(meta, COLUMN_KODSLU, false);
        columnData = getColumn(meta, COLUMN_DATA, false);
        columnCazpra = getColumn(meta, COLUMN_CAZPRA, true);
    }

    /**
     * Builds SQL statement for INSERT into DR_IT table.
     */
    private void buildSql() {
        StringBuilder b = new StringBuilder();
        b.append("insert into ").append(tableName).append(" (");
        // cisprik leads the column list with no separator, so it must exist.
        b.append(columnCisprik.name);
        addColumnNames(b, columnPorcis, columnKodslu, columnData, columnCazpra);
        b.append(") values (?, ?, ?, ?");
        // CAZPRA is special, gets local timestamp
        if (columnCazpra != null) {
            // cazpra takes the database's current time, so setParams binds only the four fixed
            // placeholders.
            b.append(", {fn now()}");
        }
        b.append(")");
        sqlInsert = b.toString();
        LOG.info("SQL for 'DR_IT' is: " + sqlInsert);
    }

    /**
     * Create and return PreparedStatement for inserting call event into DR_IT.
     *
     * @param con Database connection
     * @return Prepared statement
     * @throws SQLException Database error
     */
    PreparedStatement prepare(Connection con) throws SQLException {
        // sqlInsert is set only by readMetadata, which has to run before this.
        return con.prepareStatement(sqlInsert);
    }

    /**
     * Set values for DR_IT INSERT query placeholders.
     *
     * @param cisprik Request @Cisprik
     * @param porcis  Request @Porcis
     * @param kodslu  Request @Kodslu
     * @param data    Request data
     * @param s       Prepared Statement
     * @throws SQLException Database error
     */
    void setParams(long cisprik, long porcis, int kodslu, String data, PreparedStatement s) throws SQLException {
        // Positions follow the column order from buildSql: cisprik, porcis, kodslu, data.
        s.setLong(1, cisprik);
        s.setLong(2, porcis);
        s.setInt(3, kodslu);
        s.setString(4, data);
    }

}
