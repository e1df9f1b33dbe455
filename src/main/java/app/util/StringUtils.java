/*
 * Null-tolerant emptiness checks and number parsing with fallbacks.
 */
package app.util;

public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * 全部不为空时为 true
     */
    public static boolean isNotEmpty(CharSequence... texts) {
        // With no arguments, the loop doesn't run and the result is true.
        for (CharSequence text : texts) {
            if (isEmpty(text)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 不是整数(含 null)时返回 def
     */
    public static int toInt(String text, int def) {
        try {
            // parseInt also throws NumberFormatException for null, so null gives def; surrounding
            // spaces and out-of-range values do too.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Same fallbacks as toInt: null, spaces or out-of-range values give def.
     */
    public static long toLong(String text, long def) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
