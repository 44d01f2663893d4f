/*
 * Wraps a Tinto syntax-tree node that declares something and derives its kind, its name and the
 * node holding it, its parameter, result and declared types, its body and members, and how it
 * appears in navigation lists. Every property is recomputed from child nodes on each read, and
 * nothing is cached. The name lookup feeds getName, getTextOffset and the presentation text. kind
 * relies on owner and isMember to tell a method from a free function, and compact flattens types
 * and parameter lists onto one line for display.
 */
package tf.bop.tinto.intellij

import com.intellij.lang.ASTNode
import com.intellij.navigation.ItemPresentation
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.TokenSet
import tf.bop.tinto.intellij.TintoElements.BINDER
import tf.bop.tinto.intellij.TintoElements.BLOCK
import tf.bop.tinto.intellij.TintoElements.BODY
import tf.bop.tinto.intellij.TintoElements.CLASS_DECL
import tf.bop.tinto.intellij.TintoElements.ENUM_DECL
import tf.bop.tinto.intellij.TintoElements.ENUM_VARIANT
import tf.bop.tinto.intellij.TintoElements.EXTEND_DECL
import tf.bop.tinto.intellij.TintoElements.FIELD
import tf.bop.tinto.intellij.TintoElements.FUN_DECL
import tf.bop.tinto.intellij.TintoElements.NAMESPACE_BLOCK
import tf.bop.tinto.intellij.TintoElements.OBJECT_DECL
import tf.bop.tinto.intellij.TintoElements.PARAMETER
import tf.bop.tinto.intellij.TintoElements.PARAMETER_LIST
import tf.bop.tinto.intellij.TintoElements.STRING_LITERAL
import tf.bop.tinto.intellij.TintoElements.STRUCT_DECL
import tf.bop.tinto.intellij.TintoElements.TEST_DECL
import tf.bop.tinto.intellij.TintoElements.TRAIT_DECL
import tf.bop.tinto.intellij.TintoElements.TYPE
import tf.bop.tinto.intellij.TintoElements.TYPE_DECL
import tf.bop.tinto.intellij.TintoElements.VAL_DECL
import tf.bop.tinto.intellij.TintoElements.VAL_GROUP
import tf.bop.tinto.intellij.TintoTokens.ARROW
import tf.bop.tinto.intellij.TintoTokens.BODY_ARROWS
import tf.bop.tinto.intellij.TintoTokens.IDENTIFIER
import tf.bop.tinto.intellij.TintoTokens.OPERATOR
import javax.swing.Icon

/**
 * A named declaration: a function, type, enum variant, field, value, parameter, or test.
 */
class TintoDeclaration(node: ASTNode) : TintoElement(node) {

    /**
     * Any element type not matched here falls to VALUE, and that includes VAL_DECL.
     */
    val kind: DeclarationKind
        get() = when (node.elementType) {
            // A function is a method only when isMember sees a BODY as its owner. Because owner
            // looks through a namespace block, a function in a namespace block inside a body is
            // still a method.
            FUN_DECL -> if (isMember) DeclarationKind.METHOD else DeclarationKind.FUNCTION
            STRUCT_DECL -> DeclarationKind.STRUCT
            CLASS_DECL -> DeclarationKind.CLASS
            TRAIT_DECL -> DeclarationKind.TRAIT
            ENUM_DECL -> DeclarationKind.ENUM
            ENUM_VARIANT -> DeclarationKind.VARIANT
            OBJECT_DECL -> DeclarationKind.OBJECT
            TYPE_DECL -> DeclarationKind.TYPE
            EXTEND_DECL -> DeclarationKind.EXTEND
            FIELD -> DeclarationKind.FIELD
            TEST_DECL -> DeclarationKind.TEST
            PARAMETER -> DeclarationKind.PARAMETER
            else -> DeclarationKind.VALUE
        }

    /**
     * The element directly containing this declaration, looking through a `val` group and a
     * `namespace … { }` block.
     */
    val owner: PsiElement?
        get() = parent?.let {
            // A VAL_GROUP is unwrapped first, then a NAMESPACE_BLOCK, one level each. For example,
            // the parent chain VAL_GROUP, NAMESPACE_BLOCK, BODY yields BODY, but a namespace block
            // nested in another namespace block stops at the outer block.
            if (it.node?.elementType == VAL_GROUP) it.parent else it
        }?.let {
            if (it.node?.elementType == NAMESPACE_BLOCK) it.parent else it
        }

    /** True when this declaration sits directly inside a body. */
    val isMember: Boolean get() = owner?.node?.elementType == BODY

    /**
     * The element holding the name — an identifier or operator, a test's string, an `extend`'s
     * type, or a `val`'s binder.
     */
    val nameElement: PsiElement?
        get() {
            val type = node.elementType
            // A test's name element is the string literal node itself, so getName passes it
            // through stringValue instead of using its raw text.
            if (type == TEST_DECL) return node.findChildByType(STRING_LITERAL)?.psi
            // An `extend` declaration is named by the type it extends.
            if (type == EXTEND_DECL) return node.findChildByType(TYPE)?.psi
            // A `val` is named by its first binder.
            if (type == VAL_DECL) return node.findChildByType(BINDER)?.psi
            // The first identifier (or, for a function, symbolic operator) is the name. A
            // parameter list, a body, a type, or a block stops the search.
            var child = node.firstChildNode
            // The scan walks direct children in order and returns the first name-like token, so an
            // identifier found later, after a type or body, is never taken as the name.
            while (child != null) {
                val t = child.elementType
                when {
                    t === IDENTIFIER -> {
                        // `fun unary_` followed by an operator declares a prefix operator; the
                        // operator token is then the name element.
                        if (child.text == "unary_" && type === FUN_DECL) {
                            // treeNext is the immediate sibling, so only an operator token
                            // directly after `unary_` counts. Otherwise the `unary_` identifier
                            // itself is the name.
                            val op = child.treeNext?.takeIf { it.elementType === OPERATOR }
                            return op?.psi ?: child.psi
                        }
                        return child.psi
                    }
                    // A symbolic operator names only a function. In any other declaration an
                    // OPERATOR token is skipped.
                    t === OPERATOR && type === FUN_DECL -> return child.psi
                    // Reaching a parameter list, body, type or block before any name means the
                    // declaration has no name element and yields null.
                    t === PARAMETER_LIST || t === BODY || t === TYPE || t === BLOCK -> return null
                    else -> child = child.treeNext
                }
            }
            return null
        }

    override fun getName(): String? {
        val el = nameElement ?: return null
        if (node.elementType == TEST_DECL) return stringValue(el)
        // A prefix-unary operator's name is `unary_` + the symbolic token that follows it.
        if (node.elementType == FUN_DECL && el.node.elementType == OPERATOR) {
            // This rebuilds the full name from the operator's previous sibling, mirroring the
            // lookup in nameElement. For `fun unary_-` the name is "unary_-", while a function
            // named by a bare `+` gets just "+".
            val prev = el.node.treePrev
            if (prev != null && prev.elementType == IDENTIFIER && prev.text == "unary_") {
                return "unary_${el.text}"
            }
        }
        return el.text
    }

    /**
     * Navigation and the caret land on the name rather than the declaration's first token. When
     * there is no name element, the element's own offset is used.
     */
    override fun getTextOffset(): Int = nameElement?.textRange?.startOffset ?: super.getTextOffset()

    /** The declaration's parameter clause — function parameters, or an enum variant's payload. */
    val parameterList: PsiElement? get() = node.findChildByType(PARAMETER_LIST)?.psi

    /** The result type after the result arrow, or null when there is none. */
    val resultType: PsiElement?
        get() {
            var child = node.firstChildNode
            while (child != null) {
                when {
                    // Only an arrow met before any block or body arrow counts. The result is null
                    // if no TYPE node follows that arrow.
                    child.elementType === ARROW ->
                        // The result type is the first TYPE node after the arrow.
                        return generateSequence(child.treeNext) { it.treeNext }
                            .firstOrNull { it.elementType === TYPE }?.psi
                    child.elementType === BLOCK || child.elementType in BODY_ARROWS -> return null
                    else -> child = child.treeNext
                }
            }
            return null
        }

    /** A field's, value's, or parameter's declared type, or null when omitted. */
    val declaredType: PsiElement? get() = node.findChildByType(TYPE)?.psi

    /** The declaration's body or block. */
    val body: PsiElement? get() = node.findChildByType(TokenSet.create(BODY, BLOCK))?.psi

    /** The declarations directly inside this declaration's body. */
    val members: List<TintoDeclaration>
        get() = node.findChildByType(BODY)?.psi?.let { declarationsIn(it) }.orEmpty()

    /** Presentation text: the name plus a parameter list / type when there is one. */
    val presentableText: String
        get() {
            // "?" stands in when there is no name. For example, a function `add` with the
            // parameter text "(a: Int,\n    b: Int)" and result type Int shows as "add(a: Int, b:
            // Int): Int".
            val n = getName() ?: "?"
            return when (node.elementType) {
                FUN_DECL -> n + (parameterList?.text?.let { compact(it) }.orEmpty()) + (resultType?.text?.let { ": ${compact(it)}" }.orEmpty())
                ENUM_VARIANT -> n + (parameterList?.text?.let { compact(it) }.orEmpty())
                FIELD, VAL_DECL, PARAMETER -> n + (declaredType?.text?.let { ": ${compact(it)}" }.orEmpty())
                else -> n
            }
        }

    /**
     * The location string is always null, and the icon is chosen from kind.
     */
    override fun getPresentation(): ItemPresentation = object : ItemPresentation {
        override fun getPresentableText(): String? = this@TintoDeclaration.presentableText
        override fun getLocationString(): String? = null
        override fun getIcon(unused: Boolean): Icon = kind.icon()
    }

    /**
     * This shows the node's element type, which tells declarations apart in debug output.
     */
    override fun toString(): String = "TintoDeclaration(${node.elementType})"

    /**
     * Leading and trailing whitespace runs become single spaces rather than being removed. For
     * example, "(a: Int,\n    b: Int)" becomes "(a: Int, b: Int)".
     */
    companion object {
        /** Collapses every run of whitespace into a single space. */
        fun compact(text: String): String = text.replace(Regex("\\s+"), " ")
    }
}
