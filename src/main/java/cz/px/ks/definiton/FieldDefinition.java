package cz.px.ks.definiton;

import java.util.Comparator;

/**
 * A generic parameter of an api call, may be original or translated to the Data Row, does not contain position
 * information
 */
public abstract class FieldDefinition {

    private final String name;
    private final int order;
    private final FieldType type;
    private final boolean optional;

    public FieldDefinition(String name, int order, FieldType fieldType, boolean optional) {
        this.name = name;
        this.order = order;
        this.type = fieldType;
        this.optional = optional;
    }

    public String name() {
        return name;
    }

    public FieldType type() {
        return type;
    }

    public boolean isOptional() {
        return optional;
    }

    /**
     * Ascending by order; fields with equal order compare as equal, so a list sort keeps their
     * insertion order.
     */
    public static Comparator<FieldDefinition> byOrder = new Comparator<FieldDefinition>() {
        @Override
        public int compare(FieldDefinition o1, FieldDefinition o2) {
            return o1.order - o2.order;
        }
    };
}
