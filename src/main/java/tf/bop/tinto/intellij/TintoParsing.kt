package tf.bop.tinto.intellij

import com.intellij.lang.PsiBuilder
import com.intellij.lang.WhitespacesBinders
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

internal class TintoParsing(private val b: PsiBuilder) {

    private var depth = 0

    private var tooDeep = false

    private val type: IElementType? get() = b.tokenType

    private fun at(t: IElementType) = b.tokenType === t

    private fun at(set: TokenSet) = set.contains(b.tokenType)

    private fun text(): String = b.tokenText ?: ""

    private fun atOperator(vararg texts: String): Boolean = at(TintoTokens.OPERATOR) && text() in texts

    private var errors = 0

    private var guesses = 0

    private var stage = 0

    private var bodyless: String? = null

    private var lastError = -1

    private fun advance() {
        lexicalHere()
        b.advanceLexer()
    }

    private fun lexicalHere() {
        if (b.currentOffset == lexicalAt) return
        val message = when {
            atStringStart() && b.currentOffset in unterminated -> "string literal is not terminated"
            at(TintoTokens.NUMBER) && TintoSyntax.malformedNumber(text()) ->
                "malformed number `${text()}`"
            at(TintoTokens.IDENTIFIER) && b.originalText[b.currentOffset] == '_' && text().length > 1 ->
                "identifier `${text()}` does not start with a letter"
            else -> return
        }
        lexicalAt = b.currentOffset
        b.mark().run { error(message); pinned(this) }
    }

    private var lexicalAt = -1

    private fun fail(message: String) {
        errors++
        openCommentFirst()
        lexicalHere()
        if (b.currentOffset == lastError) return
        lastError = b.currentOffset
        val m = b.mark()
        m.error(lexical() ?: message)
        if (!newlineHere()) pinned(m)
    }

    private fun lexical(): String? {
        if (!at(TintoTokens.BAD_CHARACTER)) return null
        val text = text()
        return "unexpected character '${text.substring(0, Character.charCount(text.codePointAt(0)))}'"
    }

    private fun found(): String = when {
        newlineHere() -> "a newline"
        b.eof() -> "the end of the file"
        atStringStart() -> "a string"
        else -> "`${text()}`"
    }

    private fun want(what: String) = fail("expected $what, found ${found()}")

    private fun expect(t: IElementType, what: String): Boolean =
        if (at(t) && !atSeparator()) { advance(); true } else { want(what); false }

    private fun ident(what: String): Boolean = when {
        at(TintoTokens.IDENTIFIER) -> {
            if (text() == "_") fail("expected $what, found `_`")
            advance()
            true
        }
        else -> {
            want(what)
            false
        }
    }

    private val partner = HashMap<Int, Int>()

    private val unterminated = HashSet<Int>()

    private fun pairBrackets() {
        val text: CharSequence = b.originalText
        val lexer = TintoLexer()
        lexer.start(text, 0, text.length, 0)
        val stack = ArrayList<Int>()
        val kinds = ArrayList<IElementType>()

        // one set of bracket counts per string or interpolation level
        val counts = arrayListOf(IntArray(3))
        var depth = 0
        var state = 0
        var previous: IElementType? = null
        var previousStart = 0

        // a string starts at its tag or raw prefix, if it has one, rather than at its quote
        val starts = HashMap<Int, Int>()

        fun slot(t: IElementType): Int = when (t) {
            TintoTokens.LPAREN, TintoTokens.RPAREN -> 0
            TintoTokens.LBRACKET, TintoTokens.RBRACKET -> 1
            else -> 2
        }

        fun pop(): Pair<Int, IElementType> {
            val open = stack.removeAt(stack.size - 1)
            val t = kinds.removeAt(kinds.size - 1)
            if (t === TintoTokens.OPEN_QUOTE || t === TintoTokens.INTERP_OPEN) counts.removeAt(counts.size - 1)
            else counts[counts.size - 1][slot(t)]--
            return open to t
        }
        while (lexer.tokenType != null) {
            val t = lexer.tokenType!!
            val pos = lexer.tokenStart
            if (lexer.state != state) {
                state = lexer.state
                depth = TintoLexerStates.decode(state).size
            }
            // whatever is still open deeper than the lexer's nesting closes here
            while (depth < counts.size - 1 && stack.isNotEmpty()) {
                val (open, kind) = pop()
                until[open] = pos
                if (kind === TintoTokens.OPEN_QUOTE) { partner[open] = pos; unterminated += starts[open] ?: open }
            }
            when {
                t === TintoTokens.BLOCK_COMMENT ->
                    openComment = !closesComment(lexer.tokenText)
                t === TintoTokens.LPAREN || t === TintoTokens.LBRACKET || t === TintoTokens.LBRACE -> {
                    partner[pos] = -1
                    stack += pos

                    kinds += t

                    counts.last()[slot(t)]++
                }
                t === TintoTokens.OPEN_QUOTE || t === TintoTokens.INTERP_OPEN -> {
                    if (t === TintoTokens.OPEN_QUOTE) starts[pos] =
                        if (previous === TintoTokens.STRING_TAG || previous === TintoTokens.RAW_PREFIX) previousStart else pos
                    partner[pos] = -1
                    stack += pos

                    kinds += t

                    counts += IntArray(3)
                }
                t === TintoTokens.RPAREN || t === TintoTokens.RBRACKET || t === TintoTokens.RBRACE -> {
                    partner[pos] = -1
                    val want = slot(t)
                    // count first: a closer that matches nothing must not walk and EMPTY a stack
                    // it has no business closing (`(1 } 2` would wipe the `(`)
                    if (counts.last()[want] > 0) while (true) {
                        val open = stack.removeAt(stack.size - 1)
                        val got = slot(kinds.removeAt(kinds.size - 1))
                        counts.last()[got]--
                        if (got == want) {
                            partner[open] = pos; partner[pos] = open; break
                        }
                        until[open] = pos
                    }
                }
                t === TintoTokens.INTERP_CLOSE || t === TintoTokens.CLOSE_QUOTE -> {
                    partner[pos] = -1
                    val want = if (t === TintoTokens.CLOSE_QUOTE) TintoTokens.OPEN_QUOTE else TintoTokens.INTERP_OPEN
                    while (stack.isNotEmpty()) {
                        val (open, kind) = pop()
                        if (kind === want) { partner[open] = pos; partner[pos] = open; break }
                        until[open] = pos
                    }
                }
            }
            previous = t
            previousStart = pos
            lexer.advance()
        }
        // string opens still on the stack when the text runs out are never terminated
        for (index in stack.indices) if (kinds[index] === TintoTokens.OPEN_QUOTE)
            unterminated += (starts[stack[index]] ?: stack[index])
    }

    private var openComment = false

    private fun closesComment(text: CharSequence): Boolean {
        var depth = 0
        var i = 0
        while (i < text.length) when {
            text.startsWith("/*", i) -> { depth++; i += 2 }
            text.startsWith("*/", i) -> { depth--; i += 2; if (depth == 0) return true }
            else -> i++
        }
        return false
    }

    // no real delimiter exists from the opener to the end of the file
    private fun unmatched(offset: Int): Boolean = partner[offset]?.let { it < 0 } ?: true

    private fun skipToken() {
        val end = partner[b.currentOffset] ?: -1
        if ((at(TintoTokens.OPENERS) || at(TintoTokens.OPEN_QUOTE)) && end > b.currentOffset)
            while (!b.eof() && b.currentOffset < end) advance()
        advance()
    }

    private fun skipLine(commas: Boolean = false) {
        while (!b.eof() && !at(TintoTokens.SEMICOLON) && !(commas && at(TintoTokens.COMMA)) &&
            !at(TintoTokens.CLOSERS) && !newlineBefore()
        ) skipToken()
    }

    private inline fun group(closer: IElementType, what: String, significant: Boolean, body: () -> Unit) {
        val open = b.currentOffset
        val error = if (unmatched(open)) b.mark() else null
        val anchor = error?.let { b.mark() }
        advance()
        newlines += significant
        try {
            body()
            close(open, closer, what, error, anchor)
        } finally {
            newlines.removeAt(newlines.size - 1)
        }
    }

    private fun close(open: Int, closer: IElementType, what: String, error: PsiBuilder.Marker?, anchor: PsiBuilder.Marker?) {
        if (at(closer)) {
            anchor?.drop()
            error?.drop()
            advance()
            return
        }
        val end = partner[open] ?: -1
        if (end < b.currentOffset) {
            // the content of an unclosed `(` or `[` reads as one line up to where it ends
            if (b.originalText[open] == '(' || b.originalText[open] == '[') {
                joinedUntil = maxOf(joinedUntil, until[open] ?: b.originalText.length)
                joinedDepth = newlines.size - 1
            }
            if (b.currentOffset == neverClosedAt) {
                anchor?.drop()
                error?.drop()
                return
            }
            neverClosedAt = b.currentOffset
            if (error != null && anchor != null) {
                errors++
                lastError = b.currentOffset
                error.errorBefore("`${b.originalText.subSequence(open, open + if (b.originalText[open] == '$') 2 else 1)}` is never closed", anchor)
                pinned(error)
                anchor.drop()
            } else want(what)
            return
        }
        anchor?.drop()
        error?.drop()
        want(what)
        while (!b.eof() && b.currentOffset < end) advance()
        if (!b.eof()) advance()
    }

    private var neverClosedAt = -1

    private val newlines = ArrayList<Boolean>()

    private var joinedUntil = -1

    private var joinedDepth = 0

    // where the content of each opener that its own closer did not close ends
    private val until = HashMap<Int, Int>()

    private inline fun <R> nested(significant: Boolean, body: () -> R): R {
        newlines += significant
        try {
            return body()
        } finally {
            newlines.removeAt(newlines.size - 1)
        }
    }

    private fun significant(): Boolean =
        when {
            // inside the joined content of an unclosed group, newlines do not separate
            b.currentOffset < joinedUntil && newlines.size <= joinedDepth -> false
            else -> newlines.isEmpty() || newlines.last()
        }

    private fun joined(): Boolean = b.currentOffset < joinedUntil

    private fun isTrivia(t: IElementType?) = t === TintoTokens.WHITE_SPACE || t in TintoTokens.COMMENTS

    private fun rawText(step: Int): CharSequence {
        val start = b.rawTokenTypeStart(step)
        val end = b.rawTokenTypeStart(step + 1)
        return b.originalText.subSequence(start, end)
    }

    // comments between a newline and the current token do not hide the newline
    fun newlineBefore(): Boolean {
        b.tokenType
        var step = -1
        while (true) {
            val t = b.rawLookup(step) ?: return false
            if (t === TintoTokens.WHITE_SPACE) {
                if (rawText(step).contains('\n')) return true
            } else if (t !in TintoTokens.COMMENTS) return false
            step--
        }
    }

    private fun spaceBefore(): Boolean {
        b.tokenType
        return isTrivia(b.rawLookup(-1))
    }

    private fun atComma(): Boolean = at(TintoTokens.COMMA) && !atSeparator()

    private var mapKey = false

    private var keyColon = false

    // a comment between the line and the next token does not join them
    private fun nextOnSameLine(): IElementType? {
        b.tokenType
        var step = 1
        while (true) {
            val t = b.rawLookup(step) ?: return null
            if (t === TintoTokens.WHITE_SPACE) {
                if (rawText(step).contains('\n')) return null
            } else if (t !in TintoTokens.COMMENTS) return t
            step++
        }
    }

    private fun previousContinues(): Boolean {
        b.tokenType
        var step = -1
        while (isTrivia(b.rawLookup(step))) step--
        val last = b.rawLookup(step) ?: return false
        val before = b.rawLookup(step - 1)
        val beforeSignificant = when {
            before != null && !isTrivia(before) -> before
            else -> {
                var i = step - 1
                while (isTrivia(b.rawLookup(i))) i--
                b.rawLookup(i)
            }
        }
        return TintoSyntax.continuesLine(last, rawText(step), before != null && !isTrivia(before), beforeSignificant)
    }

    fun atSeparator(): Boolean = b.eof() || at(TintoTokens.SEMICOLON) || atNewline()

    private fun atNewline(): Boolean =
        significant() && newlineBefore() && type !in TintoSyntax.LEADING && !previousContinues()

    // the token at `lineStart` is not reported as a newline
    private fun newlineHere(): Boolean = b.currentOffset != lineStart && atNewline()

    private var lineStart = -1

    // leading whitespace stays outside the error, trailing whitespace goes inside it
    private fun pinned(marker: PsiBuilder.Marker) {
        marker.setCustomEdgeTokenBinders(WhitespacesBinders.DEFAULT_LEFT_BINDER, WhitespacesBinders.GREEDY_RIGHT_BINDER)
    }

    private fun errorAdvance(message: String) { errors++; openCommentFirst(); lexicalHere(); if (b.currentOffset == lastError) { advance(); return }; lastError = b.currentOffset; val m = b.mark(); val text = lexical() ?: message; advance(); m.error(text) }

    fun file() {
        pairBrackets()
        while (at(TintoTokens.SEMICOLON)) advance()
        if (namespaceLine()) namespaceBlock() else statements(null, Place.TOP)
        openCommentFirst()
    }

    private fun namespaceBlock() {
        val m = b.mark()
        val brace = b.currentOffset
        group(TintoTokens.RBRACE, "`}`", significant = true, body = { statements(TintoTokens.RBRACE, Place.TOP, start = brace) })
        m.done(TintoElements.NAMESPACE_BLOCK)
        if (b.eof()) return
        lineStart = b.currentOffset
        fail("nothing may follow the `}` that closes the `namespace` block")
        while (!b.eof()) skipToken()
    }

    private fun save(): Saved =
        Saved(errors, lastError, neverClosedAt, tooDeep, openComment, lexicalAt, joinedUntil, joinedDepth)

    private fun restore(saved: Saved) {
        errors = saved.errors
        lastError = saved.lastError
        neverClosedAt = saved.neverClosedAt
        tooDeep = saved.tooDeep
        openComment = saved.openComment
        lexicalAt = saved.lexicalAt
        joinedUntil = saved.joinedUntil
        joinedDepth = saved.joinedDepth
    }

    // a block comment left open at the end of the file is reported once, there
    private fun openCommentFirst() {
        if (openComment && b.eof()) {
            openComment = false
            val error = b.mark()
            error.error("block comment is not closed")
            error.setCustomEdgeTokenBinders(OPEN_COMMENT, OPEN_COMMENT)
        }
    }

}
