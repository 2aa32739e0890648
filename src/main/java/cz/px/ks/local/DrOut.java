package cz.px.ks.local;

import cz.px.ks.definiton.FieldType;
import cz.px.ks.model.PxResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Metadata for DR_OUT table.
 * Also provides SQL statement for INSERT of handled response and conversion from outgoing response to database parameters.
 */
class DrOut extends AbstractTable {
    private static final Logger LOG = LogManager.getLogger(DrOut.class);
    static final private String COLUMN_CISPRIK = "cisprik";
    static final private String COLUMN_NAKO = "nako";
    static final private String COLUMN_POCET = "pocet";
    static final private String COLUMN_CASBUR = "casbur";
    static final private String COLUMN_DATBUR = "datbur";
    static final private String COLUMN_CAZPRA = "cazpra";

    /**
     * casbur is converted with timestamp and datbur with date.
     */
    private final FieldType timestamp = FieldType.create("T", 0, 0);
    private final FieldType date = FieldType.create("D", 0, 0);

    private Column columnCisprik;
    private Column columnNako;
    private Column columnPocet;
    private Column columnCasbur;
    private Column columnDatbur;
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
    void readMetadata(Connection con) throws MissingColumn, MissingTable, SQLException {
        try (Statement s = con.createStatement()) {
            detectTableName(s, "dr_out", "DR_OUT");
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
        // cisprik, nako and pocet are required and always written. casbur, datbur and cazpra may
        // be null.
        columnCisprik = getColumn(meta, COLUMN_CISPRIK, false);
        columnNako = getColumn(meta, COLUMN_NAKO, false);
        columnPocet = getColumn(meta, COLUMN_POCET, false);
        columnCasbur = getColumn(meta, COLUMN_CASBUR, true);
        columnDatbur = getColumn(meta, COLUMN_DATBUR, true);
        columnCazpra = getColumn(meta, COLUMN_CAZPRA, true);
    }

    /**
     * Builds SQL statement for INSERT into DR_OUT table.
     */
    private void buildSql() {
        StringBuilder b = new StringBuilder();
        b.append("insert into ").append(tableName).append(" (");
        b.append(columnCisprik.name);
        b.append(", ").append(columnNako.name);
        b.append(", ").append(columnPocet.name);
        addColumnNames(b, columnCasbur, columnDatbur, columnCazpra);
        // Three fixed placeholders for cisprik, nako and pocet. The optional ones follow in the
        // order casbur, datbur.
        b.append(") values (?, ?, ?");
        // Value placeholders for optional CASBUR and DATBUR
        addPlaceholder(b, columnCasbur, columnDatbur);
        // CAZPRA is special, gets local timestamp
        if (columnCazpra != null) {
            b.append(", {fn now()}");
        }
        b.append(")");
        sqlInsert = b.toString();
        LOG.info("SQL for 'DR_OUT' is: " + sqlInsert);
    }

    /**
     * Create and return PreparedStatement for inserting response into DR_OUT.
     *
     * @param con Database connection
     * @return Prepared statement
     * @throws SQLException Database error
     */
    PreparedStatement prepare(Connection con) throws SQLException {
        return con.prepareStatement(sqlInsert);
    }

    /**
     * Set values for DR_OUT INSERT query placeholders.
     *
     * @param nako Response 'NAKO=' string
     * @param resp Response with request @Cisprik and header values
     * @param s    Prepared Statement
     * @throws SQLException Database error
     */
    void setParams(String nako, PxResponse resp, PreparedStatement s) throws SQLException {
        // Parameter order mirrors buildSql. For example, with casbur absent, datbur moves from
        // position 5 to 4.
        s.setLong(1, resp.request.cisprik.value());
        s.setString(2, nako);
        s.setInt(3, resp.header.count());
        // index advances only past columns that were actually bound.
        int index = 4;
        if (columnCasbur != null) {
            setParam(index++, resp.header.casbur(), timestamp, columnCasbur, s);
        }
        if (columnDatbur != null) {
            setParam(index, resp.header.datbur(), date, columnDatbur, s);
        }
    }

    /**
     * Chooses string or typed binding from the column's own type, so the same header value fits
     * either kind of schema.
     */
    private void setParam(int index, String value, FieldType type, Column column, PreparedStatement statement) throws SQLException {
        //  If the column is string type, value should be already in string type
        if (column.isText()) {
            statement.setString(index, type.toDbRepresentation(value));
        } else {
            statement.setObject(index, type.toDbObject(value));
        }
    }
}
