/*
 * The stand-in platform's PSI element of an error node (standing in for the IntelliJ platform's
 * error element): it gives the message the parser reported.
 */
package com.intellij.psi.impl;

import com.intellij.psi.PsiErrorElement;

public class PsiErrorElementImpl extends PsiElementBase implements PsiErrorElement {
    PsiErrorElementImpl(AstNode node) {
        super(node);
    }

    @Override
    public String getErrorDescription() {
        return ((AstNode) getNode()).getErrorMessage();
    }

    @Override
    public String toString() {
        return "PsiErrorElement:" + getErrorDescription();
    }
}
