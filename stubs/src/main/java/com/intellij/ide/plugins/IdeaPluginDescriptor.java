/*
 * Stand-in for the IntelliJ platform's IdeaPluginDescriptor: an installed plug-in, with its id and
 * the directory it is installed in.
 */
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import java.nio.file.Path;

public interface IdeaPluginDescriptor {
    PluginId getPluginId();

    Path getPluginPath();
}
