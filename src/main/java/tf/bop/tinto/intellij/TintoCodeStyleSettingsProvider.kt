/*
 * Supplies Tinto's default indentation and a short sample for the code style preview.
 */
package tf.bop.tinto.intellij

import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider

/**
 * Seeds tab indentation as the default code style for Tinto.
 */
class TintoCodeStyleSettingsProvider : LanguageCodeStyleSettingsProvider() {
    override fun getLanguage(): TintoLanguage = TintoLanguage

    override fun getCodeSample(settingsType: SettingsType): String =
        "fun main() {\n\tprintln('hello')\n}\n"

    override fun customizeDefaults(
        settings: CommonCodeStyleSettings,
        options: CommonCodeStyleSettings.IndentOptions,
    ) {
        // Indents with tab characters, and the tab, indent and continuation widths are all 2. One
        // tab therefore equals one indent level, and continuation lines line up with ordinary
        // indents.
        options.USE_TAB_CHARACTER = true
        options.TAB_SIZE = TintoIndenter.UNIT
        options.INDENT_SIZE = TintoIndenter.UNIT
        options.CONTINUATION_INDENT_SIZE = TintoIndenter.UNIT
    }
}
