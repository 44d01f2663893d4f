/*
 * Stand-in for the IntelliJ platform's ConfigurationType: a kind of run configuration, with the
 * factories that create configurations of that kind.
 */
package com.intellij.execution.configurations;

public interface ConfigurationType {
    String getId();

    String getDisplayName();

    ConfigurationFactory[] getConfigurationFactories();
}
