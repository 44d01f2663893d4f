/*
 * Text checks behind the typing handler. They read only the given character sequence and offset,
 * and never touch the editor.
 */
package tf.bop.tinto.intellij

/** Pure predicates for [TintoTypedHandler]. */
object TintoTyping {

    /** Line prefixes that trigger a reindent once fully typed. */
    private val LEADERS: Set<String> = setOf(
        "{", "}", ")", "]", ".", "?.", "=", "=>", "->", "==>", "-->",
        "else", "case", "catch", "match", "yield",
    )

    /** The caret follows `this-` as its own word, so a `>` typed here makes `this->`. */
    fun afterThisDash(text: CharSequence, offset: Int): Boolean {
        // Needs at least five characters before the caret for "this-". An offset past the text is
        // rejected.
        if (offset < 5 || offset > text.length || text[offset - 1] != '-') {
            return false
        }
        // For "x = this-" with the caret at 9, start is 4, the text from 4 to 8 is "this", and the
        // space before it ends the word.
        val start = offset - 5
        return text.subSequence(start, offset - 1).toString() == "this" &&
            (start == 0 || !TintoLexer.isWordPart(text[start - 1]))
    }

    /** The just-typed char completed a leader that is the whole indented line prefix. */
    fun reindents(text: CharSequence, offset: Int, typed: Char): Boolean {
        // An empty line start or an offset past the text can't hold a leader.
        if (offset <= 0 || offset > text.length) return false
        var start = offset
        // Walks back to the first character of the caret's line.
        while (start > 0 && text[start - 1] != '\n') start--
        val prefix = text.subSequence(start, offset).toString().trimStart(' ', '\t')
        // "  }" after typing '}' passes. "  a }" fails because the prefix isn't a leader, and "
        // els" fails because it isn't in the set.
        if (prefix.isEmpty() || prefix.last() != typed || prefix !in LEADERS) return false
        // A keyword leader that is only the start of a longer word does not count.
        return !(prefix.first().isLetter() && offset < text.length && TintoLexer.isWordPart(text[offset]))
    }
}
