/*
 * Stand-in for the IDE's LSP client API: how a language server client treats each LSP feature. Each
 * customizer defaults to the feature's plain support; a descriptor overrides the ones it changes.
 */
package com.intellij.platform.lsp.api.customization

open class LspCustomization {
    open val formattingCustomizer: LspFormattingCustomizer = LspFormattingSupport()
    open val semanticTokensCustomizer: LspSemanticTokensCustomizer = LspSemanticTokensSupport()
    open val renameCustomizer: LspRenameCustomizer = LspRenameSupport()
    open val documentHighlightsCustomizer: LspDocumentHighlightsCustomizer = LspDocumentHighlightsSupport()
    open val codeActionsCustomizer: LspCodeActionsCustomizer = LspCodeActionsSupport()
    open val documentSymbolCustomizer: LspDocumentSymbolCustomizer = LspDocumentSymbolSupport()
    open val foldingRangeCustomizer: LspFoldingRangeCustomizer = LspFoldingRangeSupport()
    open val inlayHintCustomizer: LspInlayHintCustomizer = LspInlayHintSupport()
    open val signatureHelpCustomizer: LspSignatureHelpCustomizer = LspSignatureHelpSupport()
    open val goToTypeDefinitionCustomizer: LspGoToTypeDefinitionCustomizer = LspGoToTypeDefinitionSupport()
    open val workspaceSymbolCustomizer: LspWorkspaceSymbolCustomizer = LspWorkspaceSymbolSupport()
    open val selectionRangeCustomizer: LspSelectionRangeCustomizer = LspSelectionRangeSupport()
}
