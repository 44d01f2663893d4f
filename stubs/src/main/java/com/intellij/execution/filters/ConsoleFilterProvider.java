/*
 * Stand-in for the IntelliJ platform's ConsoleFilterProvider: an extension that gives the filters
 * every console of a project runs its output through.
 */
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;

public interface ConsoleFilterProvider {
    Filter[] getDefaultFilters(Project project);
}
