/*
 * Stand-in for the IDE's LSP client API: the support for rename through the server; by default it
 * runs in every file.
 */
package com.intellij.platform.lsp.api.customization;

import com.intellij.psi.PsiFile;

public class LspRenameSupport extends LspRenameCustomizer {
    @Override
    public boolean shouldRunRename(PsiFile psiFile) {
        return true;
    }
}
