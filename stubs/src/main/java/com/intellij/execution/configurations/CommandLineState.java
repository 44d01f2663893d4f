/*
 * Stand-in for the IntelliJ platform's CommandLineState: a run state that starts one external
 * process and hands back its process handler. The host calls startProcess when it runs the state.
 */
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;

public abstract class CommandLineState implements RunProfileState {
    private final ExecutionEnvironment environment;

    protected CommandLineState(ExecutionEnvironment environment) {
        this.environment = environment;
    }

    public ExecutionEnvironment getEnvironment() {
        return environment;
    }

    public abstract ProcessHandler startProcess() throws ExecutionException;
}
