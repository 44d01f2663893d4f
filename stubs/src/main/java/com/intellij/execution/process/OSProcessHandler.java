/*
 * Stand-in for the IntelliJ platform's OSProcessHandler: the process handler of an external
 * command line. It keeps the command line; the host starts it (GeneralCommandLine.toProcessBuilder)
 * and reports its output and end through the handler.
 */
package com.intellij.execution.process;

import com.intellij.execution.configurations.GeneralCommandLine;

public class OSProcessHandler extends ProcessHandler {
    private final GeneralCommandLine commandLine;

    public OSProcessHandler(GeneralCommandLine commandLine) {
        this.commandLine = commandLine;
    }

    public GeneralCommandLine getCommandLine() {
        return commandLine;
    }
}
