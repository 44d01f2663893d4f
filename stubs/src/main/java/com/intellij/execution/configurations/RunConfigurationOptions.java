/*
 * Stand-in for the IntelliJ platform's RunConfigurationOptions: the persisted state of a run
 * configuration, whose string properties BaseState's delegates keep.
 */
package com.intellij.execution.configurations;

import com.intellij.openapi.components.BaseState;

public class RunConfigurationOptions extends BaseState {
}
