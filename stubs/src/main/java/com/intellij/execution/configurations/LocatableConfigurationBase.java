/*
 * Stand-in for the IntelliJ platform's LocatableConfigurationBase: a run configuration made for a
 * place in the sources, which can suggest its own name (null: keep the one it has).
 */
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public abstract class LocatableConfigurationBase<T> extends RunConfigurationBase<T> {
    protected LocatableConfigurationBase(Project project, ConfigurationFactory factory, String name) {
        super(project, factory, name);
    }

    public String suggestedName() {
        return null;
    }
}
