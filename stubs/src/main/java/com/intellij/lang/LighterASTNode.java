/*
 * Stand-in for the IntelliJ platform's LighterASTNode: a node known only by its type and text
 * range, as PsiBuilder reports its latest done marker.
 */
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface LighterASTNode {
    IElementType getTokenType();

    int getStartOffset();

    int getEndOffset();
}
