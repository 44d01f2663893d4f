/*
 * Stand-in for the IntelliJ platform's ProcessHandlerFactory: makes the process handler for a
 * command line whose output the console shows.
 */
package com.intellij.execution.process;

import com.intellij.execution.configurations.GeneralCommandLine;

public class ProcessHandlerFactory {
    private static final ProcessHandlerFactory INSTANCE = new ProcessHandlerFactory();

    public static ProcessHandlerFactory getInstance() {
        return INSTANCE;
    }

    public OSProcessHandler createColoredProcessHandler(GeneralCommandLine commandLine) {
        return new OSProcessHandler(commandLine);
    }
}
