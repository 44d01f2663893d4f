/*
 * Decides what a Tinto file can run. settingsFor builds test or run settings for a whole file.
 * marker picks the single leaf element that carries a run marker and the mode it offers.
 */
package tf.bop.tinto.intellij

import com.intellij.psi.PsiElement

internal object TintoRunTargets {
    fun settingsFor(element: PsiElement?): TintoRunSettings? {
        val file = element?.containingFile as? TintoFile ?: return null
        // Falls back to the view provider's virtual file when the PSI file has none of its own.
        val path = file.virtualFile?.path ?: file.viewProvider.virtualFile.path
        return when {
            // The test check comes first, so a file that is both a test file and a script gets
            // TEST.
            file.isTestFile() -> TintoRunSettings(TintoRunMode.TEST, path)
            file.isScript() -> TintoRunSettings(TintoRunMode.RUN, path)
            else -> null
        }
    }

    fun marker(element: PsiElement): TintoRunMode? {
        val type = element.node?.elementType ?: return null
        val file = element.containingFile as? TintoFile ?: return null
        // Only leaf elements qualify, so each marker sits on exactly one token.
        if (element.firstChild != null) return null
        val parent = element.parent ?: return null

        if (type == TintoTokens.TEST) {
            // A test keyword is marked only when its TEST_DECL declaration is owned directly by
            // the file and the file is a test file; otherwise the element falls through to the
            // script checks.
            val declaration = parent.takeIf { it.node.elementType == TintoElements.TEST_DECL } as? TintoDeclaration
            if (declaration?.owner is TintoFile && file.isTestFile()) return TintoRunMode.TEST
        }

        if (!file.isScript()) return null
        if (type == TintoTokens.SHEBANG) return TintoRunMode.RUN
        // When the file starts with a shebang, only that token carries the run marker, so the
        // first statement gets none.
        if (file.firstChild?.node?.elementType == TintoTokens.SHEBANG) return null

        val statement = file.getFirstStatement() ?: return null
        if (statement.firstDescendant == element) return TintoRunMode.RUN
        return null
    }

    /**
     * Follows first children down to the deepest leftmost leaf; a leaf returns itself.
     */
    private val PsiElement.firstDescendant: PsiElement?
        get() {
            var current: PsiElement? = this
            while (current?.firstChild != null) current = current.firstChild
            return current
        }
}
