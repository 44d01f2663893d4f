/*
 * Stand-in for the IDE's LSP client API: how a language server client treats document highlights
 * from the server; LspDocumentHighlightsSupport is the implementation to extend.
 */
package com.intellij.platform.lsp.api.customization;

import com.intellij.psi.PsiFile;

public abstract class LspDocumentHighlightsCustomizer {
    public abstract boolean shouldAskServerForDocumentHighlights(PsiFile psiFile);
}
