/*
 * Stand-in for the IDE's LSP client API: the support for semantic tokens from the server and their
 * colours; by default tokens are asked for and none gets a colour (null: no colour).
 */
package com.intellij.platform.lsp.api.customization;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.PsiFile;
import java.util.List;

public class LspSemanticTokensSupport extends LspSemanticTokensCustomizer {
    @Override
    public boolean shouldAskServerForSemanticTokens(PsiFile psiFile) {
        return true;
    }

    @Override
    public TextAttributesKey getTextAttributesKey(String tokenType, List<String> modifiers) {
        return null;
    }
}
