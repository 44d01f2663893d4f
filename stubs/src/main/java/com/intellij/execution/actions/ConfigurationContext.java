/*
 * Stand-in for the IntelliJ platform's ConfigurationContext: the place a user asks to run from,
 * given to run configuration producers as the PSI element at that place (null when there is none).
 */
package com.intellij.execution.actions;

import com.intellij.psi.PsiElement;

public class ConfigurationContext {
    private final PsiElement location;

    public ConfigurationContext(PsiElement location) {
        this.location = location;
    }

    public PsiElement getPsiLocation() {
        return location;
    }
}
