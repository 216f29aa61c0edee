/*
 * Applies a plain font of a given size to a Swing component. It uses the requested family when the
 * local graphics environment offers it and otherwise keeps the component's current family.
 * Availability answers are cached per family name in a static map, so the font list is scanned
 * once per name.
 */
package sw.programme.endecloudserverlauncher.util;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

public class FontUtil {

    public static final int APPLICATION_DEFAULT_FONT_SIZE = 13;

    public static final String FONT_FAMILY_NAME_VERDANA = "Verdana";

    /**
     * Cache mapping family name to availability, filled on first lookup and never cleared.
     */
    private static final Map<String, Boolean> fontAvailableMap = new HashMap<>();

    public static void setFont(JComponent component, String fontFamilyName, int fontSize) {
        if (FontUtil.isFontAvailable(fontFamilyName)) {
            component.setFont(new Font(fontFamilyName, Font.PLAIN, fontSize));
        } else {
            // The fallback keeps the component's family but still resets the style to PLAIN and
            // applies the size.
            component.setFont(new Font(component.getFont().getFamily(), Font.PLAIN, fontSize));
        }
    }

    public static boolean isFontAvailable(String fontFamilyName) {
        if (fontAvailableMap.containsKey(fontFamilyName)) {
            return fontAvailableMap.get(fontFamilyName);
        }

        // False is stored first, so a name missing from the list is cached as unavailable too;
        // matching is exact and case-sensitive.
        fontAvailableMap.put(fontFamilyName, false);

        String[] fontFamilyNameList = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

        for (String name : fontFamilyNameList) {
            if (name.equals(fontFamilyName)) {
                fontAvailableMap.put(fontFamilyName, true);
                break;
            }
        }

        return fontAvailableMap.get(fontFamilyName);
    }

    private FontUtil() {

    }
}
