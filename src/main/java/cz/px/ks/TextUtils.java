package cz.px.ks;

/**
 * Padding helpers for the fixed-width database records.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /**
     * Pads on the left with c to the given width. Longer input comes back unchanged, since callers
     * cut it themselves.
     */
    public static String lpad(String s, int width, char c) {
        return s.length() >= width ? s : String.valueOf(c).repeat(width - s.length()) + s;
    }

    /**
     * Pads on the right with c to the given width. Longer input comes back unchanged.
     */
    public static String rpad(String s, int width, char c) {
        return s.length() >= width ? s : s + String.valueOf(c).repeat(width - s.length());
    }

    /**
     * Index of the first character other than c, or -1 when every character is c.
     */
    public static int indexOfFirstNotMatching(String s, char c) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != c) return i;
        }
        return -1;
    }
}
