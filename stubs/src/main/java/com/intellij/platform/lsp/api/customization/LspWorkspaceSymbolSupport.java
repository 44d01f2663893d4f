/*
 * Stand-in for the IDE's LSP client API: the support for workspace symbols from the server; the
 * default support, with nothing to decide here.
 */
package com.intellij.platform.lsp.api.customization;

public class LspWorkspaceSymbolSupport extends LspWorkspaceSymbolCustomizer {
}
