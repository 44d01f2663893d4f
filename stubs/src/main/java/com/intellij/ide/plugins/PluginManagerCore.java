/*
 * Stand-in for the IntelliJ platform's PluginManagerCore: finds an installed plug-in by its id.
 * The host adds the plug-ins it loads; an id nobody added finds nothing.
 */
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginManagerCore {
    private static final Map<PluginId, IdeaPluginDescriptor> plugins = new ConcurrentHashMap<>();

    private PluginManagerCore() {
    }

    public static IdeaPluginDescriptor getPlugin(PluginId id) {
        return id == null ? null : plugins.get(id);
    }

    /** The host's hook: makes a loaded plug-in findable by its id. */
    public static void addPlugin(IdeaPluginDescriptor plugin) {
        plugins.put(plugin.getPluginId(), plugin);
    }
}
