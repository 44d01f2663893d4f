/*
 * Stand-in for the IntelliJ platform's PsiTreeUtil: walks of the PSI tree.
 */
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class PsiTreeUtil {
    private PsiTreeUtil() {
    }

    /** The element's deepest first descendant, or the element itself when it has no children. */
    public static PsiElement firstChild(PsiElement element) {
        PsiElement child = element;
        while (child.getFirstChild() != null) {
            child = child.getFirstChild();
        }
        return child;
    }

    /** The leaf after [element] in the file, or null after the last one. */
    public static PsiElement nextLeaf(PsiElement element) {
        PsiElement current = element;
        while (current.getNextSibling() == null) {
            current = current.getParent();
            if (current == null || current instanceof PsiFile) {
                return null;
            }
        }
        return firstChild(current.getNextSibling());
    }
}
