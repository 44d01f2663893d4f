/*
 * Stand-in for the IntelliJ platform's ProcessHandlerFactory: makes the process handler for a
 * command line whose output the console shows; the process starts with it.
 */
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

public class ProcessHandlerFactory {
    private static final ProcessHandlerFactory INSTANCE = new ProcessHandlerFactory();

    public static ProcessHandlerFactory getInstance() {
        return INSTANCE;
    }

    public OSProcessHandler createColoredProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
        return new OSProcessHandler(commandLine);
    }
}
