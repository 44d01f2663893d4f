/*
 * Stand-in for the IDE's LSP client API: the state of a language server client. Initializing until
 * the server answers, Running while it serves, Stopped once it was stopped.
 */
package com.intellij.platform.lsp.api;

public enum LspServerState {
    Initializing,
    Running,
    Stopped,
}
