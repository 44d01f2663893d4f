/*
 * Stand-in for the IDE's LSP client API: one language server client of a project, started through
 * an integration provider for a descriptor. Its state is set by whoever runs the server (see
 * LspClientManager.setServerLauncher).
 */
package com.intellij.platform.lsp.api;

public class LspClient {
    private final Class<? extends LspIntegrationProvider> providerClass;
    private final LspClientDescriptor descriptor;
    private volatile LspServerState state = LspServerState.Initializing;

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
}
