/*
 * Fixed-width signed numeric field type: values are stored as a sign character followed by
 * zero-padded digits, with a decimal point when there are fractional digits. The sign for
 * non-negative numbers comes from a shared static setting, and JDBC objects are Integer, Long or
 * BigDecimal depending on the digit count.
 */
package cz.px.ks.definiton;

import cz.px.ks.TextUtils;

import java.math.BigDecimal;

public class NumericType extends FieldType {

    private final int totalChars;
    private final int totalDigits;
    private final int fractionalDigits;
    /**
     * Shared by all instances; defaults are built in the constructor, so setNumPlus only affects
     * default values of types created after the call.
     */
    private static String numPlusChar = " ";

    public static void setNumPlus(boolean numPlus) {
        numPlusChar = numPlus ? "+" : " ";
    }

    NumericType(ID id, int totalChars, int fractionalDigits) {
        super(id, makeDefaultValue(totalChars, fractionalDigits), makeDefaultObject(totalChars, fractionalDigits));
        this.totalChars = totalChars;
        this.fractionalDigits = fractionalDigits;
        // One char is taken by the sign and, with fractional digits, one by the point: totalChars
        // 8 with 2 fractional digits gives 6 digits, 4 of them whole.
        totalDigits = (fractionalDigits == 0) ? totalChars - 1 : totalChars - 2;
    }


    private static String makeDefaultValue(int totalChars, int fractionalDigits) {
        if (fractionalDigits == 0)
            return numPlusChar + TextUtils.lpad("0", totalChars - 1, '0');
        else
            return numPlusChar + TextUtils.lpad("0", totalChars - 2 - fractionalDigits, '0') + "." + TextUtils.rpad("0", fractionalDigits, '0');
    }

    private static Object makeDefaultObject(int totalChars, int fractionalDigits) {
        if (fractionalDigits > 0 || totalChars - 1 > 18)
            return BigDecimal.ZERO;
        else if (totalChars - 1 > 9)
            return 0L;
        else
            return 0;
    }

    @Override
    public int representationLength() {
        return totalChars;
    }

    @Override
    public String toDbRepresentation(String s) {
        if (s == null) s = "0";
        if (fractionalDigits == 0) {
            if (s.length() > 0 && s.charAt(0) == '-') {
                return "-" + TextUtils.lpad(s.substring(1), totalDigits, '0');
            } else {
                return numPlusChar + TextUtils.lpad(s, totalDigits, '0');
            }
        } else {
            String fractPart = "";
            String wholePart = s;
            final int pointIndex = s.indexOf(".");
            if (pointIndex != -1) {
                wholePart = s.substring(0, pointIndex);
                fractPart = s.substring(pointIndex + 1);
            }
            String sign = numPlusChar;
            if (wholePart.length() > 0 && wholePart.charAt(0) == '-') {
                sign = "-";
                wholePart = wholePart.substring(1);
            }
            // For totalChars 8 and 2 fractional digits, "-12.5" becomes "-0012.50".
            return sign + TextUtils.lpad(wholePart, totalDigits - fractionalDigits, '0') + "."
                    + TextUtils.rpad(fractPart, fractionalDigits, '0');
        }
    }

    @Override
    public String fromDbRepresentation(String s) {
        s = s.trim();
        String sign = "";
        if (s.length() == 0) return "";
        if (s.charAt(0) == '+') {
            s = s.substring(1).stripLeading();
        } else if (s.charAt(0) == '-') {
            s = s.substring(1).stripLeading();
            sign = "-";
        }
        // Leading zeros are dropped, an all-zero value becomes "0" and a bare fraction gets a
        // leading zero: " 0000.50" gives "0.50".
        int idx = TextUtils.indexOfFirstNotMatching(s, '0');
        if (s.isEmpty() || idx == -1) {
            s = "0";
        } else {
            s = s.substring(idx);
            if (s.charAt(0) == '.') s = '0' + s;
        }
        if (s.charAt(s.length() - 1) == '.') s += "0";
        return sign + s;
    }

    @Override
    public Object toDbObject(String s) {
        if (s.isBlank()) s = "0";
        // For example 10 to 18 digits give a Long and up to 9 an Integer; any fraction needs
        // BigDecimal.
        if (fractionalDigits > 0 || totalDigits > 18) {
            return new BigDecimal(s);
        } else if (totalDigits > 9) {
            return Long.parseLong(s);
        } else {
            return Integer.parseInt(s);
        }
    }

    @Override
    public String ddl() {
        // Precision counts digits only, excluding sign and point.
        return "numeric(" + totalDigits + ", " + fractionalDigits + ")";
    }
}
