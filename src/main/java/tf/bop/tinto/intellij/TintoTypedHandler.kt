/*
 * Hooks typing in Tinto files. checkAutoPopup runs before the typed character is inserted, so its
 * check sees the text up to the dash. charTyped runs after the character is in the document, so
 * its check sees the finished leader. Both methods always return CONTINUE, so other handlers still
 * run.
 */
package tf.bop.tinto.intellij

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** Pops up completion after `this->` and reindents a line once its leader is typed. */
class TintoTypedHandler : TypedHandlerDelegate() {

    override fun checkAutoPopup(
        charTyped: Char, project: Project, editor: Editor, file: PsiFile,
    ): Result {
        if (file.language is TintoLanguage && charTyped == '>') {
            val caret = editor.caretModel.offset
            // The '>' is not yet in the document, so the check looks for "this-" ending right at
            // the caret.
            if (TintoTyping.afterThisDash(editor.document.charsSequence, caret)) {
                AutoPopupController.getInstance(project).scheduleAutoPopup(editor)
            }
        }
        return Result.CONTINUE
    }

    override fun charTyped(c: Char, project: Project, editor: Editor, file: PsiFile): Result {
        if (file.language !is TintoLanguage) return Result.CONTINUE
        val document = editor.document
        val caret = editor.caretModel.offset
        // The caret now sits just after the typed character, so the line to reindent is the
        // caret's own line.
        if (TintoTyping.reindents(document.charsSequence, caret, c)) {
            TintoReindent.line(document, document.getLineNumber(caret))
        }
        return Result.CONTINUE
    }
}
