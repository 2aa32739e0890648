/*
 * Output field mapped to a db column, which can render its column line for a create table
 * statement.
 */
package cz.px.ks.definiton;

public class OutputFieldDefinition extends FieldDefinition {

    public final String dbName;

    public OutputFieldDefinition(String name, int order, String dbName, FieldType fieldType, boolean optional) {
        super(name, order, fieldType, optional);
        this.dbName = dbName;
    }

    public String ddl(boolean upperCase) {
        // %16s right-aligns the column name in 16 characters without cutting longer names.
        return  String.format(
                "%16s %s",
                upperCase ? dbName.toUpperCase() : dbName.toLowerCase(),
                type().ddl()
        );
    }
}
