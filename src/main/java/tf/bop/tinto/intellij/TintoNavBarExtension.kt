/*
 * Gives the navigation bar Tinto declaration and file names, and icons for declarations only,
 * which come from calling the declaration kind's optional icon function.
 */
package tf.bop.tinto.intellij

import com.intellij.ide.navigationToolbar.StructureAwareNavBarModelExtension
import com.intellij.lang.Language
import javax.swing.Icon

internal class TintoNavBarExtension : StructureAwareNavBarModelExtension() {
    override val language: Language
        get() = TintoLanguage

    override fun getPresentableText(item: Any?): String? = when (item) {
        is TintoDeclaration -> item.name
        is TintoFile -> item.name
        else -> null
    }

    override fun getIcon(item: Any?): Icon? = (item as? TintoDeclaration)?.kind?.icon?.invoke()
}
