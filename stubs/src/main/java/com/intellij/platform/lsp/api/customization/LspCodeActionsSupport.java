/*
 * Stand-in for the IDE's LSP client API: the support for the server's code actions; by default
 * they run as refactorings in every file.
 */
package com.intellij.platform.lsp.api.customization;

import com.intellij.psi.PsiFile;

public class LspCodeActionsSupport extends LspCodeActionsCustomizer {
    @Override
    public boolean shouldRunRefactoring(PsiFile psiFile) {
        return true;
    }
}
