/*
 * Stand-in for the IDE's LSP client API: the language server clients of one project, kept per
 * integration provider class. Starting a client runs its descriptor's command line as a real
 * process: the client is Initializing while it starts and Running once the process is up, and
 * Stopped when the command line cannot be built or started, when the process ends, or when the
 * client is stopped. No protocol is spoken: the server's standard input stays open and its output
 * is dropped. Every server still running is ended when the host exits.
 */
package com.intellij.platform.lsp.api;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class LspClientManager {
    private static final Map<Project, LspClientManager> managers = new WeakHashMap<>();

    /** The servers' processes still running, ended when the host exits. */
    private static final Set<Process> running = ConcurrentHashMap.newKeySet();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> running.forEach(Process::destroy)));
    }

    private final Map<Class<? extends LspIntegrationProvider>, List<LspClient>> clients = new LinkedHashMap<>();

    public static synchronized LspClientManager getInstance(Project project) {
        return managers.computeIfAbsent(project, key -> new LspClientManager());
    }

    public synchronized List<LspClient> getClients(Class<? extends LspIntegrationProvider> providerClass) {
        return List.copyOf(clients.getOrDefault(providerClass, List.of()));
    }

    /** The starter the IDE hands to providerClass's fileOpened. */
    public LspIntegrationProvider.LspClientStarter clientStarter(Class<? extends LspIntegrationProvider> providerClass) {
        return descriptor -> ensureClientStarted(providerClass, descriptor);
    }

    /** Starts a client for the descriptor, unless providerClass has one that is not stopped. */
    public synchronized void ensureClientStarted(
            Class<? extends LspIntegrationProvider> providerClass, LspClientDescriptor descriptor) {
        List<LspClient> list = clients.computeIfAbsent(providerClass, key -> new ArrayList<>());
        if (list.stream().anyMatch(client -> client.getState() != LspServerState.Stopped)) {
            return;
        }
        list.clear();
        LspClient client = new LspClient(providerClass, descriptor);
        list.add(client);
        start(client);
    }

    /** Stops every client of providerClass and starts it again, so it picks up changed settings. */
    public synchronized void stopAndRestartClientsIfNeeded(Class<? extends LspIntegrationProvider> providerClass) {
        for (LspClient client : clients.getOrDefault(providerClass, List.of())) {
            stop(client);
            start(client);
        }
    }

    private static void start(LspClient client) {
        client.setState(LspServerState.Initializing);
        GeneralCommandLine commandLine = null;
        try {
            commandLine = client.getDescriptor().createCommandLine();
            Process process = commandLine.toProcessBuilder()
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            running.add(process);
            client.started(commandLine, process);
            client.setState(LspServerState.Running);
            process.onExit().thenRun(() -> {
                running.remove(process);
                if (client.getProcess() == process) {
                    client.setState(LspServerState.Stopped);
                }
            });
        } catch (ExecutionException | IOException e) {
            client.started(commandLine, null);
            client.setState(LspServerState.Stopped);
            Logger.getInstance(LspClientManager.class).info(
                    client.getDescriptor().getPresentableName() + " language server did not start: " + e.getMessage());
        }
    }

    /** Ends the server's process and waits for it. */
    private static void stop(LspClient client) {
        Process process = client.getProcess();
        client.setState(LspServerState.Stopped);
        if (process != null) {
            process.destroy();
            process.onExit().join();
        }
    }
}
