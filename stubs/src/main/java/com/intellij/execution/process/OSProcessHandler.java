/*
 * Stand-in for the IntelliJ platform's OSProcessHandler: the process handler of an external
 * command line. Creating it starts the process (GeneralCommandLine.toProcessBuilder, standard
 * error merged into the output, as one console shows both); startNotify reads the output line by
 * line on a thread of its own, reporting each line and then the exit code to the listeners.
 */
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class OSProcessHandler extends ProcessHandler {
    private final GeneralCommandLine commandLine;
    private final Process process;

    public OSProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
        this.commandLine = commandLine;
        try {
            process = commandLine.toProcessBuilder().redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new ExecutionException(e.getMessage());
        }
    }

    public GeneralCommandLine getCommandLine() {
        return commandLine;
    }

    @Override
    public void startNotify() {
        Thread reader = new Thread(() -> {
            try (BufferedReader output = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = output.readLine(); line != null; line = output.readLine()) {
                    notifyTextAvailable(line + "\n");
                }
                notifyProcessTerminated(process.waitFor());
            } catch (IOException | InterruptedException e) {
                notifyTextAvailable(e + "\n");
                notifyProcessTerminated(-1);
            }
        }, "output of " + commandLine.getExePath());
        reader.start();
    }
}
