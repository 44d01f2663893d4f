/*
 * Holds token-level rules for Tinto: which tokens end or begin a line that carries on to the next,
 * which tokens close an operand, how `?`/`!` suffix runs are told apart from operators, and
 * whether a number or operator token is well formed. Callers pass element types and token text.
 * Every check is stateless and relies only on TokenSets and string tests.
 */
package tf.bop.tinto.intellij

import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

/**
 * Lexical classification of Tinto tokens.
 */
object TintoSyntax {

    /**
     * Tokens that, ending a line, continue the expression on the next one.
     */
    private val CONTINUING: TokenSet = TokenSet.create(
        TintoTokens.COMMA, TintoTokens.DOT, TintoTokens.ASSIGN,
        TintoTokens.FAT_ARROW, TintoTokens.LONG_FAT_ARROW, TintoTokens.ARROW,
        TintoTokens.LONG_ARROW, TintoTokens.LARROW, TintoTokens.COLON,
        TintoTokens.COLON_COLON, TintoTokens.LPAREN, TintoTokens.LBRACKET,
        TintoTokens.LBRACE, TintoTokens.INTERP_OPEN, TintoTokens.QUESTION_DOT,
        TintoTokens.ELVIS, TintoTokens.AND_AND, TintoTokens.OR_OR, TintoTokens.AT
    )

    /**
     * Tokens that may lead a line continuing the previous one.
     */
    val LEADING: TokenSet = TokenSet.create(
        TintoTokens.DOT, TintoTokens.QUESTION_DOT, TintoTokens.COLON_COLON,
        TintoTokens.ELSE, TintoTokens.CATCH, TintoTokens.MATCH, TintoTokens.YIELD,
        TintoTokens.RPAREN, TintoTokens.RBRACKET, TintoTokens.RBRACE,
        TintoTokens.INTERP_CLOSE,
        TintoTokens.ASSIGN, TintoTokens.FAT_ARROW, TintoTokens.LONG_FAT_ARROW,
        TintoTokens.ARROW, TintoTokens.LONG_ARROW
    )

    /** Tokens that close an operand (ident, number, `)`, `]`, `}`, literal). */
    private val ENDS_OPERAND = TokenSet.create(
        TintoTokens.IDENTIFIER, TintoTokens.NUMBER, TintoTokens.CLOSE_QUOTE,
        TintoTokens.RPAREN, TintoTokens.RBRACKET, TintoTokens.RBRACE,
        TintoTokens.NIL, TintoTokens.TRUE, TintoTokens.FALSE
    )

    /**
     * Matches a decimal literal after its underscores are removed: digits, an optional fraction
     * that may be empty (`1.`), and an optional signed exponent, as in `1.5e-3`.
     */
    private val DECIMAL = Regex("[0-9]+(\\.[0-9]*)?([eE][+-]?[0-9]+)?")

    /** True if [type] closes an operand. */
    fun endsOperand(type: IElementType?): Boolean = type in ENDS_OPERAND

    /** An all-`?`/`!` shape-suffix run (`?`, `??`, `!`, ...). */
    fun isSuffixRun(text: CharSequence): Boolean =
        text.isNotEmpty() && text.all { it == '?' || it == '!' }

    /**
     * A `?`/`!` suffix run followed by a key's `:`, lexed as one token.
     */
    fun isKeySuffix(text: CharSequence): Boolean =
        text.length > 1 && text.last() == ':' && isSuffixRun(text.subSequence(0, text.length - 1))

    /**
     * True if a line ending in [last] (with text [lastText]) continues on the
     * next line; [glued] tells whether [last] directly follows [before].
     */
    fun continuesLine(
        last: IElementType?, lastText: CharSequence, glued: Boolean, before: IElementType?
    ): Boolean {
        if (last == null) return false
        if (last in CONTINUING) return true
        // Outside the fixed CONTINUING set, only OPERATOR and QUESTION tokens can continue a line,
        // and they do unless one of the glued exceptions below applies.
        if (last != TintoTokens.OPERATOR && last != TintoTokens.QUESTION) return false
        // The exceptions need a known preceding token. For example, `x?` with `?` right after an
        // IDENTIFIER ends the line, while `x ?` with a space continues it.
        if (glued && before != null) {
            // post-fix `?`/`!` directly off an operand token isn't an operator
            if (isSuffixRun(lastText) && before in ENDS_OPERAND) return false
            // a glued `.*` doesn't continue the line
            if (lastText.toString() == "*" && before == TintoTokens.DOT) return false
        }
        return true
    }

    /** A numeric token that isn't a valid Tinto literal. */
    fun malformedNumber(text: String): Boolean {
        // A `0x`, `0o` or `0b` prefix sets the radix only when at least one more character
        // follows. A bare `0x` has length 2, so it is checked as decimal and fails.
        val radix = when {
            text.length > 2 && text[0] == '0' -> when (text[1]) {
                'x' -> 16; 'o' -> 8; 'b' -> 2; else -> 10
            }
            else -> 10
        }
        // Every underscore must sit between two digits of the radix, so `1_000` passes while `_1`,
        // `1_`, `1__0` and `0x_1` fail. The end-of-text check runs before `text[i + 1]` is read,
        // so indexing never goes out of bounds.
        for (i in text.indices) {
            if (text[i] == '_' &&
                (i == 0 || i == text.length - 1 ||
                    !isDigitIn(radix, text[i - 1]) || !isDigitIn(radix, text[i + 1]))) return true
        }
        val digits = text.replace("_", "")
        return if (radix != 10) {
            // After the prefix is dropped, for example, `0b102` is malformed because `2` is not a
            // binary digit.
            val body = digits.substring(2)
            body.isEmpty() || body.any { !isDigitIn(radix, it) }
        } else {
            !DECIMAL.matches(digits)
        }
    }

    /**
     * A compound-assignment operator (`+=`, `/=`, ...): an OPERATOR token
     * ending in `=`, but none of the non-assignment `= ! < > ` relatives.
     * `==` starts with `=`, so it has to be singled out.
     */
    fun isAssignOperator(type: IElementType?, text: CharSequence): Boolean =
        type == TintoTokens.OPERATOR && text.length >= 2 && text.last() == '=' &&
            text.first() != '=' && text.toString() !in setOf("!=", "<=", ">=")

    /**
     * Character.digit returns -1 for characters outside the radix, so hexadecimal accepts `a` to
     * `f` in either case.
     */
    private fun isDigitIn(radix: Int, c: Char): Boolean = Character.digit(c, radix) >= 0
}
