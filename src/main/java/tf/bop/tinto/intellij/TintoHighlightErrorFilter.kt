/*
 * Decides for each parser error element whether the IDE highlights it, taking the server check as
 * an injectable function that defaults to tintoServerRunning.
 */
package tf.bop.tinto.intellij

import com.intellij.codeInsight.highlighting.HighlightErrorFilter
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiErrorElement

/**
 * While the `tintols` server is running for the project, the built-in parser's
 * error highlighting for Tinto files is suppressed so errors are not reported twice.
 */
class TintoHighlightErrorFilter(
    private val serverRunning: (Project) -> Boolean = ::tintoServerRunning,
) : HighlightErrorFilter() {
    /**
     * Errors in other languages are always highlighted.
     */
    override fun shouldHighlightErrorElement(element: PsiErrorElement): Boolean =
        element.language != TintoLanguage || !serverRunning(element.project)
}
