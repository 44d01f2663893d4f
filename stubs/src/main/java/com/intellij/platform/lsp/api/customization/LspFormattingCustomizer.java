/*
 * Stand-in for the IDE's LSP client API: how a language server client treats formatting a file
 * through the server; LspFormattingSupport is the implementation to extend.
 */
package com.intellij.platform.lsp.api.customization;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class LspFormattingCustomizer {
    public abstract boolean shouldFormatThisFileExclusivelyByServer(VirtualFile file, boolean ideCanFormatThisFileItself, boolean serverExplicitlyWantsToFormatThisFile);
}
