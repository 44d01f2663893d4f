/*
 * Stand-in for the IntelliJ platform's PsiElement: an element of a file's program structure,
 * wrapping a syntax tree node. Elements compare by identity.
 */
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

public interface PsiElement {
    ASTNode getNode();

    PsiElement getParent();

    /** Every child element, leaves included, in order. */
    PsiElement[] getChildren();

    PsiElement getFirstChild();

    PsiElement getNextSibling();

    PsiElement getPrevSibling();

    String getText();

    TextRange getTextRange();

    int getTextOffset();

    int getTextLength();

    PsiFile getContainingFile();

    Language getLanguage();

    Project getProject();

    /** The deepest element at [offset], counted from this element's start, or null outside it. */
    PsiElement findElementAt(int offset);
}
