/*
 * Stand-in for the IntelliJ platform's ASTNode: a node of a file's syntax tree, a token leaf or a
 * composite, with its text, its range in the file, its neighbours and the PSI element over it.
 */
package com.intellij.lang;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public interface ASTNode {
    IElementType getElementType();

    String getText();

    TextRange getTextRange();

    int getStartOffset();

    int getTextLength();

    ASTNode getTreeParent();

    ASTNode getTreeNext();

    ASTNode getTreePrev();

    ASTNode getFirstChildNode();

    /** The children whose type is in [filter], or all children when it is null. */
    ASTNode[] getChildren(TokenSet filter);

    ASTNode findChildByType(IElementType type);

    ASTNode findChildByType(TokenSet types);

    PsiElement getPsi();
}
