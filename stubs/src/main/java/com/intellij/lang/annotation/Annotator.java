/*
 * Stand-in for the IntelliJ platform's Annotator: an extension that the IDE's highlighting pass
 * hands every PSI element of a file of its language, to add annotations (here: text attributes)
 * through the holder.
 */
package com.intellij.lang.annotation;

import com.intellij.psi.PsiElement;

public interface Annotator {
    void annotate(PsiElement element, AnnotationHolder holder);
}
