/*
 * Stand-in for the TextMate plug-in's TextMateBundleProvider: an extension that gives TextMate
 * bundles shipped with a plug-in, each a name and the directory holding the bundle.
 */
package org.jetbrains.plugins.textmate.api;

import java.nio.file.Path;
import java.util.List;

public interface TextMateBundleProvider {
    List<PluginBundle> getBundles();

    /** One bundle: its name and its directory. */
    final class PluginBundle {
        private final String name;
        private final Path path;

        public PluginBundle(String name, Path path) {
            this.name = name;
            this.path = path;
        }

        public String getName() {
            return name;
        }

        public Path getPath() {
            return path;
        }
    }
}
