/*
 * Re-colours Tinto tokens by running the base lexer and keeping a two-bit flag about the previous
 * significant token. advance() first derives the next flag from the current token, then advances
 * the base lexer, then classifies the new token, so classify always sees the flag left by the
 * token before it. getState packs the flag and the base lexer's state into one int, which start
 * unpacks, so relexing can resume in the middle of a buffer.
 */
package tf.bop.tinto.intellij

import com.intellij.lexer.LexerBase
import com.intellij.psi.tree.IElementType

/**
 * Wraps [TintoLexer] to refine a few token types for highlighting: the `this`
 * receiver, contextual keywords, built-in type names and member arrows after `this`.
 */
class TintoHighlightingLexer : LexerBase() {
    private val base = TintoLexer()
    /**
     * Holds NONE, SELECTOR, AFTER_IMPORT or AFTER_THIS for the preceding token that is not
     * whitespace or a comment.
     */
    private var flag = NONE
    /**
     * Cached classification of the current base token, recomputed on start and on advance.
     */
    private var type: IElementType? = null

    override fun start(
        buffer: CharSequence,
        startOffset: Int,
        endOffset: Int,
        initialState: Int,
    ) {
        // The low two bits carry the flag; the rest is the base lexer's state.
        flag = initialState and 3
        base.start(buffer, startOffset, endOffset, initialState ushr 2)
        type = classify()
    }

    override fun getState(): Int {
        val b = base.state
        // Base states above MAX_BASE are clamped so the shift left by two cannot overflow; e.g.
        // base state 5 with flag SELECTOR packs to 21.
        val packed = if (b > MAX_BASE) MAX_BASE else b
        return (packed shl 2) or flag
    }

    override fun getTokenType(): IElementType? = type

    override fun getTokenStart(): Int = base.tokenStart

    override fun getTokenEnd(): Int = base.tokenEnd

    override fun getBufferSequence(): CharSequence = base.bufferSequence

    override fun getBufferEnd(): Int = base.bufferEnd

    override fun advance() {
        // The flag must be computed before base.advance(), while the base lexer still points at
        // the token being left.
        flag = next()
        base.advance()
        type = classify()
    }

    private fun tokenText(): CharSequence = base.bufferSequence.subSequence(base.tokenStart, base.tokenEnd)

    private fun next(): Int {
        val raw = base.tokenType ?: return NONE
        return when (raw) {
            TintoTokens.WHITE_SPACE,
            in TintoTokens.COMMENTS,
            -> flag
            TintoTokens.DOT, TintoTokens.QUESTION_DOT, TintoTokens.INTERP_DOLLAR -> SELECTOR
            // An arrow after `this` acts as a selector, so the member name that follows keeps its
            // raw identifier type.
            TintoTokens.ARROW -> if (flag == AFTER_THIS) SELECTOR else NONE
            TintoTokens.IMPORT -> AFTER_IMPORT
            TintoTokens.IDENTIFIER ->
                when {
                    // After a dot, `this` is a member name and does not start AFTER_THIS.
                    flag != SELECTOR && tokenText().contentEquals("this") -> AFTER_THIS
                    else -> NONE
                }
            else -> NONE
        }
    }

    private fun classify(): IElementType? =
        when (val raw = base.tokenType ?: return null) {
            TintoTokens.ARROW -> if (flag == AFTER_THIS) TintoTokens.MEMBER_ARROW else raw
            TintoTokens.IDENTIFIER -> {
                val text = tokenText().toString()
                when {
                    // After a selector, identifiers stay raw, so member names that match keywords
                    // or built-in types are not recoloured.
                    flag == SELECTOR -> {
                        // a `$this` shorthand interpolation is coloured as a receiver.
                        val dollar =
                            base.tokenStart > 0 && base.bufferSequence[base.tokenStart - 1] == '$'
                        if (dollar && text == "this") TintoTokens.RECEIVER else raw
                    }
                    // `go` counts as a contextual keyword only directly after `import`.
                    flag == AFTER_IMPORT && text == "go" -> TintoTokens.CONTEXTUAL_KEYWORD
                    text == "this" -> TintoTokens.RECEIVER
                    text in TintoTokens.CONTEXTUAL_KEYWORD_NAMES -> TintoTokens.CONTEXTUAL_KEYWORD
                    text in TintoTokens.BUILTIN_TYPE_NAMES -> TintoTokens.BUILTIN_TYPE
                    else -> TintoTokens.IDENTIFIER
                }
            }
            else -> raw
        }

    private companion object {
        const val NONE = 0

        const val SELECTOR = 1

        const val AFTER_IMPORT = 2

        const val AFTER_THIS = 3

        /**
         * Largest base state that still fits after shifting left by two bits.
         */
        const val MAX_BASE = Int.MAX_VALUE ushr 2
    }
}
