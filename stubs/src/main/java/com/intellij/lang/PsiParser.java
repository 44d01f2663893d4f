/*
 * Stand-in for the IntelliJ platform's PsiParser: parses a builder's tokens under a root node of
 * the given type and returns the tree.
 */
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface PsiParser {
    ASTNode parse(IElementType root, PsiBuilder builder);
}
