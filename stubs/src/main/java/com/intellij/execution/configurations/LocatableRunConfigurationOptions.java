/*
 * Stand-in for the IntelliJ platform's LocatableRunConfigurationOptions: the persisted state of a
 * run configuration made for a place in the sources.
 */
package com.intellij.execution.configurations;

public class LocatableRunConfigurationOptions extends RunConfigurationOptions {
}
