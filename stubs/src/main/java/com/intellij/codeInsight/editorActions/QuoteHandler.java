/*
 * Stand-in for the IntelliJ platform's QuoteHandler: tells the editor, from the highlighter's
 * tokens, where a language's quotes open and close, so a typed quote can get its partner.
 */
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;

public interface QuoteHandler {
    boolean isClosingQuote(HighlighterIterator iterator, int offset);

    boolean isOpeningQuote(HighlighterIterator iterator, int offset);

    boolean hasNonClosedLiteral(Editor editor, HighlighterIterator iterator, int offset);

    boolean isInsideLiteral(HighlighterIterator iterator);
}
