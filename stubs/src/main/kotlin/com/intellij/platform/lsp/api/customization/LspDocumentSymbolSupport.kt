/*
 * Stand-in for the IDE's LSP client API: the default support for the server's document symbols,
 * which feed both the structure view and the breadcrumbs.
 */
package com.intellij.platform.lsp.api.customization

open class LspDocumentSymbolSupport : LspDocumentSymbolCustomizer() {
    override val structureViewSupport: Boolean = true

    override val breadcrumbsSupport: Boolean = true
}
