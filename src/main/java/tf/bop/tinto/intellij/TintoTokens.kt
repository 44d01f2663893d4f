/*
 * Defines the token types of the Tinto language for the IntelliJ platform, together with lookup
 * tables and token sets built from them. Keyword tokens are created once from a list of names and
 * shared by the keyword lookup map, the named keyword fields and the keyword set. Reserved
 * operators map their exact text to the punctuation tokens declared above them. The object's
 * properties initialize in the order written, so each table must come after everything it reads.
 */
package tf.bop.tinto.intellij

import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

object TintoTokens {
    /**
     * Reuses the platform's own whitespace and bad-character types rather than creating new ones,
     * so the platform's handling of those types applies to this language too.
     */
    @JvmField val WHITE_SPACE: IElementType = TokenType.WHITE_SPACE
    @JvmField val BAD_CHARACTER: IElementType = TokenType.BAD_CHARACTER

    /**
     * Comment tokens, including the shebang, are grouped into COMMENTS near the end of the object.
     */
    @JvmField val LINE_COMMENT = TintoTokenType("LINE_COMMENT")
    @JvmField val DOC_COMMENT = TintoTokenType("DOC_COMMENT")
    @JvmField val BLOCK_COMMENT = TintoTokenType("BLOCK_COMMENT")
    @JvmField val SHEBANG = TintoTokenType("SHEBANG")

    @JvmField val IDENTIFIER = TintoTokenType("IDENTIFIER")
    @JvmField val NUMBER = TintoTokenType("NUMBER")
    @JvmField val OPERATOR = TintoTokenType("OPERATOR")

    /**
     * Quote, tag and escape pieces of a string literal each get their own type; only text, ESCAPE
     * and INVALID_ESCAPE count as STRING_CONTENT, and the interpolation markers belong to neither
     * string set.
     */
    @JvmField val STRING_TAG = TintoTokenType("STRING_TAG")
    @JvmField val RAW_PREFIX = TintoTokenType("RAW_PREFIX")
    @JvmField val OPEN_QUOTE = TintoTokenType("OPEN_QUOTE")
    @JvmField val CLOSE_QUOTE = TintoTokenType("CLOSE_QUOTE")
    @JvmField val STRING_TEXT = TintoTokenType("STRING_TEXT")
    @JvmField val ESCAPE = TintoTokenType("ESCAPE")
    @JvmField val INVALID_ESCAPE = TintoTokenType("INVALID_ESCAPE")
    @JvmField val INTERP_DOLLAR = TintoTokenType("INTERP_DOLLAR")
    @JvmField val INTERP_OPEN = TintoTokenType("INTERP_OPEN")
    @JvmField val INTERP_CLOSE = TintoTokenType("INTERP_CLOSE")

    /**
     * Punctuation types use their literal text as the debug name, while the types above use
     * upper-case names.
     */
    @JvmField val LPAREN = TintoTokenType("(")
    @JvmField val RPAREN = TintoTokenType(")")
    @JvmField val LBRACKET = TintoTokenType("[")
    @JvmField val RBRACKET = TintoTokenType("]")
    @JvmField val LBRACE = TintoTokenType("{")
    @JvmField val RBRACE = TintoTokenType("}")
    @JvmField val COMMA = TintoTokenType(",")
    @JvmField val SEMICOLON = TintoTokenType(";")
    @JvmField val DOT = TintoTokenType(".")
    @JvmField val ELLIPSIS = TintoTokenType("...")

    @JvmField val ASSIGN = TintoTokenType("=")
    @JvmField val FAT_ARROW = TintoTokenType("=>")
    @JvmField val LONG_FAT_ARROW = TintoTokenType("==>")
    @JvmField val ARROW = TintoTokenType("->")
    @JvmField val LONG_ARROW = TintoTokenType("-->")
    @JvmField val LARROW = TintoTokenType("<-")
    @JvmField val COLON = TintoTokenType(":")
    @JvmField val COLON_COLON = TintoTokenType("::")
    @JvmField val QUESTION = TintoTokenType("?")
    @JvmField val QUESTION_DOT = TintoTokenType("?.")
    @JvmField val ELVIS = TintoTokenType("??")
    @JvmField val AND_AND = TintoTokenType("&&")
    @JvmField val OR_OR = TintoTokenType("||")
    @JvmField val AT = TintoTokenType("@")

    /**
     * These three are separate types, not entries of KEYWORD_NAMES, so KEYWORD_SET never contains
     * them; they are grouped only in CONTEXTUAL_KEYWORDS.
     */
    @JvmField val TYPE = TintoTokenType("type")
    @JvmField val NAMESPACE = TintoTokenType("namespace")
    @JvmField val USING = TintoTokenType("using")
    @JvmField val BUILTIN_TYPE = TintoTokenType("BUILTIN_TYPE")
    @JvmField val CONTEXTUAL_KEYWORD = TintoTokenType("CONTEXTUAL_KEYWORD")
    @JvmField val RECEIVER = TintoTokenType("RECEIVER")
    @JvmField val MEMBER_ARROW = TintoTokenType("MEMBER_ARROW")

    /**
     * Names must be unique, because associateWith keeps only the last type created for a repeated
     * key, and any field that looked up the name could then point to a different instance.
     */
    val KEYWORD_NAMES: List<String> = listOf(
        "as", "break", "case", "catch", "class", "continue", "def", "defer", "else",
        "enum", "extend", "extends", "false", "for", "fun", "if", "import",
        "infix", "is", "let", "match", "nil", "object", "private", "raise",
        "raw",
        "return", "struct", "tag", "test", "trait", "true", "use", "val", "var",
        "while", "yield"
    )

    /**
     * Must stay above the keyword fields: during object initialization, keyword() reads this map,
     * and if it were declared later it would not yet be set.
     */
    val KEYWORDS: Map<String, IElementType> = KEYWORD_NAMES.associateWith { TintoTokenType(it) }

    /**
     * Each field is the same instance held in KEYWORDS, so comparing a token against AS and
     * looking it up in the map by "as" give the same object.
     */
    @JvmField val AS = keyword("as")
    @JvmField val BREAK = keyword("break")
    @JvmField val CASE = keyword("case")
    @JvmField val CATCH = keyword("catch")
    @JvmField val CLASS = keyword("class")
    @JvmField val CONTINUE = keyword("continue")
    @JvmField val DEF = keyword("def")
    @JvmField val DEFER = keyword("defer")
    @JvmField val ELSE = keyword("else")
    @JvmField val ENUM = keyword("enum")
    @JvmField val EXTEND = keyword("extend")
    @JvmField val EXTENDS = keyword("extends")
    @JvmField val FALSE = keyword("false")
    @JvmField val FOR = keyword("for")
    @JvmField val FUN = keyword("fun")
    @JvmField val IF = keyword("if")
    @JvmField val IMPORT = keyword("import")
    @JvmField val INFIX = keyword("infix")
    @JvmField val IS = keyword("is")
    @JvmField val LET = keyword("let")
    @JvmField val MATCH = keyword("match")
    @JvmField val NIL = keyword("nil")
    @JvmField val OBJECT = keyword("object")
    @JvmField val PRIVATE = keyword("private")
    @JvmField val RAISE = keyword("raise")
    @JvmField val RAW = keyword("raw")
    @JvmField val RETURN = keyword("return")
    @JvmField val STRUCT = keyword("struct")
    @JvmField val TAG = keyword("tag")
    @JvmField val TEST = keyword("test")
    @JvmField val TRAIT = keyword("trait")
    @JvmField val TRUE = keyword("true")
    @JvmField val USE = keyword("use")
    @JvmField val VAL = keyword("val")
    @JvmField val VAR = keyword("var")
    @JvmField val WHILE = keyword("while")
    @JvmField val YIELD = keyword("yield")

    /**
     * Lookup from exact operator text to its shared token. For example, "??" yields ELVIS. DOT and
     * ELLIPSIS are not listed here, so they are not part of RESERVED_OPERATOR_SET.
     */
    val RESERVED_OPERATORS: Map<String, IElementType> = mapOf(
        "=" to ASSIGN,
        "=>" to FAT_ARROW,
        "==>" to LONG_FAT_ARROW,
        "->" to ARROW,
        "-->" to LONG_ARROW,
        "<-" to LARROW,
        ":" to COLON,
        "::" to COLON_COLON,
        "?" to QUESTION,
        "?." to QUESTION_DOT,
        "??" to ELVIS,
        "&&" to AND_AND,
        "||" to OR_OR,
        "@" to AT
    )

    /**
     * Plain string sets, not token types. Membership is exact and case-sensitive, so "Int" is not
     * a member.
     */
    val BUILTIN_TYPE_NAMES: Set<String> =
        setOf(
            "bool", "string", "char", "byte", "number", "int", "float", "uint",
            "i8", "i16", "i32", "i64", "u8", "u16", "u32", "u64", "f32",
            "regex", "error", "unit", "any", "nothing", "list", "map", "set"
        )

    val BUILTIN_FUNCTION_NAMES: Set<String> =
        setOf(
            "println", "print", "eprintln", "eprint", "die", "exit", "panic", "assert",
            "args", "env", "scriptDir", "scriptPath", "cwd", "run", "cmd", "sh", "re"
        )

    /**
     * A string set, separate from the CONTEXTUAL_KEYWORDS token set, which holds TYPE, NAMESPACE
     * and USING.
     */
    val CONTEXTUAL_KEYWORD_NAMES: Set<String> = setOf("this", "it", "unary_")

    /**
     * Built from the map's values, so it always holds exactly one type per entry of KEYWORD_NAMES.
     */
    @JvmField val KEYWORD_SET: TokenSet = TokenSet.create(*KEYWORDS.values.toTypedArray())
    @JvmField val COMMENTS: TokenSet = TokenSet.create(LINE_COMMENT, DOC_COMMENT, BLOCK_COMMENT, SHEBANG)
    @JvmField val WHITESPACES: TokenSet = TokenSet.create(WHITE_SPACE)
    @JvmField val STRING_PARTS: TokenSet =
        TokenSet.create(STRING_TAG, RAW_PREFIX, OPEN_QUOTE, CLOSE_QUOTE, STRING_TEXT, ESCAPE, INVALID_ESCAPE)
    @JvmField val STRING_CONTENT: TokenSet = TokenSet.create(STRING_TEXT, ESCAPE, INVALID_ESCAPE)
    @JvmField val RESERVED_OPERATOR_SET: TokenSet = TokenSet.create(*RESERVED_OPERATORS.values.toTypedArray())
    /**
     * Combines the reserved operator types with the generic OPERATOR type.
     */
    @JvmField val OPERATORS: TokenSet = TokenSet.orSet(RESERVED_OPERATOR_SET, TokenSet.create(OPERATOR))
    /**
     * Listed in the same order as CLOSERS, so the parentheses, brackets, braces and interpolation
     * markers pair up by position.
     */
    @JvmField val OPENERS: TokenSet = TokenSet.create(LPAREN, LBRACKET, LBRACE, INTERP_OPEN)
    @JvmField val CLOSERS: TokenSet = TokenSet.create(RPAREN, RBRACKET, RBRACE, INTERP_CLOSE)
    /**
     * Includes "-->" but not "->" or "<-".
     */
    @JvmField val BODY_ARROWS: TokenSet = TokenSet.create(ASSIGN, FAT_ARROW, LONG_FAT_ARROW, LONG_ARROW)
    @JvmField val DECLARATION_KEYWORDS: TokenSet =
        TokenSet.create(FUN, DEF, STRUCT, CLASS, TRAIT, ENUM, OBJECT, EXTEND, VAL, VAR, LET, TEST, USE, IMPORT)
    @JvmField val MODIFIERS: TokenSet = TokenSet.create(PRIVATE, INFIX, TAG, RAW)
    @JvmField val LITERAL_KEYWORDS: TokenSet = TokenSet.create(TRUE, FALSE, NIL)
    @JvmField val CONTEXTUAL_KEYWORDS: TokenSet = TokenSet.create(TYPE, NAMESPACE, USING)

    /**
     * getValue throws NoSuchElementException for a name missing from KEYWORD_NAMES, so adding a
     * keyword field requires adding its name to that list first.
     */
    private fun keyword(name: String): IElementType = KEYWORDS.getValue(name)
}
