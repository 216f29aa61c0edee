/*
 * Loads the application icons from classpath resources for the about dialog and the window frames.
 */
package sw.programme.endecloudserverlauncher.util;

import java.awt.Image;
import java.io.IOException;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public final class IconUtil {

    public static ImageIcon getAboutDialogIcon() {
        ClassLoader classLoader = IconUtil.class.getClassLoader();

        // A missing resource makes requireNonNull throw NullPointerException, which this method
        // does not catch.
        return new ImageIcon(Objects.requireNonNull(classLoader.getResource("endecloud-48x48.png")));
    }

    public static Image getFrameIconImage() {
        Image image = null;
        try {
            ClassLoader classLoader = IconUtil.class.getClassLoader();

            // Returns null when the class loader is null or the image cannot be read. A missing
            // resource still throws NullPointerException, because only IOException is caught.
            if (classLoader != null) {
                image = ImageIO.read(Objects.requireNonNull(classLoader.getResource("endecloud-64x64.png")));
            }
        } catch (IOException ignored) {

        }

        return image;
    }

    private IconUtil() {

    }
}
