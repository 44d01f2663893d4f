/*
 * Stand-in for the IntelliJ platform's HighlighterIterator: walks an editor's highlighted tokens
 * forwards and backwards. The host provides it over the highlighter's lexer.
 */
package com.intellij.openapi.editor.highlighter;

import com.intellij.openapi.editor.Document;
import com.intellij.psi.tree.IElementType;

public interface HighlighterIterator {
    IElementType getTokenType();

    int getStart();

    int getEnd();

    void advance();

    void retreat();

    boolean atEnd();

    Document getDocument();
}
