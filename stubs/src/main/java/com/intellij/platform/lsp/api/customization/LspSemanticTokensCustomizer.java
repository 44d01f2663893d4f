/*
 * Stand-in for the IDE's LSP client API: how a language server client treats semantic tokens from
 * the server and their colours; LspSemanticTokensSupport is the implementation to extend.
 */
package com.intellij.platform.lsp.api.customization;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.PsiFile;
import java.util.List;

public abstract class LspSemanticTokensCustomizer {
    public abstract boolean shouldAskServerForSemanticTokens(PsiFile psiFile);

    public abstract TextAttributesKey getTextAttributesKey(String tokenType, List<String> modifiers);
}
