/*
 * Handles Enter pressed between a matching pair of round, curly or square brackets. Instead of
 * running the formatter, it re-indents only the line that holds the offset, using TintoReindent.
 */
package tf.bop.tinto.intellij

import com.intellij.codeInsight.editorActions.enter.EnterBetweenBracesDelegate
import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

class TintoEnterBetweenBracesDelegate : EnterBetweenBracesDelegate() {
    override fun isBracePair(lBrace: Char, rBrace: Char): Boolean =
        lBrace == '(' && rBrace == ')' || lBrace == '{' && rBrace == '}' || lBrace == '[' && rBrace == ']'

    /**
     * The caret and the line start are read before re-indenting. If the caret was at column zero,
     * it is put back there afterwards, because indentation inserted at the line start could
     * otherwise push it right.
     */
    override fun formatAtOffset(file: PsiFile, editor: Editor, offset: Int, language: Language?) {
        val document = editor.document
        val line = document.getLineNumber(offset)
        val caret = editor.caretModel.offset
        val lineStart = document.getLineStartOffset(line)
        TintoReindent.line(document, line)
        if (caret == lineStart) {
            editor.caretModel.moveToOffset(lineStart)
        }
    }
}
