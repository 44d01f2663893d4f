/*
 * Stand-in for the IDE's LSP client API: how a language server client treats selection ranges from
 * the server; LspSelectionRangeSupport is the implementation to extend.
 */
package com.intellij.platform.lsp.api.customization;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class LspSelectionRangeCustomizer {
    public abstract boolean shouldAskServerForSelectionRange(VirtualFile file);
}
