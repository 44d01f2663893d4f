/*
 * Stand-in for the IntelliJ platform's ConfigurationTypeBase: a configuration type that keeps its
 * id, name, description and icon, and the factories its constructor adds.
 */
package com.intellij.execution.configurations;

import com.intellij.openapi.util.NotNullLazyValue;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;

public abstract class ConfigurationTypeBase implements ConfigurationType {
    private final String id;
    private final String displayName;
    private final NotNullLazyValue<Icon> icon;
    private final List<ConfigurationFactory> factories = new ArrayList<>();

    /**
     * Unlike the platform class, which keeps the description and answers it from
     * getConfigurationTypeDescription, this stub's constructor drops it.
     */
    protected ConfigurationTypeBase(
            String id, String displayName, String description, NotNullLazyValue<Icon> icon) {
        this.id = id;
        this.displayName = displayName;
        this.icon = icon;
    }

    protected void addFactory(ConfigurationFactory factory) {
        factories.add(factory);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public Icon getIcon() {
        return icon.getValue();
    }

    @Override
    public ConfigurationFactory[] getConfigurationFactories() {
        return factories.toArray(new ConfigurationFactory[0]);
    }
}
