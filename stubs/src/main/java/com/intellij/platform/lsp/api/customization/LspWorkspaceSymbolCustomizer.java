/*
 * Stand-in for the IDE's LSP client API: how a language server client treats workspace symbols
 * from the server; LspWorkspaceSymbolSupport is the implementation to extend.
 */
package com.intellij.platform.lsp.api.customization;

public abstract class LspWorkspaceSymbolCustomizer {
}
