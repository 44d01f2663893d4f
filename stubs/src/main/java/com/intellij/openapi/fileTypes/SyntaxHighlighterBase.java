/*
 * Stand-in for the IntelliJ platform's SyntaxHighlighterBase: the base of syntax highlighters,
 * with the pack helper that turns a key into the array getTokenHighlights returns.
 */
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public abstract class SyntaxHighlighterBase implements SyntaxHighlighter {
    /** An array holding [key], or an empty array for null. */
    protected static TextAttributesKey[] pack(TextAttributesKey key) {
        return key == null ? new TextAttributesKey[0] : new TextAttributesKey[] {key};
    }
}
