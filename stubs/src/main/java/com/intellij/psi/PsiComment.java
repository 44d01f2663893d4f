/*
 * Stand-in for the IntelliJ platform's PsiComment: the PSI of a comment token.
 */
package com.intellij.psi;

public interface PsiComment extends PsiElement {
}
