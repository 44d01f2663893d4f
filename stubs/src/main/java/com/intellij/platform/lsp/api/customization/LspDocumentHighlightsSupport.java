/*
 * Stand-in for the IDE's LSP client API: the support for document highlights from the server; by
 * default they are asked for in every file.
 */
package com.intellij.platform.lsp.api.customization;

import com.intellij.psi.PsiFile;

public class LspDocumentHighlightsSupport extends LspDocumentHighlightsCustomizer {
    @Override
    public boolean shouldAskServerForDocumentHighlights(PsiFile psiFile) {
        return true;
    }
}
