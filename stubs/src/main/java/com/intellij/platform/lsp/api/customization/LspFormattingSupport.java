/*
 * Stand-in for the IDE's LSP client API: the support for formatting a file through the server; by
 * default the server alone formats a file when it asks to.
 */
package com.intellij.platform.lsp.api.customization;

import com.intellij.openapi.vfs.VirtualFile;

public class LspFormattingSupport extends LspFormattingCustomizer {
    @Override
    public boolean shouldFormatThisFileExclusivelyByServer(VirtualFile file, boolean ideCanFormatThisFileItself, boolean serverExplicitlyWantsToFormatThisFile) {
        return serverExplicitlyWantsToFormatThisFile;
    }
}
