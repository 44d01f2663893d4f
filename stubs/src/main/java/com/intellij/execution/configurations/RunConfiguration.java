/*
 * Stand-in for the IntelliJ platform's RunConfiguration: a named, stored way to run something in a
 * project, with its settings editor, its check and the state that runs it.
 */
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

public interface RunConfiguration {
    Project getProject();

    ConfigurationFactory getFactory();

    String getName();

    void setName(String name);

    SettingsEditor<? extends RunConfiguration> getConfigurationEditor();

    void checkConfiguration() throws RuntimeConfigurationException;

    /** May answer null when there is nothing to run. */
    RunProfileState getState(Executor executor, ExecutionEnvironment environment) throws ExecutionException;
}
