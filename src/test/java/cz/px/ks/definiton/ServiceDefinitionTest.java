/*
 * Checks how a ServiceDefinition orders its fields and reads them from a '|'-separated DB record.
 * It also checks how ApiDefinition writes a create script only for services named in the table map
 * that also have output fields.
 */
package cz.px.ks.definiton;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.px.ks.model.EndpointPart;
import cz.px.ks.remote.DummyEndpoint;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ServiceDefinitionTest {

    /**
     * Builds an input field from a type code, length and fraction.
     */
    private static InputFieldDefinition in(String name, int order, String type, int length, int fraction) {
        return new InputFieldDefinition(name, order, FieldType.create(type, length, fraction), false);
    }

    private static OutputFieldDefinition out(String name, int order, String type, int length, int fraction) {
        return new OutputFieldDefinition(name, order, name, FieldType.create(type, length, fraction), true);
    }

    @Test
    void offsetsFollowOrderAndSkipBFields() {
        InputFieldDefinition text = in("TEXT", 2, "A", 3, 0);
        InputFieldDefinition number = in("NUM", 1, "N", 5, 0);
        InputFieldDefinition binary = in("BIN", 3, "B", 10, 0);
        InputFieldDefinition date = in("DATUM", 4, "D", 0, 0);
        // Fields are added out of order, and the builder sorts them by their order numbers.
        ServiceDefinition def = new ServiceDefinition.Builder(new ServiceCode(40101), new DummyEndpoint(EndpointPart.PSE))
                .addInputField(text).addInputField(date).addInputField(binary).addInputField(number).build();

        List<String> names = new java.util.ArrayList<>();
        def.inputFields().forEach(f -> names.add(f.name()));
        assertEquals(List.of("NUM", "TEXT", "BIN", "DATUM"), names);

        // The B field takes no place in the record, so DATUM is the third part right after TEXT.
        String record = " 0042|abc|2026/12/01";
        assertEquals("42", number.extractFromDbRecord(record));
        assertEquals("abc", text.extractFromDbRecord(record));
        assertEquals("2026-12-01", date.extractFromDbRecord(record));
        // A short record gives cut or empty values instead of failing.
        assertEquals("ab", text.extractFromDbRecord(" 0042|ab"));
        assertEquals("", date.extractFromDbRecord(" 0042|ab"));
    }

    @Test
    void createScriptForMappedServicesOnly() {
        // 40102 is mapped in the table map and has outputs, so it is the only service with a
        // script.
        ServiceDefinition mapped = new ServiceDefinition.Builder(new ServiceCode(40102), null)
                .addOutputField(out("KURZ", 2, "N", 10, 3))
                .addOutputField(out("MENA", 1, "A", 3, 0))
                .addOutputField(out("OBR", 3, "B", 0, 0))
                .addOutputField(out("Datum", 4, "D", 0, 0)).build();
        ServiceDefinition unmapped = new ServiceDefinition.Builder(new ServiceCode(40101), null)
                .addOutputField(out("ICO", 1, "A", 8, 0)).build();
        ServiceDefinition noOutputs = new ServiceDefinition.Builder(new ServiceCode(40003), null).build();
        // noOutputs sits in the second map and is mapped too, yet gets no table.
        ApiDefinition api = new ApiDefinition(Map.of(mapped.serviceCode(), mapped, unmapped.serviceCode(), unmapped),
                Map.of(noOutputs.serviceCode(), noOutputs));
        Properties tablemap = new Properties();
        tablemap.setProperty("40102", "Dl_Kurzy");
        tablemap.setProperty("40003", "dl_nothing");

        // Columns follow the order numbers, the B field OBR is left out, and KURZ of length 10
        // with fraction 3 becomes numeric(8, 3). The first flag upper-cases the table name and the
        // second the column names, which are right-aligned to one width.
        assertEquals("drop table if exists dl_kurzy;\n"
                + "create table dl_kurzy (\n"
                + "              MENA varchar(3),\n"
                + "              KURZ numeric(8, 3),\n"
                + "             DATUM date\n"
                + ");\n\n", api.createCreateScript(tablemap, false, true));
        assertEquals("drop table if exists DL_KURZY;\n"
                + "create table DL_KURZY (\n"
                + "              mena varchar(3),\n"
                + "              kurz numeric(8, 3),\n"
                + "             datum date\n"
                + ");\n\n", api.createCreateScript(tablemap, true, false));
    }
}
