/*
 * Stand-in for the IntelliJ platform's HighlightErrorFilter: an extension that may keep a parser
 * error element from being highlighted.
 */
package com.intellij.codeInsight.highlighting;

import com.intellij.psi.PsiErrorElement;

public abstract class HighlightErrorFilter {
    public abstract boolean shouldHighlightErrorElement(PsiErrorElement element);
}
