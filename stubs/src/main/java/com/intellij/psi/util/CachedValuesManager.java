/*
 * Stand-in for the IntelliJ platform's CachedValuesManager. The stand-in keeps no cache: every
 * call computes the value afresh, which is what a cache invalidated on every change would give.
 */
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;

public final class CachedValuesManager {
    private CachedValuesManager() {
    }

    public static <T> T getCachedValue(PsiElement psi, CachedValueProvider<T> provider) {
        return provider.compute().getValue();
    }
}
