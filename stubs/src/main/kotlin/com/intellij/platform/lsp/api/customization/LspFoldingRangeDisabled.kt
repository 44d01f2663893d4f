/*
 * Stand-in for the IDE's LSP client API: the folding customizer that never asks the server for
 * folding ranges.
 */
package com.intellij.platform.lsp.api.customization

object LspFoldingRangeDisabled : LspFoldingRangeCustomizer()
