/*
 * Checks how Transformer turns a DR_IN row of cisprik, kodslu and '|'-separated data into a
 * Transformation holding a PxRequest or an error. It also writes PxRecord answers as quoted single
 * DB records. Definitions are built once in @BeforeAll: a plain PSE service, a CDCP service with
 * the four ORIG parts, a simple return value service, and services 40003 and 10101 without fields.
 */
package cz.px.ks.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.px.ks.config.Config;
import cz.px.ks.definiton.ApiDefinition;
import cz.px.ks.definiton.FieldType;
import cz.px.ks.definiton.InputFieldDefinition;
import cz.px.ks.definiton.OutputFieldDefinition;
import cz.px.ks.definiton.ServiceCode;
import cz.px.ks.definiton.ServiceDefinition;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.model.Nako;
import cz.px.ks.model.PxRecord;
import cz.px.ks.model.PxRequest;
import cz.px.ks.remote.ApiEndpoint;
import cz.px.ks.remote.DummyEndpoint;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransformerTest {

    private static final ApiEndpoint PSE = new DummyEndpoint(EndpointPart.PSE);
    private static final ApiEndpoint CDCP = new DummyEndpoint(EndpointPart.CDCP);
    private static final String[] ORIG_FIELDS = {"ORIG", "ORCS", "ORRK", "ORPC"};
    /**
     * The ORIG parts take 4 + 2 + 4 + 5 = 15 characters, the length of a PREV value such as
     * "ABCD12WXYZ98765".
     */
    private static final int[] ORIG_LENGTHS = {4, 2, 4, 5};
    private static Transformer transformer;
    private static ServiceDefinition cdcpService;
    private static ServiceDefinition simpleService;

    @BeforeAll
    static void definitions(@TempDir Path dir) throws Exception {
        // The ini turns numplus off, so N values are written with a space sign.
        Path ini = Files.writeString(dir.resolve("ks.ini"), "db.numplus=false\n");
        Map<ServiceCode, ServiceDefinition> defs = new HashMap<>();
        ServiceDefinition.Builder plain = new ServiceDefinition.Builder(new ServiceCode(40101), PSE)
                .addInputField(new InputFieldDefinition("ICO", 1, FieldType.create("A", 8, 0), false))
                .addInputField(new InputFieldDefinition("OBEC", 2, FieldType.create("A", 5, 0), true))
                .addInputField(new InputFieldDefinition("POCET", 3, FieldType.create("N", 4, 0), true));
        ServiceDefinition.Builder cdcp = new ServiceDefinition.Builder(new ServiceCode(140201), CDCP)
                .addInputField(new InputFieldDefinition("ICO", 1, FieldType.create("A", 8, 0), false))
                .addInputField(new InputFieldDefinition("TYOB", 2, FieldType.create("A", 3, 0), true))
                .addOutputField(new OutputFieldDefinition("ICO", 1, "ICO", FieldType.create("A", 8, 0), false))
                .addOutputField(new OutputFieldDefinition("TYOB", 2, "TYOB", FieldType.create("A", 3, 0), false));
        for (int i = 0; i < ORIG_FIELDS.length; i++) {
            FieldType type = FieldType.create("A", ORIG_LENGTHS[i], 0);
            // Orders 3 to 6 put the ORIG parts after ICO and TYOB, both as inputs and as outputs.
            cdcp.addInputField(new InputFieldDefinition(ORIG_FIELDS[i], 3 + i, type, true));
            cdcp.addOutputField(new OutputFieldDefinition(ORIG_FIELDS[i], 3 + i, ORIG_FIELDS[i], type, true));
        }
        cdcp.addOutputField(new OutputFieldDefinition("nazev", 7, "NAZEV", FieldType.create("A", 10, 0), false));
        // The simple service's single output holds the value carried under the empty field name.
        ServiceDefinition simple = simpleService = new ServiceDefinition.Builder(new ServiceCode(40103), PSE).setSimpleReturnValue(true)
                .addOutputField(new OutputFieldDefinition("CASTKA", 1, "CASTKA", FieldType.create("N", 8, 2), false)).build();
        // 40003 is the target of the fake start 40001, and 10101 is a feed record code that
        // requests must not use.
        for (ServiceDefinition d : new ServiceDefinition[] {plain.build(), cdcp.build(), simple,
                new ServiceDefinition.Builder(new ServiceCode(40003), PSE).build(),
                new ServiceDefinition.Builder(new ServiceCode(10101), PSE).build()}) {
            defs.put(d.serviceCode(), d);
        }
        cdcpService = defs.get(new ServiceCode(140201));
        transformer = new Transformer(new ApiDefinition(defs), new Config(ini));
    }

    @Test
    void plainRequestDropsBlankOptionalFields() {
        Transformation t = transformer.fromDatabase(7, 40101, "12345678|     | 003");
        assertTrue(t.isSuccessful());
        assertSame(PSE, t.pxRequest.apiEndpoint);
        // OBEC is optional and blank, so it is left out; POCET " 003" is sent as 3.
        assertEquals("{ICO=12345678, POCET=3}", t.pxRequest.params.toString());
        // Missing data reads as empty, so the mandatory field is sent empty.
        assertEquals("{ICO=}", transformer.fromDatabase(8, 40101, null).pxRequest.params.toString());
    }

    @Test
    void unknownAndFeedRecordCodesAreRefused() {
        // 40999 is unknown and 10101 is a feed record code. Both give BAD_KODSLU with no endpoint,
        // but the cisprik is kept for the answer.
        for (long kodslu : new long[] {40999, 10101}) {
            Transformation t = transformer.fromDatabase(9, kodslu, "");
            assertEquals(Nako.BAD_KODSLU, t.error);
            assertNull(t.pxRequest.apiEndpoint);
            assertEquals(9, t.pxRequest.cisprik.value());
        }
    }

    @Test
    void serviceOneIsAFakeStartOfServiceThree() {
        // 40001 turns into service 40003 marked as a fake start, with no parameters.
        PxRequest r = transformer.fromDatabase(10, 40001, "").pxRequest;
        assertEquals(new ServiceCode(40003), r.serviceCode);
        assertTrue(r.isFakeStart());
        assertNull(r.params);
        // Version 1 has no service 140003.
        assertEquals(Nako.BAD_KODSLU, transformer.fromDatabase(11, 140001, "").error);
    }

    @Test
    void cdcpSpecialFieldsInRequest() {
        PxRecord params = transformer.fromDatabase(12, 140201, "12345678|AB |ABCD|12|WXYZ|98765").pxRequest.params;
        // TYOB "AB " is split into one character each for TYPT, TYPV and PRTY. The four ORIG parts
        // are joined into PREV as "ABCD" + "12" + "WXYZ" + "98765".
        assertEquals("{ICO=12345678, TYPT=A, TYPV=B, PRTY= , PREV=ABCD12WXYZ98765}", params.toString());
        params = transformer.fromDatabase(13, 140201, "12345678|   |AB  | 1|  XY|   65").pxRequest.params;
        // Padding inside the parts is kept, so PREV stays 15 characters long.
        assertEquals("AB   1  XY   65", params.getMandatoryField("PREV"));
    }

    @Test
    void cdcpSpecialFieldsInAnswer() {
        PxRecord r = new PxRecord();
        r.putField("ICO", "12345678");
        r.putField("TYPT", "A");
        r.putField("PRTY", "C");
        r.putField("PREV", "ABCD12WXYZ9");
        r.putField("nazev", "Alfa a.s.");
        // TYPT and PRTY are joined back into TYOB, and the missing TYPV becomes a space, giving 'A
        // C'. PREV is cut by the ORIG lengths into ABCD, 12, WXYZ and 9, and the short last part
        // is filled out to ' 90000'.
        assertEquals("'12345678','A C','ABCD',' 12',' WXYZ',' 90000','Alfa a.s. '", transformer.toSingleDbRecord(cdcpService, r));
    }

    @Test
    void simpleReturnValueAndDefaults() {
        PxRecord value = new PxRecord();
        value.putField("", "1234.5");
        // The value under the empty name is formatted as N with length 8 and fraction 2.
        assertEquals("' 1234.50'", transformer.toSingleDbRecord(simpleService, value));
        PxRecord empty = new PxRecord();
        empty.putField("ICO", "123456789012");
        // An ICO of 12 characters is cut to its 8, and every missing field gets its type's
        // default.
        assertTrue(transformer.toSingleDbRecord(cdcpService, empty).startsWith("'12345678','   ','0000',' 00',' 0000',' 00000','          '"));
    }
}
