/*
 * Builds editor breadcrumbs from Tinto declarations. acceptElement keeps only container
 * declarations, and the info, icon and tooltip methods then label each accepted element from its
 * kind, name and presentable text.
 */
package tf.bop.tinto.intellij

import com.intellij.lang.Language
import com.intellij.psi.PsiElement
import com.intellij.ui.breadcrumbs.BreadcrumbsProvider
import javax.swing.Icon

/**
 * Breadcrumbs in the editor: shows the container declarations
 * ([TintoOutline.isContainer]) around the caret.
 */
class TintoBreadcrumbsProvider : BreadcrumbsProvider {
    override fun getLanguages(): Array<Language> = arrayOf(TintoLanguage)

    override fun acceptElement(element: PsiElement): Boolean =
        element is TintoDeclaration && TintoOutline.isContainer(element)

    /**
     * The unchecked cast relies on acceptElement having admitted only TintoDeclaration. A missing
     * name gives "test ", "extend " or an empty string, never null.
     */
    override fun getElementInfo(element: PsiElement): String {
        val decl = element as TintoDeclaration
        return when (decl.kind) {
            DeclarationKind.TEST -> "test " + (decl.name ?: "")
            DeclarationKind.EXTEND -> "extend " + (decl.name ?: "")
            else -> decl.name ?: ""
        }
    }

    /**
     * Safe casts here return null rather than throwing when the element is not a declaration.
     */
    override fun getElementIcon(element: PsiElement): Icon? =
        (element as? TintoDeclaration)?.kind?.icon?.invoke()

    override fun getElementTooltip(element: PsiElement): String? =
        (element as? TintoDeclaration)?.presentableText
}
