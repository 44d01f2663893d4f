/*
 * Stand-in for the IntelliJ platform's FoldingBuilderEx: finds a file's fold regions from its PSI
 * and gives each region's placeholder.
 */
package com.intellij.lang.folding;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

public abstract class FoldingBuilderEx implements FoldingBuilder {
    public abstract FoldingDescriptor[] buildFoldRegions(PsiElement root, Document document, boolean quick);

    public String getPlaceholderText(ASTNode node, TextRange range) {
        return getPlaceholderText(node);
    }
}
