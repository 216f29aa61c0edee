/*
 * Builds random strings of ASCII letters and digits from one shared SecureRandom.
 */
package sw.programme.endecloudserverlauncher.util;

import java.security.SecureRandom;

public class RandomUtil {

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom random = new SecureRandom();

    /**
     * Random letters and digits of the given length.
     */
    public static String getRandomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is picked uniformly from the 62 in CHARACTERS; a length of 0 gives an
            // empty string.
            builder.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }

        return builder.toString();
    }

    private RandomUtil() {

    }
}
