/*
 * Registers Tinto as a file type that is formatted on save by default, returning the single
 * TintoFileType object.
 */
package tf.bop.tinto.intellij

import com.intellij.codeInsight.actions.onSave.FormatOnSaveOptionsBase

/** Opts Tinto files into format-on-save by default. */
class TintoFormatOnSaveDefaultsProvider : FormatOnSaveOptionsBase.DefaultsProvider {
    override fun getFileTypesFormattedOnSaveByDefault(): List<TintoFileType> =
        listOf(TintoFileType)
}
