/*
 * Stand-in for the IDE's LSP client API: how a language server client treats go to type definition
 * through the server; LspGoToTypeDefinitionSupport is the implementation to extend.
 */
package com.intellij.platform.lsp.api.customization;

public abstract class LspGoToTypeDefinitionCustomizer {
}
