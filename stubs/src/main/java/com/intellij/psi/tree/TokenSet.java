/*
 * Stand-in for the IntelliJ platform's TokenSet: an immutable set of element types, tested with
 * contains (Kotlin's `in`), which accepts null and answers false for it.
 */
package com.intellij.psi.tree;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class TokenSet {
    private final Set<IElementType> types;

    private TokenSet(Set<IElementType> types) {
        this.types = types;
    }

    public static TokenSet create(IElementType... types) {
        return new TokenSet(new LinkedHashSet<>(Arrays.asList(types)));
    }

    public static TokenSet orSet(TokenSet... sets) {
        Set<IElementType> all = new LinkedHashSet<>();
        for (TokenSet set : sets) {
            all.addAll(set.types);
        }
        return new TokenSet(all);
    }

    public boolean contains(IElementType t) {
        return t != null && types.contains(t);
    }

    @Override
    public String toString() {
        return types.toString();
    }
}
