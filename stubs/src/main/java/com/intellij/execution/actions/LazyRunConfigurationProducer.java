/*
 * Stand-in for the IntelliJ platform's LazyRunConfigurationProducer: an extension that fills a new
 * run configuration from the place the user runs from, and recognises existing configurations for
 * that place. The host creates the configuration from the factory and calls these.
 */
package com.intellij.execution.actions;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;

public abstract class LazyRunConfigurationProducer<T extends RunConfiguration> {
    public abstract ConfigurationFactory getConfigurationFactory();

    public abstract boolean setupConfigurationFromContext(
            T configuration, ConfigurationContext context, Ref<PsiElement> sourceElement);

    public abstract boolean isConfigurationFromContext(T configuration, ConfigurationContext context);
}
