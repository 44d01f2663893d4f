/*
 * Stand-in for the IntelliJ platform's IElementType: the type of a token or tree node, named by a
 * debug name and owned by a language. Types compare by identity.
 */
package com.intellij.psi.tree;

import com.intellij.lang.Language;

public class IElementType {
    private final String debugName;
    private final Language language;

    public IElementType(String debugName, Language language) {
        this.debugName = debugName;
        this.language = language;
    }

    public Language getLanguage() {
        return language;
    }

    @Override
    public String toString() {
        return debugName;
    }
}
