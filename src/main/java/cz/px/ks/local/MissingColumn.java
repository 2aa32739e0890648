package cz.px.ks.local;

/**
 * Indicate that expected column is not present in table.
 */
class MissingColumn extends Exception {
    /**
     * Both names are kept for the user message; super() leaves getMessage() null.
     */
    final String columnName;
    final String tableName;

    public MissingColumn(String columnName, String tableName) {
        super();
        this.columnName = columnName;
        this.tableName = tableName;
    }
}
