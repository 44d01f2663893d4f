/*
 * Replaces a line's leading spaces and tabs with the indentation that TintoIndenter computes for
 * the line start.
 */
package tf.bop.tinto.intellij

import com.intellij.openapi.editor.Document

/** Applies the indenter's answer to single lines of a document. */
object TintoReindent {
    /** Re-indents [line]; returns whether the document was changed. */
    fun line(document: Document, line: Int): Boolean {
        val start = document.getLineStartOffset(line)
        val end = document.getLineEndOffset(line)
        val chars = document.charsSequence
        // A null answer from the indenter leaves the line untouched.
        val wanted = TintoIndenter.indentText(chars, start) ?: return false
        var actual = start
        // Stops at the line end, so on a blank line all of its whitespace is replaced.
        while (actual < end && (chars[actual] == ' ' || chars[actual] == '\t')) actual++
        if (chars.subSequence(start, actual).toString() == wanted) return false
        document.replaceString(start, actual, wanted)
        return true
    }
}
