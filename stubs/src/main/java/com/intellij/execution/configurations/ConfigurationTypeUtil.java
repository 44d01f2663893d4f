/*
 * Stand-in for the IntelliJ platform's ConfigurationTypeUtil: finds the registered instance of a
 * configuration type class. The host supplies the registered types (from plugin.xml) through
 * setRegisteredTypes.
 */
package com.intellij.execution.configurations;

import java.util.List;
import java.util.function.Supplier;

public final class ConfigurationTypeUtil {
    private static Supplier<? extends List<? extends ConfigurationType>> registeredTypes = List::of;

    private ConfigurationTypeUtil() {
    }

    public static void setRegisteredTypes(Supplier<? extends List<? extends ConfigurationType>> types) {
        registeredTypes = types;
    }

    public static <T extends ConfigurationType> T findConfigurationType(Class<T> configurationTypeClass) {
        for (ConfigurationType type : registeredTypes.get()) {
            if (configurationTypeClass.isInstance(type)) {
                return configurationTypeClass.cast(type);
            }
        }
        throw new IllegalStateException("Configuration type not registered: " + configurationTypeClass.getName());
    }
}
