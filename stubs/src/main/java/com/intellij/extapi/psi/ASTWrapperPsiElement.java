/*
 * Stand-in for the IntelliJ platform's ASTWrapperPsiElement: the plain PSI element over a
 * composite node, which languages' own elements extend.
 */
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.impl.PsiElementBase;

public class ASTWrapperPsiElement extends PsiElementBase {
    public ASTWrapperPsiElement(ASTNode node) {
        super(node);
    }
}
