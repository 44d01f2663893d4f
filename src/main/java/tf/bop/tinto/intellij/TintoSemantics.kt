/*
 * Picks a highlight key for one PSI element at a time, using only its token type, its parent and
 * grandparent, and its nearest significant neighbours. keyFor checks in a fixed order: contextual
 * keyword tokens, then the import `go`, then declaration names, then the parent's element type for
 * plain identifiers. Each later check only runs when the earlier ones did not return.
 * significantSibling skips whitespace and comments when looking at a neighbour. The object keeps
 * no state, so every call depends only on the tree it is given.
 */
package tf.bop.tinto.intellij

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.psi.PsiElement

/**
 * Classifies Tinto identifiers and the few punctuation tokens that carry meaning, by walking the PSI.
 * Anything ambiguous keeps its lexical colour.
 */
object TintoSemantics {
    /** Nearest sibling that is neither whitespace nor comment, so a comment between two names cannot
     * mislabel them. */
    private fun significantSibling(element: PsiElement, forward: Boolean): PsiElement? {
        // Starts at the immediate neighbour in the chosen direction, and returns null once the run
        // of the parent's children is used up.
        var sibling = if (forward) element.nextSibling else element.prevSibling
        while (sibling != null &&
            (sibling.node.elementType == TintoTokens.WHITE_SPACE || sibling.node.elementType in TintoTokens.COMMENTS)
        ) {
            sibling = if (forward) sibling.nextSibling else sibling.prevSibling
        }
        return sibling
    }

    /** The highlight for [element], or null for the token's ordinary lexical colour. */
    fun keyFor(element: PsiElement): TextAttributesKey? {
        // An element with no AST node gets null, so it keeps its lexical colour.
        val type = element.node?.elementType ?: return null
        // Contextual keyword tokens are coloured the same under any parent, before any tree walk.
        if (type in TintoTokens.CONTEXTUAL_KEYWORDS) {
            return TintoColors.CONTEXTUAL_KEYWORD
        }
        // An OPERATOR token only gets as far as the declaration-name check; after that it drops
        // out and gets null.
        if (type != TintoTokens.IDENTIFIER && type != TintoTokens.OPERATOR) {
            return null
        }
        // A parentless element keeps its lexical colour.
        val parent = element.parent ?: return null
        val parentType = parent.node.elementType

        // A leading `go` in an import spec is contextual only there.
        if (parentType == TintoElements.IMPORT_SPEC &&
            parent.firstChild == element &&
            element.text == "go"
        ) {
            return TintoColors.CONTEXTUAL_KEYWORD
        }

        // A declaration's own name owns its kind, whatever token lexed there. Only `IDENTIFIER` takes the
        // general route below.
        if (parent is TintoDeclaration && parent.nameElement == element) {
            // A declaration kind not listed here yields null, and it returns at once, so such a
            // name never reaches the identifier rules.
            return when (parentType) {
                TintoElements.FUN_DECL -> TintoColors.FUNCTION_DECLARATION
                TintoElements.STRUCT_DECL,
                TintoElements.CLASS_DECL,
                TintoElements.ENUM_DECL,
                TintoElements.OBJECT_DECL,
                TintoElements.TYPE_DECL -> TintoColors.TYPE_DECLARATION
                TintoElements.TRAIT_DECL -> TintoColors.TRAIT_DECLARATION
                TintoElements.ENUM_VARIANT -> TintoColors.ENUM_VARIANT
                TintoElements.FIELD -> TintoColors.FIELD
                TintoElements.PARAMETER -> TintoColors.PARAMETER
                else -> null
            }
        }
        if (type != TintoTokens.IDENTIFIER) {
            return null
        }
        val text = element.text

        return when (parentType) {
            // A binder of a member declaration is a field; any other binder is a local.
            TintoElements.BINDER -> {
                // The binder's grandparent is the declaration. A binder under a member declaration
                // gives FIELD, and one with no declaration above it or a non-member one gives
                // LOCAL_VARIABLE.
                val decl = parent.parent as? TintoDeclaration
                if (decl != null && decl.isMember) TintoColors.FIELD else TintoColors.LOCAL_VARIABLE
            }

            // Only the declaration's own parameter.
            TintoElements.TYPE_PARAMETER ->
                if (parent.firstChild == element) TintoColors.TYPE_PARAMETER else null

            // Leaf types like `int` keep their keyword colour; they are not resolvable declarations.
            TintoElements.TYPE_NAME ->
                if (text !in TintoTokens.BUILTIN_TYPE_NAMES) TintoColors.TYPE_REFERENCE else null

            // Looks past whitespace and comments to the next token. In `f(name: 1)`, `name` is
            // followed by COLON and is a named argument; in `f(x)`, `x` gets null.
            TintoElements.ARGUMENT ->
                significantSibling(element, forward = true)
                    ?.takeIf { it.node.elementType == TintoTokens.COLON }
                    ?.let { TintoColors.NAMED_ARGUMENT }

            // `receiver.field(...)` is a method call, not a field read.
            TintoElements.SELECTOR_EXPR ->
                (parent.parent?.takeIf { it.node.elementType == TintoElements.CALL_EXPR && it.firstChild == parent })
                    ?.let { TintoColors.FUNCTION_CALL }
                    ?: TintoColors.FIELD

            TintoElements.REFERENCE_EXPR -> {
                // Reference expressions are classified by their grandparent, the holder, and by
                // where the reference sits inside it.
                val holder = parent.parent ?: return null
                val holderType = holder.node.elementType
                when {
                    // A brace entry that starts with the reference and is followed by `=` or `:`,
                    // as in `{ x = 1 }` or `{ x: 1 }`, marks a named argument.
                    holderType == TintoElements.BRACE_ENTRY && holder.firstChild == parent &&
                        (significantSibling(parent, true)?.node?.elementType == TintoTokens.ASSIGN ||
                            significantSibling(parent, true)?.node?.elementType == TintoTokens.COLON)
                        -> TintoColors.NAMED_ARGUMENT
                    // The name must be the callee, the call's first child, and not an argument.
                    holderType == TintoElements.CALL_EXPR && holder.firstChild == parent ->
                        when (text) {
                            in TintoTokens.BUILTIN_FUNCTION_NAMES -> TintoColors.BUILTIN_FUNCTION
                            in TintoTokens.BUILTIN_TYPE_NAMES -> null
                            // A contextual keyword used as a call is not a function call.
                            in TintoTokens.CONTEXTUAL_KEYWORD_NAMES -> null
                            else -> TintoColors.FUNCTION_CALL
                        }
                    // A builtin type name used as an indexed callee gets null and keeps its
                    // lexical colour.
                    holderType == TintoElements.INDEX_EXPR && holder.firstChild == parent &&
                        holder.parent?.node?.elementType == TintoElements.CALL_EXPR &&
                        holder.parent?.firstChild == holder
                        // An indexed name that is itself the callee, `f[T](x)`, is coloured as a call.
                        // Ordinary indexing, `xs[0]`, is untouched.
                        -> if (text !in TintoTokens.BUILTIN_TYPE_NAMES) TintoColors.FUNCTION_CALL else null
                    // An empty name or one with an uppercase first letter gives null. A lone `x`
                    // gives LOCAL_VARIABLE, while a reference with anything before it, or a
                    // pattern after it, gives null.
                    holderType == TintoElements.PATTERN ->
                        text.firstOrNull()?.takeIf { it.isLowerCase() }?.let {
                            // A lowercase pattern is a binding only when it stands alone. Skip `_`, which
                            // never names anything.
                            if (significantSibling(parent, forward = false) != null ||
                                significantSibling(parent, forward = true)?.node?.elementType == TintoElements.PATTERN ||
                                text == "_"
                            ) {
                                null
                            } else {
                                TintoColors.LOCAL_VARIABLE
                            }
                        }
                    else -> null
                }
            }

            else -> null
        }
    }
}
