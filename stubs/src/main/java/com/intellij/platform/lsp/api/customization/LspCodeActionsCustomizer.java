/*
 * Stand-in for the IDE's LSP client API: how a language server client treats the server's code
 * actions; LspCodeActionsSupport is the implementation to extend.
 */
package com.intellij.platform.lsp.api.customization;

import com.intellij.psi.PsiFile;

public abstract class LspCodeActionsCustomizer {
    public abstract boolean shouldRunRefactoring(PsiFile psiFile);
}
