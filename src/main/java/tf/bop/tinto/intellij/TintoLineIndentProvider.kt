/*
 * Connects TintoIndenter to the editor's new-line indent lookup. For Tinto documents, the indent
 * at the given offset is computed from the document's whole text. Other languages are declined
 * through isSuitableFor.
 */
package tf.bop.tinto.intellij

import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.codeStyle.lineIndent.LineIndentProvider

/** Computes the indent of a new line with [TintoIndenter]. */
class TintoLineIndentProvider : LineIndentProvider {

    override fun getLineIndent(
        project: Project,
        editor: Editor,
        language: Language?,
        offset: Int,
    ): String? = TintoIndenter.indentText(editor.document.charsSequence, offset)

    override fun isSuitableFor(language: Language?): Boolean = language is TintoLanguage
}
