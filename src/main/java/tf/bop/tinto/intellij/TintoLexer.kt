/*
 * Splits Tinto source into tokens for the parser, the highlighting lexer and the indenter. Every
 * character lands in exactly one token. Outside strings the state is 0; inside, it is the
 * TintoLexerStates code of a stack holding one entry per open string (its quote, raw and tag
 * flags) and one per open `${` (the `{` braces open inside it), so lexing can restart at any token
 * from the state reported there. A one-line string cannot cross a line break: at the break the
 * stack is cut back below the outermost open one-line string, without a CLOSE_QUOTE.
 */
package tf.bop.tinto.intellij

import com.intellij.lexer.LexerBase
import com.intellij.psi.tree.IElementType

/** The Tinto lexer: comments, words, numbers, operators and strings with interpolation. */
class TintoLexer : LexerBase() {
    private var buffer: CharSequence = ""
    private var end = 0
    private var tokenStart = 0
    private var pos = 0
    private var type: IElementType? = null
    private var state = 0
    private var stack = IntArray(8)
    private var depth = 0

    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
        this.buffer = buffer
        end = endOffset
        val entries = TintoLexerStates.decode(initialState)
        stack = entries.copyOf(maxOf(8, entries.size))
        depth = entries.size
        pos = startOffset
        advance()
    }

    /** The state at the current token's start, which restarts lexing at that token. */
    override fun getState(): Int = state

    override fun getTokenType(): IElementType? = type

    override fun getTokenStart(): Int = tokenStart

    override fun getTokenEnd(): Int = pos

    override fun getBufferSequence(): CharSequence = buffer

    override fun getBufferEnd(): Int = end

    override fun advance() {
        tokenStart = pos
        // The cut happens before the state is taken, so the line break is lexed outside the string.
        if (pos < end && isLineBreak(buffer[pos])) cutOneLineStrings()
        state = TintoLexerStates.encode(stack, depth)
        type = if (pos >= end) null else if (depth > 0 && stack[depth - 1] < INTERP) string(stack[depth - 1]) else code()
    }

    private fun code(): IElementType {
        val c = buffer[pos]
        return when {
            pos == 0 && startsWith("#!") -> { toLineEnd(); TintoTokens.SHEBANG }
            isSpace(c) -> {
                // Stops at a line break that has a one-line string to cut, so the break starts a token.
                while (pos < end && isSpace(buffer[pos]) && !(isLineBreak(buffer[pos]) && oneLineOpen())) pos++
                TintoTokens.WHITE_SPACE
            }
            startsWith("///") -> { toLineEnd(); TintoTokens.DOC_COMMENT }
            startsWith("//") -> { toLineEnd(); TintoTokens.LINE_COMMENT }
            startsWith("/*") -> blockComment()
            isNameStart(c) -> word()
            c.isDigit() -> number()
            c == '\'' || c == '"' -> openQuote()
            c == '.' -> if (startsWith("...")) { pos += 3; TintoTokens.ELLIPSIS } else { pos++; TintoTokens.DOT }
            c == '{' -> {
                pos++
                if (depth > 0) stack[depth - 1]++
                TintoTokens.LBRACE
            }
            c == '}' -> {
                pos++
                when {
                    depth == 0 -> TintoTokens.RBRACE
                    stack[depth - 1] > INTERP -> { stack[depth - 1]--; TintoTokens.RBRACE }
                    else -> { depth--; TintoTokens.INTERP_CLOSE }
                }
            }
            c in OPERATOR_CHARS -> operator()
            else -> {
                pos += 1
                simple(c) ?: run {
                    // A surrogate pair is one character, so it makes one bad-character token.
                    if (c.isHighSurrogate() && pos < end && buffer[pos].isLowSurrogate()) pos++
                    TintoTokens.BAD_CHARACTER
                }
            }
        }
    }

    private fun simple(c: Char): IElementType? = when (c) {
        '(' -> TintoTokens.LPAREN
        ')' -> TintoTokens.RPAREN
        '[' -> TintoTokens.LBRACKET
        ']' -> TintoTokens.RBRACKET
        ',' -> TintoTokens.COMMA
        ';' -> TintoTokens.SEMICOLON
        else -> null
    }

    /** Nested `/* */` pairs; an unclosed comment runs to the end of the text. */
    private fun blockComment(): IElementType {
        var nesting = 0
        while (pos < end) {
            if (startsWith("/*")) { nesting++; pos += 2 }
            else if (startsWith("*/")) { pos += 2; if (--nesting == 0) break }
            else pos++
        }
        return TintoTokens.BLOCK_COMMENT
    }

    /**
     * A keyword or identifier; a word glued to a quote is the string's tag, or its raw prefix when
     * it is `r`. Contextual names such as `type`, `this` or `go` stay identifiers.
     */
    private fun word(): IElementType {
        val from = pos
        while (pos < end && isWordPart(buffer[pos])) pos++
        val text = buffer.subSequence(from, pos).toString()
        if (pos < end && (buffer[pos] == '\'' || buffer[pos] == '"')) {
            return if (text == "r") TintoTokens.RAW_PREFIX else TintoTokens.STRING_TAG
        }
        return TintoTokens.KEYWORDS[text] ?: TintoTokens.IDENTIFIER
    }

    /**
     * A digit and every word character after it, a `.` followed by a digit once (before any
     * letter), and a sign right after a decimal exponent's `e`; TintoSyntax.malformedNumber judges
     * the result, so `0x1F`, `1_000`, `2.5e-3` and `0b102` are all one token.
     */
    private fun number(): IElementType {
        val from = pos
        val radix = buffer[from] == '0' && from + 1 < end && buffer[from + 1] in "xob"
        var dot = false
        var letter = false
        while (pos < end) {
            val c = buffer[pos]
            val digitNext = pos + 1 < end && buffer[pos + 1].isDigit()
            when {
                isWordPart(c) -> { if (c.isLetter()) letter = true; pos++ }
                c == '.' && !dot && !letter && digitNext -> { dot = true; pos++ }
                (c == '+' || c == '-') && !radix && buffer[pos - 1] in "eE" && digitNext -> pos++
                else -> break
            }
        }
        return TintoTokens.NUMBER
    }

    /**
     * A run of operator characters is one token: a reserved operator when its whole text is one,
     * otherwise OPERATOR (`!!`, `!=`, `+=`, and a key suffix such as `?:`). A `.` after a run ending
     * in `?` joins it, giving `?.`; a comment opener ends the run.
     */
    private fun operator(): IElementType {
        val from = pos
        while (pos < end && buffer[pos] in OPERATOR_CHARS && !(buffer[pos] == '/' && pos + 1 < end &&
                (buffer[pos + 1] == '/' || buffer[pos + 1] == '*'))) pos++
        if (buffer[pos - 1] == '?' && pos < end && buffer[pos] == '.') pos++
        return TintoTokens.RESERVED_OPERATORS[buffer.subSequence(from, pos).toString()] ?: TintoTokens.OPERATOR
    }

    /**
     * Opens a string; the word glued before the quote (read back from the buffer, so a restart at
     * the quote sees it too) makes the string raw or tagged.
     */
    private fun openQuote(): IElementType {
        val kind = if (startsWith("\"\"\"")) BLOCK else if (buffer[pos] == '"') DOUBLE else SINGLE
        var w = pos
        while (w > 0 && isWordPart(buffer[w - 1])) w--
        val prefix = if (w < pos && !buffer[w].isDigit()) buffer.subSequence(w, pos).toString() else ""
        pos += if (kind == BLOCK) 3 else 1
        push(kind or if (prefix == "r") RAW else if (prefix.isNotEmpty()) TAGGED else 0)
        return TintoTokens.OPEN_QUOTE
    }

    /**
     * Inside a string: the closing quote, an escape, `$name` or `${`, or a run of text. A raw
     * string has no escapes and no interpolation.
     */
    private fun string(entry: Int): IElementType {
        val kind = entry and KIND
        val raw = entry and RAW != 0
        if (entry and DOLLAR != 0) {
            stack[depth - 1] = entry and DOLLAR.inv()
            while (pos < end && isWordPart(buffer[pos])) pos++
            return TintoTokens.IDENTIFIER
        }
        if (closesAt(kind, pos)) {
            pos += if (kind == BLOCK) 3 else 1
            depth--
            return TintoTokens.CLOSE_QUOTE
        }
        val c = buffer[pos]
        if (!raw && c == '\\') return escape(entry and TAGGED != 0)
        if (!raw && c == '$' && pos + 1 < end && buffer[pos + 1] == '{') {
            pos += 2
            push(INTERP)
            return TintoTokens.INTERP_OPEN
        }
        if (!raw && c == '$' && pos + 1 < end && isNameStart(buffer[pos + 1])) {
            pos++
            stack[depth - 1] = entry or DOLLAR
            return TintoTokens.INTERP_DOLLAR
        }
        pos++
        while (pos < end && !closesAt(kind, pos) && !(isLineBreak(buffer[pos]) && oneLineOpen()) &&
            !(!raw && (buffer[pos] == '\\' || buffer[pos] == '$' && pos + 1 < end &&
                (buffer[pos + 1] == '{' || isNameStart(buffer[pos + 1]))))) pos++
        return TintoTokens.STRING_TEXT
    }

    /**
     * `\n`, `\r`, `\t`, `\0`, `\\`, `\'`, `\"`, `\$` and `\u{hex}` are valid; in a tagged string
     * every backslash pair is, since the tag reads them (`re'\d'`). A backslash at a line's end is
     * invalid on its own.
     */
    private fun escape(tagged: Boolean): IElementType {
        pos++
        if (pos >= end || isLineBreak(buffer[pos])) return TintoTokens.INVALID_ESCAPE
        val c = buffer[pos]
        pos += if (c.isHighSurrogate() && pos + 1 < end && buffer[pos + 1].isLowSurrogate()) 2 else 1
        if (tagged || c in "nrt0\\'\"$") return TintoTokens.ESCAPE
        if (c == 'u' && pos < end && buffer[pos] == '{') {
            var i = pos + 1
            while (i < end && i - pos <= 6 && Character.digit(buffer[i], 16) >= 0) i++
            if (i > pos + 1 && i < end && buffer[i] == '}') { pos = i + 1; return TintoTokens.ESCAPE }
        }
        return TintoTokens.INVALID_ESCAPE
    }

    private fun closesAt(kind: Int, at: Int): Boolean = when (kind) {
        BLOCK -> at + 3 <= end && buffer[at] == '"' && buffer[at + 1] == '"' && buffer[at + 2] == '"'
        DOUBLE -> buffer[at] == '"'
        else -> buffer[at] == '\''
    }

    private fun oneLineOpen(): Boolean = (0 until depth).any { isOneLine(stack[it]) }

    private fun cutOneLineStrings() {
        for (i in 0 until depth) if (isOneLine(stack[i])) { depth = i; return }
    }

    private fun isOneLine(entry: Int): Boolean = entry < INTERP && entry and KIND != BLOCK

    private fun push(entry: Int) {
        if (depth == stack.size) stack = stack.copyOf(depth * 2)
        stack[depth++] = entry
    }

    private fun toLineEnd() {
        while (pos < end && !isLineBreak(buffer[pos])) pos++
    }

    private fun startsWith(text: String): Boolean =
        pos + text.length <= end && text.indices.all { buffer[pos + it] == text[it] }

    companion object {
        /** Stack entries below INTERP are strings: a quote kind plus flags. */
        private const val SINGLE = 1
        private const val DOUBLE = 2
        private const val BLOCK = 3
        private const val KIND = 3
        private const val RAW = 4
        private const val TAGGED = 8

        /** Set while the name after a `$` is the next token. */
        private const val DOLLAR = 16

        /** An open `${`; the entry grows by one for each `{` open inside it. */
        private const val INTERP = 32

        private const val OPERATOR_CHARS = "+-*/%<>=!?&|^~:@"

        /** True for characters that continue an identifier: letters, digits and `_`. */
        fun isWordPart(c: Char): Boolean = c.isLetterOrDigit() || c == '_'

        private fun isNameStart(c: Char): Boolean = c.isLetter() || c == '_'

        private fun isLineBreak(c: Char): Boolean = c == '\n' || c == '\r'

        /** Whitespace includes line breaks and a byte-order mark. */
        private fun isSpace(c: Char): Boolean = c.isWhitespace() || c == '\uFEFF'
    }
}
