/*
 * Input field that knows its character span within a fixed-width db record and cuts its value out
 * of it.
 */
package cz.px.ks.definiton;

public class InputFieldDefinition extends FieldDefinition {

    private int startOffset;
    private int endOffset;

    public InputFieldDefinition(String name, int order, FieldType fieldType, boolean optional) {
        super(name, order, fieldType, optional);
    }

    void calculateOffsets(InputFieldDefinition prev) {
        // A first field of length 10 gets offsets 0 and 10, so the next field starts at 11.
        startOffset = prev == null ? 0 : prev.endOffset + 1;
        endOffset = startOffset + type().representationLength();
    }

    /**
     * Extracts the value of this field from a db record
     */
    public String extractFromDbRecord(String drIn) {
        // Both offsets are clamped to the record length, so a short record yields a truncated or
        // empty value instead of an exception.
        return type().fromDbRepresentation(
                drIn.substring(
                        Math.min(startOffset, drIn.length()),
                        Math.min(endOffset, drIn.length())
                )
        );
    }
}
