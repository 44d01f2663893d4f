/*
 * Stand-in for the IntelliJ platform's MultiCharQuoteHandler: a quote handler whose closing quote
 * may be longer than one character; null means none is inserted.
 */
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.highlighter.HighlighterIterator;

public interface MultiCharQuoteHandler extends QuoteHandler {
    CharSequence getClosingQuote(HighlighterIterator iterator, int offset);
}
