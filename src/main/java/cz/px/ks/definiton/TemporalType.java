/*
 * Date, time and timestamp field types kept in fixed-width text form in the db record, with a
 * fixed default per kind. toDbRepresentation normalizes api text into that form and
 * fromDbRepresentation reverses it, while toDbObject produces java.sql Date, Time or Timestamp
 * values for JDBC.
 */
package cz.px.ks.definiton;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class TemporalType extends FieldType {

    /**
     * Supplies both the timestamp default and the trailing characters used to complete partial
     * timestamp strings.
     */
    private static final String templateT = "1900-01-01 00:00:00.000000";

    public TemporalType(ID id) {
        super(id, makeDefaultValue(id), makeDefaultObject(id));
    }

    private static String makeDefaultValue(ID id) {
        switch (id) {
            case D:
                return "1900/01/01";
            case C:
                return "00:00:00";
            case K:
                return "00:00";
            case T:
                return templateT;
            default:
                throw new AssertionError("Unhandled case in switch statement: " + id.name());
        }
    }

    /**
     * These shared instances are returned as defaultObject and by toDbObject, so every type of a
     * kind hands out the same objects.
     */
    private static Time defaultTime = Time.valueOf("00:00:00");
    private static Date defaultDate = Date.valueOf("1900-01-01");
    private static Timestamp defaultTimestamp = Timestamp.valueOf(templateT);

    private static Object makeDefaultObject(ID id) {
        switch (id) {
            case D:
                return defaultDate;
            case C:
            case K:
                return defaultTime;
            case T:
                return defaultTimestamp;
            default:
                throw new AssertionError("Unhandled case in switch statement: " + id.name());
        }
    }


    @Override
    public int representationLength() {
        // Lengths match the default strings: 10 for yyyy/mm/dd, 8 for hh:mm:ss, 5 for hh:mm, 26
        // for a timestamp with six fractional digits.
        switch (id) {
            case D:
                return 10;
            case C:
                return 8;
            case K:
                return 5;
            case T:
                return 26;
            default:
                throw new AssertionError("Unhandled case in switch statement: " + id.name());
        }
    }

    @Override
    public String toDbRepresentation(String s) {
        if (s == null || s.isBlank()) return defaultValue;

        if (id == ID.T) {
            // The ISO date-time separator becomes a space and any text from a plus offset onward
            // is dropped before padding.
            s = s.replace('T', ' ');
            final int idx = s.indexOf('+');
            if (idx != -1) s = s.substring(0, idx);
            s = extend(s, templateT);
        } else if (id == ID.D) {
            // 0001-01-01 is replaced by the default value
            if (s.equals("0001-01-01")) return defaultValue;
            s = s.replace('-', '/');
        } else if (id == ID.K) {
            // Keeps only hours and minutes of the api value.
            s = s.substring(0, 5);
        }
        return s;
    }

    @Override
    public String fromDbRepresentation(String s) {
        s = s.trim();
        if (s.isEmpty()) return "";
        if (id == ID.T) {
            s = extend(s, templateT);
            // After extending, index 10 holds the space between date and time, which is swapped
            // back to the ISO T.
            s = s.substring(0, 10) + 'T' + s.substring(11);
        } else if (id == ID.D) {
            s = s.replace('/', '-');
        } else if (id == ID.K) {
            s = s + ":00";
        }
        return s;
    }

    private String extend(String input, String template) {
        if (input.length() < template.length()) {
            final int diff = template.length() - input.length();
            // Appends the template's last diff characters: a 19-char input gains ".000000" to
            // reach 26.
            return input + template.substring(template.length() - diff);
        } else {
            return input;
        }
    }

    @Override
    public Object toDbObject(String s) {
        if (s == null || s.isBlank()) return defaultObject;
        switch (id) {
            case D:
                if (s.equals("0001-01-01")) return defaultDate;
                return Date.valueOf(s);
            case C:
            case K:
                return Time.valueOf(s);
            case T:
                // The value goes through toDbRepresentation first so Timestamp.valueOf receives
                // the space-separated, fully padded form.
                return Timestamp.valueOf(this.toDbRepresentation(s));
            default:
                throw new AssertionError("unhandled case in switch: " + id.name());
        }
    }

    @Override
    public String ddl() {
        switch (id) {
            case D:
                return "date";
            case C:
            case K:
                return "time";
            case T:
                return "timestamp";
            default:
                throw new AssertionError("unhandled case in switch: " + id.name());
        }
    }
}
