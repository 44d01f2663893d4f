/*
 * Stand-in for the IDE's LSP client API: how a language server client treats rename through the
 * server; LspRenameSupport is the implementation to extend.
 */
package com.intellij.platform.lsp.api.customization;

import com.intellij.psi.PsiFile;

public abstract class LspRenameCustomizer {
    public abstract boolean shouldRunRename(PsiFile psiFile);
}
