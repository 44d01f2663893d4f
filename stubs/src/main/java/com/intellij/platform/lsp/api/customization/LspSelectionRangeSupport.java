/*
 * Stand-in for the IDE's LSP client API: the support for selection ranges from the server; by
 * default every file asks for them.
 */
package com.intellij.platform.lsp.api.customization;

import com.intellij.openapi.vfs.VirtualFile;

public class LspSelectionRangeSupport extends LspSelectionRangeCustomizer {
    @Override
    public boolean shouldAskServerForSelectionRange(VirtualFile file) {
        return true;
    }
}
