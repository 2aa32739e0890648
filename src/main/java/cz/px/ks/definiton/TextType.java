/*
 * Fixed-length text field type that pads values with spaces for the db and strips trailing spaces
 * when reading back.
 */
package cz.px.ks.definiton;

import cz.px.ks.TextUtils;

public class TextType extends FieldType {

    private final int length;

    TextType(ID id, int length) {
        // Both defaults are a blank string of the full length; type B is created with length 0.
        super(id, " ".repeat(length), " ".repeat(length));
        this.length = length;
    }

    @Override
    public int representationLength() {
        return length;
    }

    @Override
    public String toDbRepresentation(String s) {
        return TextUtils.rpad(s, length, ' ');
    }

    @Override
    public String fromDbRepresentation(String s) {
        return s.stripTrailing();
    }

    @Override
    public Object toDbObject(String s) {
        return toDbRepresentation(s);
    }

    @Override
    public String ddl() {
        return "varchar(" + length + ")";
    }
}
