/*
 * Stand-in for the IntelliJ platform's IconLoader: finds an icon resource through a class. The
 * stand-in does not render the image; the icon is a blank 16x16 one that names its resource.
 */
package com.intellij.openapi.util;

import com.intellij.icons.AllIcons;
import java.net.URL;
import javax.swing.Icon;

public final class IconLoader {
    private IconLoader() {
    }

    /** Fails when the class cannot reach the resource at [path]. */
    public static Icon getIcon(String path, Class<?> aClass) {
        URL url = aClass.getResource(path);
        if (url == null) {
            throw new IllegalArgumentException("icon not found: " + path + " (through " + aClass.getName() + ")");
        }
        return new AllIcons.Placeholder(path);
    }
}
