/*
 * The stand-in platform's PSI element of a token (standing in for the IntelliJ platform's leaf
 * PSI element).
 */
package com.intellij.psi.impl;

import com.intellij.lang.ASTNode;

public class LeafPsiElement extends PsiElementBase {
    public LeafPsiElement(ASTNode node) {
        super(node);
    }
}
