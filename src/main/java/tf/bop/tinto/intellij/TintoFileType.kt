/*
 * Registers the Tinto file type with its display name, description, the "to" default extension and
 * the file icon.
 */
package tf.bop.tinto.intellij

import com.intellij.openapi.fileTypes.LanguageFileType
import javax.swing.Icon

object TintoFileType : LanguageFileType(TintoLanguage) {
    override fun getName(): String = "Tinto"

    override fun getDescription(): String = "Tinto"

    override fun getDefaultExtension(): String = "to"

    override fun getIcon(): Icon = TintoIcons.FILE
}
