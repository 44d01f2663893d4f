/*
 * Stand-in for the IDE's LSP client API: the support for inlay hints from the server; by default
 * every file asks for them and every hint is shown.
 */
package com.intellij.platform.lsp.api.customization;

import com.intellij.openapi.vfs.VirtualFile;
import org.eclipse.lsp4j.InlayHint;

public class LspInlayHintSupport extends LspInlayHintCustomizer {
    @Override
    public boolean shouldAskServerForInlayHints(VirtualFile file) {
        return true;
    }

    @Override
    public boolean shouldDisplayInlayHint(VirtualFile file, InlayHint inlayHint) {
        return true;
    }
}
