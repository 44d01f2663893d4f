/*
 * Registers the case-sensitive language "Tinto" with the IntelliJ platform.
 */
package tf.bop.tinto.intellij

import com.intellij.lang.Language

object TintoLanguage : Language("Tinto") {
    private fun readResolve(): Any = TintoLanguage

    override fun getDisplayName(): String = "Tinto"

    override fun isCaseSensitive(): Boolean = true
}
