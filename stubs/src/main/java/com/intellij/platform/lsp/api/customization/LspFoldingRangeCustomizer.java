/*
 * Stand-in for the IDE's LSP client API: how a language server client treats folding ranges from
 * the server: LspFoldingRangeSupport asks for them, LspFoldingRangeDisabled does not.
 */
package com.intellij.platform.lsp.api.customization;

public abstract class LspFoldingRangeCustomizer {
}
