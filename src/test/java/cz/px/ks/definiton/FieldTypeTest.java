/*
 * Checks how FieldType codes N, A, L, B, T, D, K and C convert values between request text, the
 * fixed-width database representation, JDBC objects and DDL. The worked values show the width
 * rules: one sign position, zero padding, a decimal point and fraction digits for N, right padding
 * for A, and fixed lengths for the temporal types.
 */
package cz.px.ks.definiton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class FieldTypeTest {

    @Test
    void numericWithoutFraction() {
        // N with length 5 and no fraction uses one sign position and four digits; a positive sign
        // is a space, and null becomes zero.
        FieldType n = FieldType.create("N", 5, 0);
        assertEquals(" 0042", n.toDbRepresentation("42"));
        assertEquals("-0042", n.toDbRepresentation("-42"));
        assertEquals(" 0000", n.toDbRepresentation(null));
        assertEquals("42", n.fromDbRepresentation(" 0042"));
        assertEquals("-42", n.fromDbRepresentation("-0042"));
        // Reading drops the padding and a '+' sign; an all-blank value reads as the empty string.
        assertEquals("0", n.fromDbRepresentation("+0000"));
        assertEquals("", n.fromDbRepresentation("     "));
        assertEquals(42, n.toDbObject("42"));
        // A blank value becomes the number 0 as a database object.
        assertEquals(0, n.toDbObject(" "));
        // The DDL precision leaves out the sign position: 5 - 1 = 4.
        assertEquals("numeric(4, 0)", n.ddl());
        // The Java type grows with length: Integer at 5, Long at 12, BigDecimal at 20.
        assertEquals(5L, FieldType.create("N", 12, 0).toDbObject("5"));
        assertEquals(new BigDecimal("5"), FieldType.create("N", 20, 0).toDbObject("5"));
    }

    @Test
    void numericWithFraction() {
        FieldType n = FieldType.create("N", 8, 2);
        // Length 8 with fraction 2 is a sign, four integer digits, a point and two fraction
        // digits, so 3.5 becomes " 0003.50".
        assertEquals(" 0003.50", n.toDbRepresentation("3.5"));
        assertEquals("-0003.00", n.toDbRepresentation("-3"));
        assertEquals("3.50", n.fromDbRepresentation(" 0003.50"));
        assertEquals("-0.50", n.fromDbRepresentation("-0000.50"));
        assertEquals(new BigDecimal("3.50"), n.toDbObject("3.50"));
        assertEquals(" 0000.00", n.defaultValue);
        // Precision 6 is 8 minus the sign and the point.
        assertEquals("numeric(6, 2)", n.ddl());
    }

    @Test
    void numericPlusSign() {
        // numplus is static state, so it is reset in finally, leaving the space sign for the other
        // tests.
        NumericType.setNumPlus(true);
        try {
            assertEquals("+0042", FieldType.create("N", 5, 0).toDbRepresentation("42"));
            assertEquals("42", FieldType.create("N", 5, 0).fromDbRepresentation("+0042"));
        } finally {
            NumericType.setNumPlus(false);
        }
    }

    @Test
    void textLogicalAndBinary() {
        FieldType a = FieldType.create("A", 5, 0);
        // A pads on the right to the length; reading removes trailing spaces but keeps leading
        // ones.
        assertEquals("ab   ", a.toDbRepresentation("ab"));
        assertEquals(" ab", a.fromDbRepresentation(" ab  "));
        assertEquals("varchar(5)", a.ddl());

        FieldType l = FieldType.create("L", 0, 0);
        // L writes "t" for "true" or "1" and "f" otherwise, including null; it reads "T" as true
        // and anything else as false.
        assertEquals("t", l.toDbRepresentation("true"));
        assertEquals("t", l.toDbRepresentation("1"));
        assertEquals("f", l.toDbRepresentation(null));
        assertEquals("true", l.fromDbRepresentation("T"));
        assertEquals("false", l.fromDbRepresentation("x"));
        assertEquals(Boolean.TRUE, l.toDbObject("T"));

        FieldType b = FieldType.create("B", 99, 0);
        // B takes no room in a record, whatever length it is given.
        assertEquals(0, b.representationLength());
        // An unknown type code is rejected.
        assertThrows(IllegalArgumentException.class, () -> FieldType.create("X", 1, 0));
    }

    @Test
    void temporalTypes() {
        FieldType t = FieldType.create("T", 0, 0);
        // T drops the zone offset and writes six fraction digits, 26 characters in all.
        assertEquals("2026-12-01 10:00:00.000000", t.toDbRepresentation("2026-12-01T10:00:00+01:00"));
        assertEquals("2026-12-01T10:00:00.000000", t.fromDbRepresentation("2026-12-01 10:00:00"));
        assertEquals(Timestamp.valueOf("2026-12-01 10:00:00"), t.toDbObject("2026-12-01T10:00:00"));
        assertEquals(26, t.representationLength());

        FieldType d = FieldType.create("D", 0, 0);
        // D writes dashes as slashes, and the year 1 is replaced by year 1900.
        assertEquals("2026/12/01", d.toDbRepresentation("2026-12-01"));
        assertEquals("1900/01/01", d.toDbRepresentation("0001-01-01"));
        assertEquals("2026-12-01", d.fromDbRepresentation("2026/12/01"));
        assertEquals(Date.valueOf("1900-01-01"), d.toDbObject("0001-01-01"));
        assertEquals(Date.valueOf("2026-12-01"), d.toDbObject("2026-12-01"));

        FieldType k = FieldType.create("K", 0, 0);
        // K keeps hours and minutes only and reads them back with zero seconds.
        assertEquals("10:15", k.toDbRepresentation("10:15:30"));
        assertEquals("10:15:00", k.fromDbRepresentation("10:15"));
        // C keeps seconds in its java.sql.Time object.
        assertEquals(Time.valueOf("10:15:30"), FieldType.create("C", 0, 0).toDbObject("10:15:30"));
        assertEquals("time", k.ddl());
    }
}
