/*
 * Boolean field type stored as a single character flag, converted between api text, the db flag
 * and a Boolean object.
 */
package cz.px.ks.definiton;

public class LogicalType extends FieldType {

    private static final String FALSE = "f";
    private static final String TRUE = "t";

    LogicalType() {
        super(ID.L, FALSE, Boolean.FALSE);
    }

    @Override
    public int representationLength() {
        return 1;
    }

    @Override
    public String toDbRepresentation(String s) {
        if (s == null) return FALSE;
        // Matching is case-sensitive on the listed spellings; anything else, such as "True" or
        // "yes", becomes false.
        switch (s) {
            case "true":
            case TRUE:
            case "TRUE":
            case "T":
            case "1":
                return TRUE;
            default:
                return FALSE;
        }
    }

    @Override
    public String fromDbRepresentation(String s) {
        // TODO: Validate that s is a valid DB representation
        switch (s) {
            case TRUE:
            case "T":
                return "true";
            case FALSE:
            case "F":
                return "false";
            default:
                return "false";
        }
    }

    @Override
    public Object toDbObject(String s) {
        // toDbRepresentation returns the TRUE constant itself, so this identity check is true
        // exactly for the accepted true spellings.
        return toDbRepresentation(s) == TRUE;
    }

    @Override
    public String ddl() {
        return "boolean";
    }
}
