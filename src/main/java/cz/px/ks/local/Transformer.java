/*
 * Converts between database text and request/response records. fromDatabase turns one DR_IN row's
 * service code, cisprik and data into a PxRequest, rejecting unknown or feed codes with
 * BAD_KODSLU. toSingleDbRecord formats one response record as the quoted, comma-separated string
 * stored in DR_IT. For the CDCP endpoint part both directions reshape two groups: TYOB is split
 * into TYPT, TYPV and PRTY, and ORIG plus the three fields after it are packed into one
 * 15-character PREV.
 */
package cz.px.ks.local;

import cz.px.ks.TextUtils;
import cz.px.ks.config.Config;
import cz.px.ks.config.Trace;
import cz.px.ks.definiton.ApiDefinition;
import cz.px.ks.definiton.FieldType;
import cz.px.ks.definiton.InputFieldDefinition;
import cz.px.ks.definiton.OutputFieldDefinition;
import cz.px.ks.definiton.ServiceCode;
import cz.px.ks.definiton.ServiceDefinition;
import cz.px.ks.model.Cisprik;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.model.Nako;
import cz.px.ks.model.PxRecord;
import cz.px.ks.model.PxRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Transformer {

    private static final Logger LOG = LogManager.getLogger(Transformer.class);

    private final ApiDefinition definition;
    private final Config config;
    /**
     * Prefixed to the last three PREV pieces in toSingleDbRecord; it is chosen once from
     * config.dbNumPlus.
     */
    private final char numPlus;   // '+' or ' '

    public Transformer(ApiDefinition definition, Config config) {
        this.definition = definition;
        this.config = config;
        numPlus = config.dbNumPlus() ? '+' : ' ';
    }

    Transformation fromDatabase(long cisprik, long kodslu, String data) {
        if (Trace.databaseRead) {
            Trace.LOG.trace(String.format("Read from DB: %d:%d '%s'",
                    kodslu,
                    cisprik,
                    data != null ? data.stripTrailing() : "-null-"
            ));
        }
        ServiceCode sc = new ServiceCode(kodslu);
        Cisprik cp = new Cisprik(cisprik);

        Optional<ServiceDefinition> def = definition.get(sc);

        // A code whose codeWithinGroup is 1 and that is not feed control never reaches the normal
        // lookup. It yields a parameterless fake-start request for the service built from 40003
        // with sc's version, or BAD_KODSLU if that service is undefined.
        if (sc.codeWithinGroup() == 1 && !sc.isFeedControl()) {
            // Service 001 is answered by a fake start of service 003 of the same version

            ServiceCode sc003 = new ServiceCode(40003).withVersion(sc);
            Optional<ServiceDefinition> fakeDef = definition.get(sc003);
            if (fakeDef.isPresent()) {
                PxRequest fakeRequest =new PxRequest(cp, sc003, fakeDef.get().endpoint(), null);
                fakeRequest.setFakeStart(true);
                return new Transformation(fakeRequest);
            } else {
                PxRequest partialRequest =new PxRequest(cp, sc, null, null);
                return new Transformation(partialRequest, Nako.BAD_KODSLU);
            }
        }

        // Failed requests still carry cisprik and the service code, but their endpoint and
        // parameters are null.
        if (def.isPresent() && sc.isNotFeed()) {
            PxRequest request =new PxRequest(cp, sc, def.get().endpoint(), paramsFromDrInData(def.get(), data));
            return new Transformation(request);
        } else {
            PxRequest request =new PxRequest(cp, sc, null, null);
            return new Transformation(request, Nako.BAD_KODSLU);
        }

    }

    /**
     * Returns null when the service has no input fields; otherwise it returns a record of the
     * fields cut from the data. Null data is read as empty, and fields of type B are skipped.
     */
    private PxRecord paramsFromDrInData(ServiceDefinition def, String data) {
        if (data == null) {
            data = "";
        }
        if (def.containsInputFields()) {
            PxRecord r = new PxRecord();
            List<String> prevValues = new ArrayList<>();
            for (InputFieldDefinition f : def.inputFields()) {
                if (f.type().is(FieldType.ID.B)) {
                    continue;
                }
                String val = f.extractFromDbRecord(data);
                if (def.endpoint().endpointPart == EndpointPart.CDCP) {
                    // TYOB is right-padded to three characters and split one character per field,
                    // so "AB" becomes TYPT "A", TYPV "B" and PRTY " ".
                    if (f.name().equals("TYOB")) {
                        val = TextUtils.rpad(val, 3, ' ');
                        r.putField("TYPT", val.substring(0, 1));
                        r.putField("TYPV", val.substring(1, 2));
                        r.putField("PRTY", val.substring(2, 3));
                        continue;
                    } else if (prevValues.size() > 0) {
                        prevValues.add(val);
                        if (prevValues.size() == 4) {
                            r.putField("PREV",
                                    TextUtils.rpad(prevValues.get(0), 4, ' ')
                                            + TextUtils.lpad(prevValues.get(1), 2, ' ')
                                            + TextUtils.lpad(prevValues.get(2), 4, ' ')
                                            + TextUtils.lpad(prevValues.get(3), 5, ' ')
                            );
                            prevValues.clear();
                        }
                        continue;
                    } else if (f.name().equals("ORIG")) {
                        prevValues.add(val);
                        continue;
                    }
                }

                // An optional field that is blank or equal to its type's default is left out; the
                // fields reshaped above bypass this test.
                if (f.isOptional() && (val.isBlank() || val.equals(f.type().defaultValue))) {
                    continue;
                }
                r.putField(f.name(), val);
            }
            return r;
        } else {
            return null;
        }
    }


    public String toSingleDbRecord(ServiceDefinition service, PxRecord fields) {
        // A simple return value is taken from the field with the empty name and formatted by the
        // first output field's type.
        if (service.isSimpleReturnValue()) {
            OutputFieldDefinition f = service.outputFields().iterator().next();
            return  "'" + formatFieldToString(f.type(), fields.getField(""), service.serviceCode(), f.name()) + "'";
        }
        StringBuilder b = new StringBuilder();
        boolean comma = false;
        int skipFields = 0;
        for (OutputFieldDefinition f : service.outputFields()) {
            if (f.type().is(FieldType.ID.B)) {
                continue;
            }
            // After ORIG, skipFields counts down over the three output fields already written from
            // PREV. B fields are excluded before this check, so they never use up a skip.
            if (skipFields > 0) {
                skipFields--;
                continue;
            }
            if (comma) {
                b.append(",");
            }
            b.append("'");
            if (service.endpoint().endpointPart == EndpointPart.CDCP && f.name().equals("TYOB")) {
                b.append(fields.getField("TYPT").orElse(" "));
                b.append(fields.getField("TYPV").orElse(" "));
                b.append(fields.getField("PRTY").orElse(" "));
            } else if (service.endpoint().endpointPart == EndpointPart.CDCP && f.name().equals("ORIG")) {
                // PREV is split into four values; the next three output fields are written here
                String prev = TextUtils.rpad(fields.getField("PREV").orElse(""), 15,'0');
                b.append(prev.substring(0, 4)).append("','").append(numPlus);
                b.append(prev.substring(4, 6)).append("','").append(numPlus);
                b.append(prev.substring(6, 10)).append("','").append(numPlus);
                b.append(prev.substring(10, 15));
                skipFields = 3;
            } else {
                b.append(formatFieldToString(f.type(), fields.getField(f.name()), service.serviceCode(), f.name()));
            }
            b.append("'");
            comma = true;
        }
        return b.toString();
    }

    /**
     * A present value is converted to its database form and cut to the type's representation
     * length; an absent one becomes the type's default value.
     */
    private String formatFieldToString(FieldType f, Optional<String> xmlValue, ServiceCode sc, String fName) {
        if (xmlValue.isPresent()) {
            String s = f.toDbRepresentation(xmlValue.get());
            if (s.length() > f.representationLength()) {
                s = s.substring(0, f.representationLength());
            }
            return s;
        } else {
            return f.defaultValue;
        }
    }



}
