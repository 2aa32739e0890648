/*
 * Reads the STAV_KS table's name and columns from the database, builds insert, update and
 * status-query SQL from them, and reports whether the 'KS' row looks active. readMetadata must run
 * before any prepare or alreadyRunning call, because those use the SQL strings it builds.
 */
package cz.px.ks.local;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Access to STAV_KS table
 */
class StavKS extends AbstractTable {

    private static final Logger LOG = LogManager.getLogger(StavKS.class);

    private static final String COLUMN_SLUZBA = "sluzba";
    private static final String COLUMN_STAV = "stav";
    private static final String COLUMN_ROZHR = "rozhr";
    private static final String COLUMN_CAZPRA = "cazpra";

    private Column columnSluzba;
    private Column columnStav;
    private Column columnRozhr;
    private Column columnCazpra;

    private String sqlInsert;
    private String sqlUpdate;
    private String sqlCheckAlreadyRunning;

    /**
     * Both the lower-case and the upper-case spelling are passed to detectTableName. buildSql
     * reads tableName and the column fields, so it must come after them.
     */
    void readMetadata(Connection con) throws MissingColumn, MissingTable, SQLException {
        try (Statement s = con.createStatement()) {
            detectTableName(s, "stav_ks", "STAV_KS");
        }
        buildSql();
    }

    @Override
    void detectColumns(ResultSetMetaData meta) throws MissingColumn, SQLException {
        columnRozhr = getColumn(meta, COLUMN_ROZHR, false);
        columnSluzba = getColumn(meta, COLUMN_SLUZBA, false);
        columnStav = getColumn(meta, COLUMN_STAV, false);
        columnCazpra = getColumn(meta, COLUMN_CAZPRA, false);
    }

    private void buildSql() {
        StringBuilder b = new StringBuilder();
        b.append("insert into ").append(tableName).append(" (");
        b.append(columnCazpra.name);
        b.append(", ").append(columnStav.name);
        b.append(", ").append(columnSluzba.name);
        b.append(", ").append(columnRozhr.name);
        // {fn now()} is the JDBC escape for the current timestamp, so cazpra is stamped by the
        // database clock, not the JVM's.
        b.append(") values ({fn now()}, ?, ?, ?)");

        sqlInsert = b.toString();
        LOG.info("SQL for 'STAV_KS' insert is: " + sqlInsert);

        b = new StringBuilder();
        b.append("update ").append(tableName).append(" set ");
        b.append(columnCazpra.name).append(" = {fn now()}");
        b.append(", ").append(columnStav.name).append(" = ?");
        b.append(" where ");
        b.append(columnSluzba.name).append(" = ? and ");
        b.append(columnRozhr.name).append(" = ?");

        sqlUpdate = b.toString();
        LOG.info("SQL for 'STAV_KS' update is: " + sqlUpdate);

        b = new StringBuilder();
        b.append("select ").append(columnCazpra.name).append(" tm_ks, {fn now()} tm_now, ");
        b.append(columnStav.name).append(" stav");
        b.append(" from ").append(tableName).append(" where ");
        b.append(columnSluzba.name).append(" = 'KS'");

        sqlCheckAlreadyRunning = b.toString();
        LOG.info("SQL for 'STAV_KS' check already running is: " + sqlCheckAlreadyRunning);
    }

    PreparedStatement prepareUpdate(Connection con) throws SQLException {
        return con.prepareStatement(sqlUpdate);
    }

    PreparedStatement prepareInsert(Connection con) throws SQLException {
        return con.prepareStatement(sqlInsert);
    }

    /**
     * Parameter order is stav, sluzba, rozhr in both the insert and the update, so one setParams
     * call fits either statement.
     */
    void setParams(String sluzba, String rozhr, String stav, PreparedStatement s) throws SQLException {
        s.setString(1, stav);
        s.setString(2, sluzba);
        s.setString(3, rozhr);
    }

    /**
     * Reads only the first row. It returns 1 when that row's stav is not "n" and its cazpra is
     * less than 10 seconds older than the database's now, 0 when a row exists otherwise, and -1
     * when no row exists. Both times come from the database, so the JVM clock plays no part. For
     * example, cazpra 12:00:00 with now 12:00:07 and stav "a" gives 1, while now 12:00:12 gives 0.
     */
    int alreadyRunning(Connection con) throws SQLException {
        try (Statement statement = con.createStatement()) {
            ResultSet resultSet = statement.executeQuery(sqlCheckAlreadyRunning);
            if (resultSet.next()) {
                Timestamp tmKs = resultSet.getTimestamp("tm_ks");
                Timestamp tmNow = resultSet.getTimestamp("tm_now");
                String stav = resultSet.getString("stav");
                boolean active = !stav.equals("n");
                Duration diff = Duration.between(tmKs.toInstant(), tmNow.toInstant());
                if (active && diff.get(ChronoUnit.SECONDS) < 10) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return -1;
            }
        }
    }
}
