/*
 * Stand-in for the IntelliJ platform's BreadcrumbsProvider: for the languages it serves, says which
 * PSI elements around the caret become breadcrumbs, and their text, icon and tooltip.
 */
package com.intellij.ui.breadcrumbs;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import javax.swing.Icon;

public interface BreadcrumbsProvider {
    Language[] getLanguages();

    boolean acceptElement(PsiElement element);

    String getElementInfo(PsiElement element);

    default Icon getElementIcon(PsiElement element) {
        return null;
    }

    default String getElementTooltip(PsiElement element) {
        return null;
    }
}
