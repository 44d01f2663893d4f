/*
 * Stand-in for the IDE's LSP client API: the language server clients of one project, kept per
 * integration provider class. Starting and stopping a client's server is the IDE's part; the host
 * supplies it with setServerLauncher (by default nothing runs, and a started client stays
 * Initializing).
 */
package com.intellij.platform.lsp.api;

import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class LspClientManager {
    /** Runs and stops the server behind a client; start sets the client Running once it serves. */
    public interface ServerLauncher {
        void start(LspClient client);

        void stop(LspClient client);
    }

    private static final Map<Project, LspClientManager> managers = new WeakHashMap<>();

    private static volatile ServerLauncher launcher = new ServerLauncher() {
        @Override
        public void start(LspClient client) {
        }

        @Override
        public void stop(LspClient client) {
        }
    };

    private final Map<Class<? extends LspIntegrationProvider>, List<LspClient>> clients = new LinkedHashMap<>();

    public static synchronized LspClientManager getInstance(Project project) {
        return managers.computeIfAbsent(project, key -> new LspClientManager());
    }

    public static void setServerLauncher(ServerLauncher serverLauncher) {
        launcher = serverLauncher;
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
        launcher.start(client);
    }

    private static void stop(LspClient client) {
        launcher.stop(client);
        client.setState(LspServerState.Stopped);
    }
}
