/*
 * Decides where Tinto live templates may expand, and names new files made from the Tinto file
 * templates.
 */
package tf.bop.tinto.intellij

import com.intellij.psi.PsiFile

/** Live-template context and file-name helpers ([tf.bop.tinto.intellij.TintoTemplateContextType]). */
object TintoTemplates {

    const val FILE = "TintoFile"
    const val SCRIPT = "TintoScript"
    const val TEST = "TintoTest"

    /** Plain code positions in a Tinto file: no comment, string, or interpolation dollar under the caret. */
    fun inCode(file: PsiFile, offset: Int): Boolean {
        if (file.language !is TintoLanguage) return false
        // Falling back to offset - 1 finds the token just before a caret at the end of the text.
        // If neither position has an element, the position counts as code.
        val element = file.findElementAt(offset) ?: file.findElementAt(offset - 1) ?: return true
        val type = element.node?.elementType
        return type !in TintoTokens.COMMENTS &&
            type !in TintoTokens.STRING_PARTS &&
            type != TintoTokens.INTERP_DOLLAR
    }

    /** Files made from the [TEST] template get a `_test` suffix. */
    fun fileName(name: String, template: String): String {
        // With the TEST template, "foo.to" becomes "foo_test" and "foo_test.to" is returned
        // unchanged. Other templates always keep the name as given.
        val stem = name.removeSuffix(".to")
        return if (template == TEST && !stem.endsWith("_test")) "${stem}_test" else name
    }
}
