/*
 * Tests whether a string parses as a non-zero long.
 */
package sw.programme.endecloudserverlauncher.util;

public class NumberUtil {

    private NumberUtil() {

    }

    /**
     * Accepts only an optional sign and digits within long range; "0", "12.5", " 7" and null all
     * give false.
     */
    public static boolean isInteger(String value) {
        if (value == null) {
            return false;
        }

        try {
            long number = Long.parseLong(value);

            return number != 0L;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }
}
