/*
 * Stand-in for the IDE's LSP client API: one language server client of a project, started through
 * an integration provider for a descriptor. LspClientManager runs its server: the command line it
 * was last started with, the server's process, and its state.
 */
package com.intellij.platform.lsp.api;

import com.intellij.execution.configurations.GeneralCommandLine;

public class LspClient {
    private final Class<? extends LspIntegrationProvider> providerClass;
    private final LspClientDescriptor descriptor;
    private volatile LspServerState state = LspServerState.Initializing;
    private volatile GeneralCommandLine commandLine;
    private volatile Process process;

    public LspClient(Class<? extends LspIntegrationProvider> providerClass, LspClientDescriptor descriptor) {
        this.providerClass = providerClass;
        this.descriptor = descriptor;
    }

    public Class<? extends LspIntegrationProvider> getProviderClass() {
        return providerClass;
    }

    public LspClientDescriptor getDescriptor() {
        return descriptor;
    }

    public LspServerState getState() {
        return state;
    }

    public void setState(LspServerState state) {
        this.state = state;
    }

    /** The command line the server was last started with; null when it could not be built. */
    public GeneralCommandLine getCommandLine() {
        return commandLine;
    }

    /** The server's process; null when it could not be started. */
    public Process getProcess() {
        return process;
    }

    void started(GeneralCommandLine commandLine, Process process) {
        this.commandLine = commandLine;
        this.process = process;
    }
}
