/*
 * Defines the text attribute keys that color Tinto code in the editor, each with a platform
 * default color as its fallback, so it looks right in any scheme until a user overrides it. Every
 * key is made through key, then listed in DESCRIPTORS so it appears on the color settings page
 * under a grouped path. TAGS gives short names for the semantic keys: declarations, references and
 * calls rather than plain tokens. DESCRIPTORS and TAGS read the key fields, so they must stay
 * below them, since object properties initialize in declaration order.
 */
package tf.bop.tinto.intellij

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.HighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.options.colors.AttributesDescriptor

/**
 * A singleton, so each key is created once, when the object is first used, and every caller shares
 * the same instances.
 */
object TintoColors {
    @JvmField val KEYWORD = key("KEYWORD", DefaultLanguageHighlighterColors.KEYWORD)
    /**
     * Built-in types, contextual keywords and the receiver all fall back to the keyword color, so
     * by default they look the same as keywords and differ only once a user sets them apart.
     */
    @JvmField val BUILTIN_TYPE = key("BUILTIN_TYPE", DefaultLanguageHighlighterColors.KEYWORD)
    @JvmField val CONTEXTUAL_KEYWORD = key(
        "CONTEXTUAL_KEYWORD",
        DefaultLanguageHighlighterColors.KEYWORD,
    )
    @JvmField val RECEIVER = key("RECEIVER", DefaultLanguageHighlighterColors.KEYWORD)
    @JvmField val NUMBER = key("NUMBER", DefaultLanguageHighlighterColors.NUMBER)
    @JvmField val STRING = key("STRING", DefaultLanguageHighlighterColors.STRING)
    /**
     * A string tag takes the function call color as its fallback, so by default it matches a call
     * rather than the string it is attached to.
     */
    @JvmField val STRING_TAG = key("STRING_TAG", DefaultLanguageHighlighterColors.FUNCTION_CALL)
    @JvmField val VALID_ESCAPE = key(
        "VALID_ESCAPE",
        DefaultLanguageHighlighterColors.VALID_STRING_ESCAPE,
    )
    @JvmField val INVALID_ESCAPE = key(
        "INVALID_ESCAPE",
        DefaultLanguageHighlighterColors.INVALID_STRING_ESCAPE,
    )
    /**
     * Interpolation borrows the valid escape color as its fallback, so by default interpolated
     * parts and valid escapes look alike.
     */
    @JvmField val INTERPOLATION = key(
        "INTERPOLATION",
        DefaultLanguageHighlighterColors.VALID_STRING_ESCAPE,
    )
    @JvmField val LINE_COMMENT = key("LINE_COMMENT", DefaultLanguageHighlighterColors.LINE_COMMENT)
    @JvmField val BLOCK_COMMENT = key(
        "BLOCK_COMMENT",
        DefaultLanguageHighlighterColors.BLOCK_COMMENT,
    )
    @JvmField val DOC_COMMENT = key("DOC_COMMENT", DefaultLanguageHighlighterColors.DOC_COMMENT)
    @JvmField val OPERATOR = key("OPERATOR", DefaultLanguageHighlighterColors.OPERATION_SIGN)
    /**
     * The arrow has its own key but the same operation sign fallback as OPERATOR, so the two
     * differ only after a user changes one of them.
     */
    @JvmField val ARROW = key("ARROW", DefaultLanguageHighlighterColors.OPERATION_SIGN)
    @JvmField val BRACES = key("BRACES", DefaultLanguageHighlighterColors.BRACES)
    @JvmField val PARENTHESES = key("PARENTHESES", DefaultLanguageHighlighterColors.PARENTHESES)
    @JvmField val BRACKETS = key("BRACKETS", DefaultLanguageHighlighterColors.BRACKETS)
    @JvmField val COMMA = key("COMMA", DefaultLanguageHighlighterColors.COMMA)
    @JvmField val SEMICOLON = key("SEMICOLON", DefaultLanguageHighlighterColors.SEMICOLON)
    @JvmField val DOT = key("DOT", DefaultLanguageHighlighterColors.DOT)
    @JvmField val IDENTIFIER = key("IDENTIFIER", DefaultLanguageHighlighterColors.IDENTIFIER)
    /**
     * Unlike the others, this falls back to the general HighlighterColors bad character style, not
     * a language default.
     */
    @JvmField val BAD_CHARACTER = key("BAD_CHARACTER", HighlighterColors.BAD_CHARACTER)
    @JvmField val FUNCTION_DECLARATION = key(
        "FUNCTION_DECLARATION",
        DefaultLanguageHighlighterColors.FUNCTION_DECLARATION,
    )
    @JvmField val TYPE_DECLARATION = key(
        "TYPE_DECLARATION",
        DefaultLanguageHighlighterColors.CLASS_NAME,
    )
    @JvmField val TRAIT_DECLARATION = key(
        "TRAIT_DECLARATION",
        DefaultLanguageHighlighterColors.INTERFACE_NAME,
    )
    @JvmField val FIELD = key("FIELD", DefaultLanguageHighlighterColors.INSTANCE_FIELD)
    @JvmField val ENUM_VARIANT = key("ENUM_VARIANT", DefaultLanguageHighlighterColors.STATIC_FIELD)
    @JvmField val PARAMETER = key("PARAMETER", DefaultLanguageHighlighterColors.PARAMETER)
    /**
     * Type parameters and type references share the class reference fallback, and named arguments
     * below share the parameter fallback.
     */
    @JvmField val TYPE_PARAMETER = key(
        "TYPE_PARAMETER",
        DefaultLanguageHighlighterColors.CLASS_REFERENCE,
    )
    @JvmField val TYPE_REFERENCE = key(
        "TYPE_REFERENCE",
        DefaultLanguageHighlighterColors.CLASS_REFERENCE,
    )
    @JvmField val FUNCTION_CALL = key("FUNCTION_CALL", DefaultLanguageHighlighterColors.FUNCTION_CALL)
    @JvmField val BUILTIN_FUNCTION = key(
        "BUILTIN_FUNCTION",
        DefaultLanguageHighlighterColors.PREDEFINED_SYMBOL,
    )
    @JvmField val NAMED_ARGUMENT = key("NAMED_ARGUMENT", DefaultLanguageHighlighterColors.PARAMETER)
    @JvmField val LOCAL_VARIABLE = key(
        "LOCAL_VARIABLE",
        DefaultLanguageHighlighterColors.LOCAL_VARIABLE,
    )

    /**
     * Prefixes every external name with TINTO_, so it cannot clash with another language's key of
     * the same short name. Color schemes store overrides by this external name, so renaming a key
     * means settings saved for the old name no longer apply.
     */
    private fun key(name: String, fallback: TextAttributesKey): TextAttributesKey =
        TextAttributesKey.createTextAttributesKey("TINTO_$name", fallback)

    /**
     * Each path is split on // into nested groups on the color settings page, so "Literals//Escape
     * sequence//Valid" shows as Valid under Escape sequence under Literals. A key left out of this
     * array still colors the editor but cannot be changed on that page.
     */
    val DESCRIPTORS: Array<AttributesDescriptor> = arrayOf(
        AttributesDescriptor("Keywords//Keyword", KEYWORD),
        AttributesDescriptor("Keywords//Built-in type", BUILTIN_TYPE),
        AttributesDescriptor(
            "Keywords//Contextual keyword (it, go, unary_, type, namespace, using)",
            CONTEXTUAL_KEYWORD,
        ),
        AttributesDescriptor("Keywords//Receiver (this)", RECEIVER),
        AttributesDescriptor("Literals//Number", NUMBER),
        AttributesDescriptor("Literals//String", STRING),
        AttributesDescriptor("Literals//String tag", STRING_TAG),
        AttributesDescriptor("Literals//Escape sequence//Valid", VALID_ESCAPE),
        AttributesDescriptor("Literals//Escape sequence//Invalid", INVALID_ESCAPE),
        AttributesDescriptor("Literals//Interpolation", INTERPOLATION),
        AttributesDescriptor("Comments//Line comment", LINE_COMMENT),
        AttributesDescriptor("Comments//Block comment", BLOCK_COMMENT),
        AttributesDescriptor("Comments//Doc comment", DOC_COMMENT),
        AttributesDescriptor("Braces and Operators//Operator", OPERATOR),
        AttributesDescriptor("Braces and Operators//Arrow", ARROW),
        AttributesDescriptor("Braces and Operators//Braces", BRACES),
        AttributesDescriptor("Braces and Operators//Parentheses", PARENTHESES),
        AttributesDescriptor("Braces and Operators//Brackets", BRACKETS),
        AttributesDescriptor("Braces and Operators//Comma", COMMA),
        AttributesDescriptor("Braces and Operators//Semicolon", SEMICOLON),
        AttributesDescriptor("Braces and Operators//Dot", DOT),
        AttributesDescriptor("Identifiers//Default", IDENTIFIER),
        AttributesDescriptor("Identifiers//Local variable", LOCAL_VARIABLE),
        AttributesDescriptor("Identifiers//Parameter", PARAMETER),
        AttributesDescriptor("Identifiers//Named argument", NAMED_ARGUMENT),
        AttributesDescriptor("Identifiers//Field", FIELD),
        AttributesDescriptor("Identifiers//Enum variant", ENUM_VARIANT),
        AttributesDescriptor("Declarations//Function", FUNCTION_DECLARATION),
        AttributesDescriptor(
            "Declarations//Struct, class, enum, object or type",
            TYPE_DECLARATION,
        ),
        AttributesDescriptor("Declarations//Trait", TRAIT_DECLARATION),
        AttributesDescriptor("Types//Type reference", TYPE_REFERENCE),
        AttributesDescriptor("Types//Type parameter", TYPE_PARAMETER),
        AttributesDescriptor("Calls//Function call", FUNCTION_CALL),
        AttributesDescriptor("Calls//Built-in function", BUILTIN_FUNCTION),
        AttributesDescriptor("Bad character", BAD_CHARACTER),
    )

    // Tag names mapped to the attribute keys they stand for.
    val TAGS: Map<String, TextAttributesKey> = mapOf(
        "fun" to FUNCTION_DECLARATION,
        "decl" to TYPE_DECLARATION,
        "trait" to TRAIT_DECLARATION,
        "field" to FIELD,
        "variant" to ENUM_VARIANT,
        "param" to PARAMETER,
        "tparam" to TYPE_PARAMETER,
        "type" to TYPE_REFERENCE,
        "call" to FUNCTION_CALL,
        "builtin" to BUILTIN_FUNCTION,
        "named" to NAMED_ARGUMENT,
        "local" to LOCAL_VARIABLE,
        "contextual" to CONTEXTUAL_KEYWORD,
    )
}
