/*
 * Defines the node types that make up a parsed Tinto syntax tree: the file root, one singleton
 * TintoElementType per construct, and two TokenSets that group the declaration nodes. Code that
 * walks the tree, such as TintoFile, compares a node's elementType by identity against these
 * fields, so each type must exist exactly once. @JvmField exposes every constant as a plain static
 * field.
 */
package tf.bop.tinto.intellij

import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

object TintoElements {
    /**
     * The root type of every Tinto file tree; passing TintoLanguage binds file-level parsing to
     * the language.
     */
    @JvmField val FILE = IFileElementType("TINTO_FILE", TintoLanguage)

    /**
     * File and namespace structure: namespace headers, modifiers, use and import clauses, and
     * dotted names.
     */
    @JvmField val NAMESPACE_DECL = TintoElementType("NAMESPACE_DECL")
    @JvmField val NAMESPACE_BLOCK = TintoElementType("NAMESPACE_BLOCK")
    @JvmField val MODIFIER_LIST = TintoElementType("MODIFIER_LIST")
    @JvmField val USE_DECL = TintoElementType("USE_DECL")
    @JvmField val IMPORT_DECL = TintoElementType("IMPORT_DECL")
    @JvmField val IMPORT_SPEC = TintoElementType("IMPORT_SPEC")
    @JvmField val IMPORT_SELECTION = TintoElementType("IMPORT_SELECTION")
    @JvmField val QUALIFIED_NAME = TintoElementType("QUALIFIED_NAME")

    /**
     * Nodes for named declarations; most of them also appear in DECLARATIONS below.
     */
    @JvmField val FUN_DECL = TintoElementType("FUN_DECL")
    @JvmField val STRUCT_DECL = TintoElementType("STRUCT_DECL")
    @JvmField val CLASS_DECL = TintoElementType("CLASS_DECL")
    @JvmField val TRAIT_DECL = TintoElementType("TRAIT_DECL")
    @JvmField val ENUM_DECL = TintoElementType("ENUM_DECL")
    @JvmField val ENUM_VARIANT = TintoElementType("ENUM_VARIANT")
    @JvmField val OBJECT_DECL = TintoElementType("OBJECT_DECL")
    @JvmField val TYPE_DECL = TintoElementType("TYPE_DECL")
    @JvmField val EXTEND_DECL = TintoElementType("EXTEND_DECL")
    @JvmField val VAL_DECL = TintoElementType("VAL_DECL")
    @JvmField val VAL_GROUP = TintoElementType("VAL_GROUP")
    @JvmField val FIELD = TintoElementType("FIELD")
    @JvmField val TEST_DECL = TintoElementType("TEST_DECL")

    /**
     * Pieces shared by declarations: bodies, supertype lists, type and value parameters, binders
     * and type references.
     */
    @JvmField val BODY = TintoElementType("BODY")
    @JvmField val EXTENDS_LIST = TintoElementType("EXTENDS_LIST")
    @JvmField val TYPE_PARAMETER_LIST = TintoElementType("TYPE_PARAMETER_LIST")
    @JvmField val TYPE_PARAMETER = TintoElementType("TYPE_PARAMETER")
    @JvmField val PARAMETER_LIST = TintoElementType("PARAMETER_LIST")
    @JvmField val PARAMETER = TintoElementType("PARAMETER")
    @JvmField val BINDER = TintoElementType("BINDER")
    @JvmField val TYPE = TintoElementType("TYPE")
    @JvmField val TYPE_NAME = TintoElementType("TYPE_NAME")

    /**
     * Block-shaped and control-flow expressions, including match arms, patterns and generators.
     */
    @JvmField val BLOCK = TintoElementType("BLOCK")
    @JvmField val LAMBDA = TintoElementType("LAMBDA")
    @JvmField val LAMBDA_PARAMETERS = TintoElementType("LAMBDA_PARAMETERS")
    @JvmField val IF_EXPR = TintoElementType("IF_EXPR")
    @JvmField val FOR_EXPR = TintoElementType("FOR_EXPR")
    @JvmField val GENERATOR = TintoElementType("GENERATOR")
    @JvmField val WHILE_STMT = TintoElementType("WHILE_STMT")
    @JvmField val MATCH_EXPR = TintoElementType("MATCH_EXPR")
    @JvmField val MATCH_BODY = TintoElementType("MATCH_BODY")
    @JvmField val CASE_CLAUSE = TintoElementType("CASE_CLAUSE")
    @JvmField val CATCH_EXPR = TintoElementType("CATCH_EXPR")
    @JvmField val PATTERN = TintoElementType("PATTERN")

    /**
     * Statement nodes that produce no value of their own, plus assignment.
     */
    @JvmField val RETURN_STMT = TintoElementType("RETURN_STMT")
    @JvmField val RAISE_STMT = TintoElementType("RAISE_STMT")
    @JvmField val BREAK_STMT = TintoElementType("BREAK_STMT")
    @JvmField val CONTINUE_STMT = TintoElementType("CONTINUE_STMT")
    @JvmField val DEFER_STMT = TintoElementType("DEFER_STMT")
    @JvmField val ASSIGNMENT = TintoElementType("ASSIGNMENT")

    /**
     * Expression nodes, from calls and member selection through operators to literals and string
     * interpolation.
     */
    @JvmField val CALL_EXPR = TintoElementType("CALL_EXPR")
    @JvmField val ARGUMENT_LIST = TintoElementType("ARGUMENT_LIST")
    @JvmField val ARGUMENT = TintoElementType("ARGUMENT")
    @JvmField val INDEX_EXPR = TintoElementType("INDEX_EXPR")
    @JvmField val REFERENCE_EXPR = TintoElementType("REFERENCE_EXPR")
    @JvmField val SELECTOR_EXPR = TintoElementType("SELECTOR_EXPR")
    @JvmField val BINARY_EXPR = TintoElementType("BINARY_EXPR")
    @JvmField val PREFIX_EXPR = TintoElementType("PREFIX_EXPR")
    @JvmField val TRY_EXPR = TintoElementType("TRY_EXPR")
    @JvmField val UNWRAP_EXPR = TintoElementType("UNWRAP_EXPR")
    @JvmField val IS_EXPR = TintoElementType("IS_EXPR")
    @JvmField val PAREN_EXPR = TintoElementType("PAREN_EXPR")
    @JvmField val LIST_EXPR = TintoElementType("LIST_EXPR")
    @JvmField val MAP_ENTRY = TintoElementType("MAP_ENTRY")
    @JvmField val BRACE_LIT = TintoElementType("BRACE_LIT")
    @JvmField val BRACE_ENTRY = TintoElementType("BRACE_ENTRY")
    @JvmField val LITERAL = TintoElementType("LITERAL")
    @JvmField val STRING_LITERAL = TintoElementType("STRING_LITERAL")
    @JvmField val INTERPOLATION = TintoElementType("INTERPOLATION")

    /**
     * Every node type that counts as a declaration. VAL_GROUP is not in this set, so callers that
     * skip declarations must exclude it separately, as TintoFile.getFirstStatement does. A
     * TokenSet membership check is a constant-time lookup.
     */
    @JvmField val DECLARATIONS: TokenSet = TokenSet.create(
        FUN_DECL,
        STRUCT_DECL,
        CLASS_DECL,
        TRAIT_DECL,
        ENUM_DECL,
        ENUM_VARIANT,
        OBJECT_DECL,
        TYPE_DECL,
        EXTEND_DECL,
        VAL_DECL,
        FIELD,
        TEST_DECL,
        PARAMETER,
    )

    /**
     * A subset of DECLARATIONS that leaves out functions, vals, fields, tests, parameters and enum
     * variants, but keeps EXTEND_DECL.
     */
    @JvmField val TYPE_DECLARATIONS: TokenSet = TokenSet.create(
        STRUCT_DECL,
        CLASS_DECL,
        TRAIT_DECL,
        ENUM_DECL,
        OBJECT_DECL,
        TYPE_DECL,
        EXTEND_DECL,
    )
}
