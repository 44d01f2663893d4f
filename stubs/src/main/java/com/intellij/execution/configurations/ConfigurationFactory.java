/*
 * Stand-in for the IntelliJ platform's ConfigurationFactory: creates the run configurations of one
 * configuration type, starting from a template, and names the class their options are kept in.
 */
package com.intellij.execution.configurations;

import com.intellij.openapi.components.BaseState;
import com.intellij.openapi.project.Project;

public abstract class ConfigurationFactory {
    private final ConfigurationType type;

    protected ConfigurationFactory(ConfigurationType type) {
        this.type = type;
    }

    public ConfigurationType getType() {
        return type;
    }

    public String getId() {
        return type.getId();
    }

    public abstract RunConfiguration createTemplateConfiguration(Project project);

    /** Null means plain RunConfigurationOptions. */
    public Class<? extends BaseState> getOptionsClass() {
        return null;
    }
}
