/*
 * Tells the editor where Tinto quotes open and close, so typing a quote can insert its partner.
 * The editor passes a highlighter iterator placed on the quote token. The handler reads the token
 * type and bounds there, and hasNonClosedLiteral walks ahead and then restores the iterator's
 * position.
 */
package tf.bop.tinto.intellij

import com.intellij.codeInsight.editorActions.MultiCharQuoteHandler
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.highlighter.HighlighterIterator

/** Quote pairing for Tinto strings, single- and triple-quoted. */
class TintoQuoteHandler : MultiCharQuoteHandler {
    /**
     * The caret may sit anywhere inside the close-quote token, so each character of a `"""`
     * counts.
     */
    override fun isClosingQuote(iterator: HighlighterIterator, offset: Int): Boolean =
        iterator.tokenType === TintoTokens.CLOSE_QUOTE
            && offset >= iterator.start && offset < iterator.end

    /**
     * An opening quote counts only at its last character; for a `"""` token spanning 10 to 13,
     * only offset 12 qualifies.
     */
    override fun isOpeningQuote(iterator: HighlighterIterator, offset: Int): Boolean =
        iterator.tokenType === TintoTokens.OPEN_QUOTE && offset == iterator.end - 1

    /**
     * Scans forward for the matching close quote, skipping nested strings; a single-quoted
     * string ends its search at a newline. The iterator is moved back afterwards.
     */
    override fun hasNonClosedLiteral(editor: Editor, iterator: HighlighterIterator, offset: Int): Boolean {
        val chars = editor.document.charsSequence
        // A three-character opening token is taken as a block string, where newlines do not end
        // the search; any other length is single-line.
        val block = iterator.end - iterator.start == 3
        var steps = 0
        // The counter tracks nested strings: each OPEN_QUOTE adds one and each CLOSE_QUOTE removes
        // one. A close quote met at zero is the match, so the literal is closed.
        var nestedStrings = 0
        var newline = false
        try {
            while (true) {
                iterator.advance()
                steps++
                if (iterator.atEnd()) break
                when {
                    iterator.tokenType === TintoTokens.OPEN_QUOTE -> nestedStrings++
                    iterator.tokenType === TintoTokens.CLOSE_QUOTE -> {
                        if (nestedStrings == 0) return false
                        nestedStrings--
                    }
                    // Whitespace containing a newline ends the search for a single-line string,
                    // and the string counts as unclosed; reaching the end of the document also
                    // returns true.
                    !block && iterator.tokenType === TintoTokens.WHITE_SPACE
                        && chars.subSequence(iterator.start, iterator.end).contains('\n') -> newline = true
                }
                if (newline) break
            }
            return true
        } finally {
            // Every advance was counted, including the one that reached the end, so retreating
            // that many times restores the starting token even after an early return.
            repeat(steps) { iterator.retreat() }
        }
    }

    override fun isInsideLiteral(iterator: HighlighterIterator): Boolean =
        iterator.tokenType in TintoTokens.STRING_PARTS

    override fun getClosingQuote(iterator: HighlighterIterator, offset: Int): CharSequence? {
        val open = iterator.tokenType
        if (open !== TintoTokens.OPEN_QUOTE) return null
        val chars = iterator.document.charsSequence
        // The closing text is a copy of the opening token, so `"` gets `"` and `"""` gets `"""`.
        return chars.subSequence(iterator.start, iterator.end).toString()
    }
}
