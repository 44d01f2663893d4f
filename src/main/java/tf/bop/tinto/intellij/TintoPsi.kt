/*
 * Helpers for walking Tinto PSI trees flatten namespace blocks and `val` groups into plain lists,
 * pull the text out of string literals, and test whether a token type belongs to Tinto.
 */
package tf.bop.tinto.intellij

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

/** Children of [element], with namespace blocks' children laid out in their place. */
fun topLevel(element: PsiElement): List<PsiElement> = element.children.flatMap {
    // Only one level is flattened, so a namespace block nested inside another stays in the list as
    // a single element.
    if (it.node.elementType == TintoElements.NAMESPACE_BLOCK) it.children.toList() else listOf(it)
}

/** Top-level declarations, with `val` groups' members laid out flat. */
fun declarationsIn(element: PsiElement): List<TintoDeclaration> = topLevel(element).flatMap {
    if (it.node.elementType == TintoElements.VAL_GROUP) {
        it.children.filterIsInstance<TintoDeclaration>()
    } else {
        // Children that are not declarations are dropped by the safe cast.
        listOfNotNull(it as? TintoDeclaration)
    }
}

/** The joined string content of a string literal, or the element's text otherwise. */
fun stringValue(element: PsiElement): String {
    val node = element.node
    if (node.elementType != TintoElements.STRING_LITERAL) return element.text
    // Only STRING_CONTENT children are joined, so a literal with none of them yields an empty
    // string.
    return node.getChildren(TintoTokens.STRING_CONTENT).joinToString("") { it.text }
}

/**
 * A null receiver gives false, because the safe call yields null rather than TintoLanguage.
 */
fun IElementType?.isTinto(): Boolean = this?.language == TintoLanguage
