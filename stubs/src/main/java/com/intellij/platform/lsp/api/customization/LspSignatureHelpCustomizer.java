/*
 * Stand-in for the IDE's LSP client API: how a language server client treats signature help from
 * the server; LspSignatureHelpSupport is the implementation to extend.
 */
package com.intellij.platform.lsp.api.customization;

public abstract class LspSignatureHelpCustomizer {
}
