/*
 * Stand-in for the IntelliJ platform's RunConfigurationBase: a run configuration with a project, a
 * factory, a name and options. The options object is created once, of the factory's options class
 * (RunConfigurationOptions when it names none).
 */
package com.intellij.execution.configurations;

import com.intellij.openapi.components.BaseState;
import com.intellij.openapi.project.Project;

public abstract class RunConfigurationBase<T> implements RunConfiguration {
    private final Project project;
    private final ConfigurationFactory factory;
    private String name;
    private RunConfigurationOptions options;

    protected RunConfigurationBase(Project project, ConfigurationFactory factory, String name) {
        this.project = project;
        this.factory = factory;
        this.name = name;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public ConfigurationFactory getFactory() {
        return factory;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void checkConfiguration() throws RuntimeConfigurationException {
    }

    /**
     * Options here live only in memory, unlike the platform class, which reads and writes them
     * with the configuration's stored XML through readExternal and writeExternal.
     */
    protected RunConfigurationOptions getOptions() {
        if (options == null) {
            Class<? extends BaseState> optionsClass = factory.getOptionsClass();
            if (optionsClass == null) {
                options = new RunConfigurationOptions();
            } else {
                try {
                    options = (RunConfigurationOptions) optionsClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create " + optionsClass.getName(), e);
                }
            }
        }
        return options;
    }
}
