package cz.px.ks.local;

/**
 * Indicate that expected table is not present in database.
 */
class MissingTable extends Exception {
    /**
     * Meta reads this name to build the error message; getMessage() stays null.
     */
    final String tableName;

    public MissingTable(String tableName) {
        super();
        this.tableName = tableName;
    }
}
