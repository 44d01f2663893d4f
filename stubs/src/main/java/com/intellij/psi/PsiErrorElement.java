/*
 * Stand-in for the IntelliJ platform's PsiErrorElement: a syntax error in the tree, with the
 * parser's message.
 */
package com.intellij.psi;

public interface PsiErrorElement extends PsiElement {
    String getErrorDescription();
}
