package cz.px.ks.definiton;

public abstract class FieldType {

    public enum ID {
        A,
        P,
        N,
        L,
        D,
        C,
        T,
        K,
        B
    }

    public final ID id;

    /**
     * A string containing default value of a field, formatted in database representation
     */
    public final String defaultValue;

    /**
     * Default value of a field as an object suitable for usage with JDBC PreparedStatement
     */
    public final Object defaultObject;

    FieldType(ID id, String defaultValue, Object defaultObject) {
        this.id = id;
        this.defaultValue = defaultValue;
        this.defaultObject = defaultObject;
    }

    /**
     * True if the id matches any of the given ids; with no arguments it returns false.
     */
    public boolean is(ID... ids) {
        for (var id : ids)
            if (this.id == id) return true;
        return false;
    }

    /**
     * Length of the field in database representation
     */
    public abstract int representationLength();

    /**
     * length is the full representation width; for N it includes the sign and, with fractional
     * digits, the decimal point. An unknown type letter makes ID.valueOf throw
     * IllegalArgumentException.
     */
    public static FieldType create(String type, int length, int fractionalDigits) {
        final ID id = ID.valueOf(type);
        switch (id) {
            case A:
            case P:
                return new TextType(id, length);
            case L:
                return new LogicalType();
            case N:
                return new NumericType(id, length, fractionalDigits);
            case D:
            case C:
            case K:
            case T:
                return new TemporalType(id);
            // B gets a zero-length text type, so it takes no room in a record and is left out of
            // offsets and DDL.
            case B:
                return new TextType(id, 0);
            default:
                throw new AssertionError("Unhandled case in switch statement: " + id.name());
        }
    }

    /**
     * Transforms external value (web service parameter, data grid value) to database representation
     */
    public abstract String toDbRepresentation(String value);

    /**
     * Transforms external value (web service parameter, data grid value) to database format
     */
    public abstract Object toDbObject(String value);

    /**
     * Transforms database representation to value used in the api, datagrid, etc.
     */
    public abstract String fromDbRepresentation(String value);

    /**
     * Returns relevant DDL type for this value
     */
    public abstract String ddl();

}
