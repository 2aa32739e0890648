package cz.px.ks.local;

import cz.px.ks.definiton.FieldType;
import cz.px.ks.model.FeedID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Metadata for DR_DT, DR_PT, DR_DT_PSE and DR_PT_PSE.
 * Also provides SQL statement for feed convert and conversion from feed record to database parameters.
 */
public class DrFeed extends AbstractTable {
    private static final Logger LOG = LogManager.getLogger(DrFeed.class);
    static final private String COLUMN_CISPRIK = "cisprik";
    static final private String COLUMN_PORCIS = "porcis";
    static final private String COLUMN_KODSLU = "kodslu";
    static final private String COLUMN_DATA = "data";
    static final private String COLUMN_CRC = "crc";
    static final private String COLUMN_KODFIR = "kodfir";
    static final private String COLUMN_CAVZDS = "cavzds";
    static final private String COLUMN_CAZPRA = "cazpra";
    /**
     * Selects which of the four feed tables this instance uses; it is fixed for the object's
     * lifetime.
     */
    private final FeedID feedID;
    /**
     * These stay null until readMetadata runs. crc, kodfir, cavzds and cazpra also stay null when
     * the table lacks them.
     */
    private Column columnCisprik;
    private Column columnPorcis;
    private Column columnKodslu;
    private Column columnData;
    private Column columnCrc;
    private Column columnKodfir;
    private Column columnCavzds;
    private Column columnCazpra;
    /**
     * Both strings are set only by buildSql, so prepare and getLastCisprik need readMetadata to
     * have run first.
     */
    private String sqlInsert;
    private String sqlMaxCisprik;


    public DrFeed(FeedID feedID) {
        super();
        this.feedID = feedID;
    }

    /**
     * Read table metadata and build SQL.
     *
     * @param con Database connection
     * @throws MissingTable  Expected table is not present in database
     * @throws MissingColumn Expected column is not present in table
     * @throws SQLException  General database error on using metadata
     */
    public void readMetadata(Connection con) throws MissingTable, MissingColumn, SQLException {
        // buildSql reads tableName and the column fields, so it has to follow table detection.
        try (Statement s = con.createStatement()) {
            switch (feedID) {
                case CDCP_GENERAL_FEED:
                    detectTableName(s, "dr_dt", "DR_DT");
                    break;
                case CDCP_PRIVATE_FEED:
                    detectTableName(s, "dr_pt", "DR_PT");
                    break;
                case PSE_GENERAL_FEED:
                    detectTableName(s, "dr_dt_pse", "DR_DT_PSE");
                    break;
                case PSE_PRIVATE_FEED:
                    detectTableName(s, "dr_pt_pse", "DR_PT_PSE");
                    break;
                default:
                    // Reached only if FeedID gains a constant not listed above.
                    throw new AssertionError("Unhandle case in switch: " + feedID.name());
            }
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
        // Columns fetched with true may come back null, and every later use checks for that. The
        // others are used without a check.
        columnCisprik = getColumn(meta, COLUMN_CISPRIK, false);
        columnPorcis = getColumn(meta, COLUMN_PORCIS, false);
        columnKodslu = getColumn(meta, COLUMN_KODSLU, false);
        columnData = getColumn(meta, COLUMN_DATA, false);
        columnCrc = getColumn(meta, COLUMN_CRC, true);
        columnKodfir = getColumn(meta, COLUMN_KODFIR, true);
        columnCavzds = getColumn(meta, COLUMN_CAVZDS, true);
        columnCazpra = getColumn(meta, COLUMN_CAZPRA, true);
    }

    /**
     * Builds SQL statement for INSERT a feed data into the table.
     */
    private void buildSql() {
        StringBuilder b = new StringBuilder();
        b.append("insert into ").append(tableName).append(" (");
        // cisprik goes first with no separator, so it must exist. cisprik, porcis, kodslu and data
        // fill the four fixed placeholders that follow.
        b.append(columnCisprik.name);
        addColumnNames(b, columnPorcis, columnKodslu, columnData, columnCrc, columnKodfir, columnCavzds, columnCazpra);
        b.append(") values (?, ?, ?, ?");
        // Fixed general mapping
        addPlaceholder(b, columnCrc, columnKodfir, columnCavzds);
        // CAZPRA is special, gets local timestamp
        if (columnCazpra != null) {
            // No placeholder is added for cazpra, so setParams never binds it and the database
            // supplies the current time.
            b.append(", {fn now()}");
        }
        b.append(")");
        sqlInsert = b.toString();
        LOG.info("SQL for '" + feedID.name() + "' is: " + sqlInsert);

        // Max(Cisprik)
        b = new StringBuilder();
        // max() with no grouping yields exactly one row, even on an empty table, where its value
        // is NULL.
        b.append("select max(").append(columnCisprik.name).append(") ");
        b.append("from ").append(tableName);
        sqlMaxCisprik = b.toString();
        LOG.info("SQL for '" + feedID.name() + "' is: " + sqlMaxCisprik);
    }

    /**
     * Create and return PreparedStatement for inserting feed data into incoming table.
     *
     * @param con Database connection
     * @return Prepared statement
     * @throws SQLException Database error
     */
    PreparedStatement prepare(Connection con) throws SQLException {
        return con.prepareStatement(sqlInsert);
    }

    /**
     * Read and return @Cisprik of most recent known event loaded from database.
     * This value make lower limit in feed request so it is not requested what is already known.
     *
     * @param con Database connection
     * @return Highest stored @Cisprik, 0 if none
     * @throws SQLException Database error
     */
    long getLastCisprik(Connection con) throws SQLException {
        try (Statement s = con.createStatement()) {
            // Closing the statement at the end of the block also closes this result set.
            ResultSet r = s.executeQuery(sqlMaxCisprik);
            if (r.next()) {
                // MAX() returns NULL if no record exists, getLong() maps it to 0
                return r.getLong(1);
            } else {
                return 0;
            }
        }
    }

    /**
     * Field mapping for feed data. There is no definition files so it is fixed here
     */
    private FieldType timestampType = FieldType.create("T", 0, 0);

    /**
     * Process feed record data and set values for placeholder in insert query.
     *
     * @param cisprik Feed record @Cisprik
     * @param porcis  Feed record @Porcis
     * @param kodslu  Feed record @Kodslu
     * @param data    Raw data from feed
     * @param s       Prepared Statement
     * @throws SQLException Database Error
     */
    void setParams(long cisprik, long porcis, int kodslu, String data, String kodfir, String cavzds, PreparedStatement s) throws SQLException {
        // Bind order must match buildSql: the four fixed parameters first, then crc, kodfir and
        // cavzds only for columns that exist.
        s.setLong(1, cisprik);
        s.setLong(2, porcis);
        s.setInt(3, kodslu);
        s.setString(4, data);
        // This fixed value is stored in crc whenever that column exists.
        int crc = 65555;

        // Optional parameters start at 5 and shift down when an earlier optional column is absent.
        // For example, without crc, kodfir is bound at 5 and cavzds at 6.
        int index = 5;
        if (columnCrc != null) {
            s.setInt(index++, crc);
        }
        if (columnKodfir != null) {
            s.setString(index++, kodfir);
        }
        if (columnCavzds != null) {
            // A text column gets the formatted string; any other column type gets the object from
            // toDbObject for the driver to convert.
            if (columnCavzds.isText()) {
                s.setString(index, timestampType.toDbRepresentation(cavzds));
            } else {
                s.setObject(index, timestampType.toDbObject(cavzds));
            }
        }
    }
}
