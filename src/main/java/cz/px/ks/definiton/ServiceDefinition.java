/*
 * Immutable description of one api service: its code, endpoint, ordered input fields, ordered
 * output fields and whether it returns a simple value. Instances come only from Builder, whose
 * build sorts both field lists by their order and assigns each input field its character span in
 * the fixed-width db record. Output fields drive makeCreateScript, which renders a drop and create
 * table script for the service.
 */
package cz.px.ks.definiton;

import cz.px.ks.remote.ApiEndpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ServiceDefinition {

    private final ServiceCode serviceCode;
    private final List<InputFieldDefinition> inputFields;
    private final List<OutputFieldDefinition> outputFields;
    private final ApiEndpoint apiEndpoint;
    private final boolean simpleReturnValue;
    private ServiceDefinition(ApiEndpoint apiEndpoint, ServiceCode serviceCode, List<InputFieldDefinition> inputFields, List<OutputFieldDefinition> outputFields, boolean simpleReturnValue) {
        this.apiEndpoint = apiEndpoint;
        this.serviceCode = serviceCode;
        this.inputFields = inputFields;
        this.outputFields = outputFields;
        this.simpleReturnValue = simpleReturnValue;
    }

    public ServiceCode serviceCode() {
        return serviceCode;
    }

    /**
     * The returned Iterable hands out iterators of the unmodifiable list, so callers cannot remove
     * fields through it.
     */
    public Iterable<InputFieldDefinition> inputFields() {
        return new Iterable<InputFieldDefinition>() {
            @Override
            public Iterator<InputFieldDefinition> iterator() {
                return inputFields.iterator();
            }
        };
    }

    public Iterable<OutputFieldDefinition> outputFields() {
        return new Iterable<OutputFieldDefinition>() {
            @Override
            public Iterator<OutputFieldDefinition> iterator() {
                return outputFields.iterator();
            }
        };
    }

    public ApiEndpoint endpoint() {
        return apiEndpoint;
    }

    public boolean containsInputFields() {
        return inputFields.size() > 0;
    }

    public boolean isSimpleReturnValue() {
        return simpleReturnValue;
    }

    @Override
    public String toString() {
        return "ServiceDefinition{" + serviceCode.toString() + '}';
    }

    /**
     * Used as a helper during instantiation of the class
     */
    public static class Builder {
        private ServiceCode serviceCode;
        private ApiEndpoint apiEndpoint;
        private boolean simpleReturnValue;
        private List<InputFieldDefinition> inputFields = new ArrayList<>();
        private List<OutputFieldDefinition> outputFields = new ArrayList<>();

        public Builder(ServiceCode serviceCode, ApiEndpoint endpoint) {
            this.serviceCode = serviceCode;
            this.apiEndpoint = endpoint;
        }

        public Builder addInputField(InputFieldDefinition inputField) {
            inputFields.add(inputField);
            return this;
        }

        public Builder addOutputField(OutputFieldDefinition outputField) {
            outputFields.add(outputField);
            return this;
        }

        /**
         * True for codes of groups 10 and 20 other than the feed control numbers 1 and 999.
         */
        public boolean isFeedService() {
            return serviceCode.feedKind() != null && !serviceCode.isFeedControl();
        }

        public Builder setSimpleReturnValue(boolean simple) {
            this.simpleReturnValue = simple;
            return this;
        }


        public ServiceDefinition build() {
            // Sorting happens here, so fields may be added in any order; ties keep insertion order
            // because List.sort is stable.
            inputFields.sort(FieldDefinition.byOrder);
            outputFields.sort(FieldDefinition.byOrder);

            InputFieldDefinition prev = null;
            for (InputFieldDefinition f : inputFields) {
                // Fields of type B get no span and are skipped as predecessors, so the next
                // field's offsets follow the last non-B field.
                if (f.type().is(FieldType.ID.B)) continue;
                f.calculateOffsets(prev);
                prev = f;
            }
            // The builder's own lists are wrapped, not copied, so fields added to the builder
            // after build show through the built definition.
            return new ServiceDefinition(apiEndpoint, serviceCode, Collections.unmodifiableList(inputFields), Collections.unmodifiableList(outputFields), simpleReturnValue);
        }

    }

    public String makeCreateScript(String tableName, boolean tablesUpperCase, boolean columnsUpperCase) {
        // Returns null when there are no output fields; ApiDefinition then emits nothing for this
        // service.
        if (outputFields.isEmpty()) return null;

        final StringBuilder b = new StringBuilder();
        tableName = tablesUpperCase ? tableName.toUpperCase() : tableName.toLowerCase();

        b.append("drop table if exists ").append(tableName).append(";\n");
        b.append("create table ").append(tableName).append(" (\n");
        boolean comma = false;
        for (OutputFieldDefinition f : outputFields()) {
            if (f.type().is(FieldType.ID.B)) continue;
            // The separator goes before every column but the first, so the list has no trailing
            // comma after B-typed columns are skipped.
            if (comma) b.append(",\n");
            b.append("  ").append(f.ddl(columnsUpperCase));
            comma = true;
        }
        b.append("\n);\n");
        return b.toString();
    }
}
