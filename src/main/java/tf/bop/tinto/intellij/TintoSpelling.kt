/*
 * Sorts PSI elements into the three spell-checking categories: comments other than the shebang,
 * text fragments of strings whose parent has no STRING_TAG child, and identifiers that are the
 * name element of their TintoDeclaration parent.
 */
package tf.bop.tinto.intellij

import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement

/**
 * Classifies PSI elements for spell-checking.
 */
object TintoSpelling {

    /** Which rule applies to a given element. */
    enum class Kind {
        /** A comment other than the shebang line. */
        COMMENT,

        /** A string-text fragment of an untagged string. */
        TEXT,

        /** The identifier that names a declaration. */
        NAME,

        /**
         * Returned for everything the checks in kindOf don't match, including shebang comments,
         * fragments of tagged strings and identifiers that only refer to a declaration.
         */
        NONE,
    }

    /** Classifies [element] for spell-checking, or [Kind.NONE] if we shouldn't check it. */
    fun kindOf(element: PsiElement): Kind {
        val type = element.node?.elementType
        if (element is PsiComment && type != TintoTokens.SHEBANG) return Kind.COMMENT
        if (type == TintoTokens.STRING_TEXT) {
            // Only fragments of strings without a tag.
            val isRegular = element.parent?.node?.findChildByType(TintoTokens.STRING_TAG) == null
            if (isRegular) return Kind.TEXT
        }
        // Only the identifier that names its declaration, not every identifier.
        if (type == TintoTokens.IDENTIFIER && (element.parent as? TintoDeclaration)?.nameElement == element) {
            return Kind.NAME
        }
        return Kind.NONE
    }
}
