/*
 * Decides which declarations appear as children in the structure outline and finds the nearest
 * member-holding declaration above an element. A file lists its top-level declarations. Type-like
 * declarations list their members, and a class puts its keyword-marked parameters ahead of those
 * members.
 */
package tf.bop.tinto.intellij

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

internal object TintoOutline {
    fun children(element: PsiElement): List<TintoDeclaration> = when (element) {
        is TintoFile -> element.getDeclarations()
        is TintoDeclaration -> {
            val type = element.node.elementType
            // Only these six declaration types produce children, so every other declaration is a
            // leaf in the outline.
            if (type == TintoElements.STRUCT_DECL || type == TintoElements.CLASS_DECL ||
                type == TintoElements.TRAIT_DECL || type == TintoElements.ENUM_DECL ||
                type == TintoElements.OBJECT_DECL || type == TintoElements.EXTEND_DECL
            ) classFields(element) + element.members
            else emptyList()
        }
        else -> emptyList()
    }

    // Class parameters declared with val, var or let count as fields.
    private fun classFields(declaration: TintoDeclaration): List<TintoDeclaration> {
        if (declaration.node.elementType != TintoElements.CLASS_DECL) return emptyList()
        return (declaration.parameterList ?: return emptyList()).children
            .filterIsInstance<TintoDeclaration>()
            .filter { parameter ->
                when (parameter.node.firstChildNode?.elementType) {
                    TintoTokens.VAL, TintoTokens.VAR, TintoTokens.LET -> true
                    else -> false
                }
            }
    }

    // Nearest enclosing declaration that can hold members, stopping at the file.
    fun container(element: PsiElement?): TintoDeclaration? {
        var current = element
        // The walk starts at the element itself, so a container passed in is returned as is.
        // Reaching the file or a null parent gives null.
        while (current !== null && current !is PsiFile) {
            if (current is TintoDeclaration && isContainer(current)) return current
            current = current.parent
        }
        return null
    }

    fun isContainer(declaration: TintoDeclaration): Boolean = when (declaration.kind) {
        DeclarationKind.PARAMETER, DeclarationKind.VARIANT, DeclarationKind.FIELD -> false
        // A value is a container only when it is a member or sits directly in the file, so values
        // local to a body are skipped.
        DeclarationKind.VALUE -> declaration.isMember || declaration.owner is TintoFile
        else -> true
    }
}
