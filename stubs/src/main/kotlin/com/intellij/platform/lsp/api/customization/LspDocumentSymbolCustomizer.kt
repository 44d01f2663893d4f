/*
 * Stand-in for the IDE's LSP client API: how a language server client uses the server's document
 * symbols, whether they feed the structure view and the breadcrumbs.
 */
package com.intellij.platform.lsp.api.customization

abstract class LspDocumentSymbolCustomizer {
    abstract val structureViewSupport: Boolean

    abstract val breadcrumbsSupport: Boolean
}
