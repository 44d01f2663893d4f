/*
 * The stand-in platform's PSI element of a comment token (standing in for the IntelliJ
 * platform's comment element).
 */
package com.intellij.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiComment;

public class PsiCommentImpl extends LeafPsiElement implements PsiComment {
    public PsiCommentImpl(ASTNode node) {
        super(node);
    }
}
