/*
 * Stand-in for the IntelliJ platform's ExecutionEnvironment: what one launch of a run
 * configuration happens in, the project and the executor chosen.
 */
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.openapi.project.Project;

public class ExecutionEnvironment {
    private final Project project;
    private final Executor executor;

    public ExecutionEnvironment(Project project, Executor executor) {
        this.project = project;
        this.executor = executor;
    }

    public Project getProject() {
        return project;
    }

    public Executor getExecutor() {
        return executor;
    }
}
