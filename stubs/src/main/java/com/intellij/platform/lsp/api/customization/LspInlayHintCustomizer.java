/*
 * Stand-in for the IDE's LSP client API: how a language server client treats inlay hints from the
 * server; LspInlayHintSupport is the implementation to extend.
 */
package com.intellij.platform.lsp.api.customization;

import com.intellij.openapi.vfs.VirtualFile;
import org.eclipse.lsp4j.InlayHint;

public abstract class LspInlayHintCustomizer {
    public abstract boolean shouldAskServerForInlayHints(VirtualFile file);

    public abstract boolean shouldDisplayInlayHint(VirtualFile file, InlayHint inlayHint);
}
