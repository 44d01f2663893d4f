/*
 * Stand-in for the IDE's LSP client API: the default support for folding ranges, which asks the
 * server for them.
 */
package com.intellij.platform.lsp.api.customization;

public class LspFoldingRangeSupport extends LspFoldingRangeCustomizer {
}
