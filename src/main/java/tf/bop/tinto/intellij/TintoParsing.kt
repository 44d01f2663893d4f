package tf.bop.tinto.intellij

import com.intellij.lang.PsiBuilder
import com.intellij.lang.WhitespacesBinders
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import tf.bop.tinto.intellij.TintoTokens
import tf.bop.tinto.intellij.TintoTokens as T
import tf.bop.tinto.intellij.TintoElements.BINDER
import tf.bop.tinto.intellij.TintoElements.BLOCK
import tf.bop.tinto.intellij.TintoElements.BODY
import tf.bop.tinto.intellij.TintoElements.CLASS_DECL
import tf.bop.tinto.intellij.TintoElements.ENUM_DECL
import tf.bop.tinto.intellij.TintoElements.ENUM_VARIANT
import tf.bop.tinto.intellij.TintoElements.EXTENDS_LIST
import tf.bop.tinto.intellij.TintoElements.EXTEND_DECL
import tf.bop.tinto.intellij.TintoElements.FIELD
import tf.bop.tinto.intellij.TintoElements.FUN_DECL
import tf.bop.tinto.intellij.TintoElements.IMPORT_DECL
import tf.bop.tinto.intellij.TintoElements.MODIFIER_LIST
import tf.bop.tinto.intellij.TintoElements.OBJECT_DECL
import tf.bop.tinto.intellij.TintoElements.PARAMETER
import tf.bop.tinto.intellij.TintoElements.PARAMETER_LIST
import tf.bop.tinto.intellij.TintoElements.STRUCT_DECL
import tf.bop.tinto.intellij.TintoElements.TEST_DECL
import tf.bop.tinto.intellij.TintoElements.TRAIT_DECL
import tf.bop.tinto.intellij.TintoElements.TYPE_DECL
import tf.bop.tinto.intellij.TintoElements.USE_DECL
import tf.bop.tinto.intellij.TintoElements.VAL_DECL
import tf.bop.tinto.intellij.TintoElements.VAL_GROUP
import tf.bop.tinto.intellij.TintoTokens.AS
import tf.bop.tinto.intellij.TintoTokens.ASSIGN
import tf.bop.tinto.intellij.TintoTokens.CLOSERS
import tf.bop.tinto.intellij.TintoTokens.COLON
import tf.bop.tinto.intellij.TintoTokens.COMMA
import tf.bop.tinto.intellij.TintoTokens.DEF
import tf.bop.tinto.intellij.TintoTokens.ELLIPSIS
import tf.bop.tinto.intellij.TintoTokens.EXTENDS
import tf.bop.tinto.intellij.TintoTokens.FUN
import tf.bop.tinto.intellij.TintoTokens.IDENTIFIER
import tf.bop.tinto.intellij.TintoTokens.LBRACE
import tf.bop.tinto.intellij.TintoTokens.LBRACKET
import tf.bop.tinto.intellij.TintoTokens.LET
import tf.bop.tinto.intellij.TintoTokens.LPAREN
import tf.bop.tinto.intellij.TintoTokens.MODIFIERS
import tf.bop.tinto.intellij.TintoTokens.RBRACE
import tf.bop.tinto.intellij.TintoTokens.RPAREN
import tf.bop.tinto.intellij.TintoTokens.SEMICOLON
import tf.bop.tinto.intellij.TintoTokens.VAL
import tf.bop.tinto.intellij.TintoTokens.VAR
import tf.bop.tinto.intellij.TintoTokens.WHITE_SPACE

/**
 * The recursive descent parser. A broken program still yields a tree, with the
 * parts that failed to parse marked as errors.
 *
 * Every method reads and advances the single builder `b`, so calls act strictly in token order and
 * share the fields below. newlines is a stack whose last entry applies to the innermost
 * bracket, and partner is looked up by token offset in extendsShortType.
 */
@Suppress("CascadeIf")
internal class TintoParsing(private val b: PsiBuilder) {

    /** Nesting depth, bounded so pathological inputs fail instead of blowing the stack */
    private var depth = 0

    private var tooDeep = false

    private val type: IElementType? get() = b.tokenType

    private fun at(t: IElementType) = b.tokenType === t

    private fun at(set: TokenSet) = set.contains(b.tokenType)

    private fun text(): String = b.tokenText ?: ""

    private fun atOperator(vararg texts: String): Boolean = at(TintoTokens.OPERATOR) && text() in texts

    /**
     * Number of syntax errors reported so far.
     * Snapshotted before a trial parse; the trial counts as clean only if it is unchanged
     * afterwards.
     */
    private var errors = 0

    /**
     * Number of trial parses currently nested; raised on entry, lowered in a `finally`, and once
     * it reaches 8 no new backtracking starts.
     */
    private var guesses = 0

    /**
     * Only ever raised: 0 until an import, 1 after imports, 2 after any other item.
     */
    private var stage = 0

    /**
     * Name of a function left without a body, held until declaration reports it around the
     * finished declaration.
     */
    private var bodyless: String? = null

    /** Offset of the last reported error, so that one spot is reported only once. */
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

    /**
     * This field and the others copied into Saved are restored after every speculative parse.
     */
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

    /**
     * Maps an opening bracket offset to its partner's offset; namespaceAhead reads a partner after
     * the `{` as proof the brace is closed.
     */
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

    /**
     * Offset whose error bracket has already spanned the rest of the file.
     * funDeclaration skips the missing-body report when the parser is at this offset; -1 matches
     * no offset.
     */
    private var neverClosedAt = -1

    /**
     * Per open bracket, whether line breaks inside it are significant.
     * typeParameters pushes an entry for its brackets and pops it in finally, keeping the stack
     * balanced.
     */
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

    /** Offset where the item currently being parsed, the current statement line, started. */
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
        group(TintoTokens.RBRACE, "`}`", significant = true, body = { statements(TintoTokens.RBRACE, Place.TOP, open = brace) })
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

    /*
     * Builds the PSI tree on an IntelliJ PsiBuilder for the first-line namespace header, the ordering
     * of `use`, imports and other items, statement lists, declarations with modifiers, function
     * headers and type parameter lists. statements loops over items, and each item tries declaration
     * first. declaration either completes a marker, keeps stray modifiers, or rolls back so statement
     * takes the tokens. Lookahead uses probe markers that are rolled back, so classifying never
     * consumes input. The fields below carry depth, stage and error state across all calls.
     */
    /**
     * Returns true when a brace block follows the name; for NAMESPACE_BRACE_BELOW the brace error
     * is reported with lineStart moved past the name.
     */
    private fun namespaceLine(): Boolean {
        val form = namespaceAhead(first = true)
        if (form == NO_NAMESPACE) return false
        val m = b.mark()
        b.remapCurrentToken(T.NAMESPACE)
        advance()
        if (text() == "_") fail("expected a namespace name, found `_`")
        val name = text()
        advance()
        m.done(TintoElements.NAMESPACE_DECL)
        if (form == NAMESPACE_BRACE_BELOW) {
            lineStart = b.currentOffset
            fail("the `{` of a namespace block goes on the line of `namespace $name`")
        }
        return form == NAMESPACE_BLOCK || form == NAMESPACE_BRACE_BELOW
    }

    private fun atNamespaceLine(): Boolean = namespaceAhead() != NO_NAMESPACE

    /**
     * Classifies a `namespace Name` line inside a rolled-back probe: NO_NAMESPACE for none,
     * NAMESPACE_LINE when the line ends after the name, NAMESPACE_BLOCK for `{` on the same line,
     * and NAMESPACE_BRACE_BELOW (first line only) for `{` on a later line with a partner after it.
     * For example, `namespace app {` gives NAMESPACE_BLOCK.
     */
    private fun namespaceAhead(first: Boolean = false): Int {
        if (!at(T.IDENTIFIER) || text() != "namespace") return NO_NAMESPACE
        if (nextOnSameLine() != T.IDENTIFIER) return NO_NAMESPACE
        val probe = b.mark()
        advance()
        advance()
        val form = when {
            at(T.LBRACE) && !newlineBefore() -> NAMESPACE_BLOCK
            // An unclosed `{` yields -1 here, which is never beyond the offset, so it falls back
            // to the separator test.
            first && at(T.LBRACE) ->
                if ((partner[b.currentOffset] ?: -1) > b.currentOffset) NAMESPACE_BRACE_BELOW
                else if (atSeparator()) NAMESPACE_LINE else NO_NAMESPACE
            atSeparator() -> NAMESPACE_LINE
            else -> NO_NAMESPACE
        }
        probe.rollbackTo()
        return form
    }

    /**
     * `use` never moves the stage and imports lift it only to 1. So `import a`, then `val x = 1`,
     * then `import b` reports on the second import.
     */
    private fun order() {
        if (at(T.USE)) {
            if (stage > 0)
                fail("`use` must come before every import, declaration and statement")
        } else if (at(T.IMPORT) || atUsingImport()) {
            if (stage > 1) {
                val what = if (at(T.IMPORT)) "import" else "using import"
                fail("`$what` must come before every declaration and statement")
            }
            if (stage < 1) stage = 1
        } else {
            stage = 2
        }
    }

    private fun atUsingImport(): Boolean = at(T.IDENTIFIER) && text() == "using"
            && nextOnSameLine() == T.IMPORT

    /**
     * Stops at the list's closer only when end is non-null; end is not otherwise read. Each item's
     * start offset and error count go to finishItem.
     */
    private fun statements(end: IElementType?, place: Place = Place.BLOCK, stopAtCase: Boolean = false, open: Int = -1) {
        while (!b.eof()) {
            if (at(T.SEMICOLON)) { advance(); continue }
            if (stopAtCase && at(T.CASE)) return
            if (end != null && itemsEnd(open)) return
            if (at(T.CLOSERS) && unmatched(b.currentOffset)) { errorAdvance("`${text()}` has no matching opening bracket"); continue }
            val before = b.currentOffset
            val count = errors
            lineStart = before
            item(place)
            finishItem(before, count, end != null, open)
        }
    }

    /**
     * An item that consumed nothing gets its token reported and the line skipped, so the loop
     * always advances. A leftover token is reported if it is on the same line, or if the item
     * raised no error and joined() is false. An item that already failed gets no second message
     * for a token on a new line.
     */
    private fun finishItem(before: Int, count: Int, block: Boolean, open: Int) {
        if (b.currentOffset == before) {
            errorAdvance("expected an expression, found ${found()}")
            skipLine()
            return
        }
        if (atSeparator() || (block && itemsEnd(open))) return
        if (errors <= count && !joined() || !newlineBefore()) {
            if (at(T.CLOSERS) && unmatched(b.currentOffset)) errorAdvance("`${text()}` has no matching opening bracket")
            else want("a newline or `;`")
        }
        skipLine()
    }

    /**
     * `)` and `]` end the list only when unmatched holds for its opening offset.
     */
    private fun itemsEnd(open: Int): Boolean =
        at(T.RBRACE) || at(T.INTERP_CLOSE) || (at(T.RPAREN) || at(T.RBRACKET)) && unmatched(open)

    /**
     * At the top level, order runs and a declaration is tried unless the line is a namespace
     * header. A namespace line that reaches the depth-guarded part is off the first line. It is
     * reported and its keyword and name are consumed, plus the brace for the block form.
     */
    private fun item(place: Place) {
        if (place == Place.TOP) {
            order()
            if (!atNamespaceLine() && declaration(place)) return
        }
        if (depth >= MAX_DEPTH) return nestedTooDeep()
        depth++
        val namespace = namespaceAhead()
        if (namespace == NAMESPACE_BLOCK) {
            errorAdvance("a `namespace` block must start on the first line of its file")
            advance()
            skipToken()
        } else if (namespace == NAMESPACE_LINE) {
            errorAdvance("a `namespace` line must be the first line of its file")
            advance()
        } else if (place == Place.TOP || !declaration(place)) statement()
        depth--
    }

    /**
     * A statement of a list: a keyword statement, or an expression that `=` or `<op>=` makes an
     * assignment when it is an assignable place. When no expression starts here nothing is
     * consumed, and finishItem reports the token.
     */
    private fun statement() {
        if (at(STATEMENT_KEYWORDS)) {
            keywordBody(noLambda = false)
            return
        }
        val m = b.mark()
        val start = b.currentOffset
        if (!expression(statement = true) || !isLValue(start) || b.currentOffset == neverClosedAt) {
            m.drop()
            return
        }
        // `a: T = ...` assigns with a type annotation, tried as in statementBodyInner
        if (typeAnnotation() || atAssign()) {
            advance()
            value(false)
            m.done(TintoElements.ASSIGNMENT)
        } else m.drop()
    }

    /**
     * `return`, `raise`, `break`, `continue` or `defer` as a [kind] node. Its value is optional when
     * [optional] is true, required when false, and not taken when null, which leaves anything
     * after the keyword to the caller's separator check.
     */
    private fun keywordStatement(kind: IElementType, optional: Boolean?, noLambda: Boolean = false) {
        val m = b.mark()
        advance()
        // the tokens that leave a statement body empty also end a statement without a value
        val ends = atSeparator() || at(T.COMMA) || at(T.CLOSERS) || at(T.CASE) || at(T.ELSE)
        if (optional == false || optional == true && !ends) value(noLambda)
        m.done(kind)
    }

    /** `defer` and the expression it runs when the enclosing block exits, which it requires. */
    private fun deferStatement(noLambda: Boolean) = keywordStatement(TintoElements.DEFER_STMT, optional = false, noLambda)

    private fun declarationName(keyword: IElementType?, alias: Boolean): String? = when {
        alias -> "a type alias"
        keyword == T.FUN || keyword == T.DEF -> "a top-level function"
        keyword == T.STRUCT -> "a struct"
        keyword == T.CLASS -> "a class"
        keyword == T.TRAIT -> "a trait"
        keyword == T.ENUM -> "an enum"
        keyword == T.OBJECT -> "an object"
        keyword == T.EXTEND -> "an `extend` block"
        keyword == T.VAL -> "a `val`"
        keyword == T.VAR -> "a `var`"
        keyword == T.LET -> "a `let`"
        else -> null
    }

    private fun memberModifier(modifier: String): String = if (modifier == "tag" || modifier == "raw")
        "modifier `$modifier` is not allowed on a member; `tag` and `raw` are for top-level functions only"
    else "modifier `$modifier` is not allowed here; in a body only a function can be `private` or `infix`"

    /**
     * Returns the first bad modifier's index with its message. Blocks and non-function members
     * fault at index 0. Otherwise duplicates are caught first, methods reject only `tag`/`raw`,
     * and top-level declarations reject `infix` and, off functions, `tag`/`raw`. Top-level
     * `private private fun f()` gives index 1.
     */
    private fun modifierFault(place: Place, modifiers: List<String>, keyword: IElementType?, keywordText: String, alias: Boolean): Pair<Int, String>? {
        val function = keyword == T.FUN || keyword == T.DEF
        if (place == Place.BLOCK) return 0 to when (keyword) {
            T.VAL, T.VAR, T.LET -> "modifier `${modifiers[0]}` is not allowed on a `$keywordText` in a block; only top-level declarations and methods take modifiers"
            else -> DECLARATION_IN_BLOCK
        }
        if (place != Place.TOP && !function) return 0 to memberModifier(modifiers[0])
        val name = declarationName(keyword, alias)
        val seen = HashSet<String>()
        modifiers.forEachIndexed { i, modifier ->
            val message = when {
                !seen.add(modifier) -> "modifier `$modifier` is written twice; write each modifier once"
                place != Place.TOP -> if (modifier == "tag" || modifier == "raw") memberModifier(modifier) else null
                name == null -> null
                modifier == "infix" -> "modifier `infix` is not allowed on $name; `infix` needs a receiver, so only a method can be infix"
                (modifier == "tag" || modifier == "raw") && !function ->
                    "modifier `$modifier` is not allowed on $name; `tag` and `raw` are for top-level functions only"
                else -> null
            }
            if (message != null) return i to message
        }
        return null
    }

    /**
     * `fun`/`def` followed by `(` is left alone, matching declaration, which hands that form to
     * statement.
     */
    private fun misplaced(place: Place): String? {
        if (place != Place.BLOCK) return null
        return when (type) {
            T.STRUCT, T.CLASS, T.TRAIT, T.ENUM, T.OBJECT, T.EXTEND -> DECLARATION_IN_BLOCK
            T.FUN, T.DEF -> if (b.lookAhead(1) == T.LPAREN) null else DECLARATION_IN_BLOCK
            T.IDENTIFIER -> if (typeAliasAhead()) DECLARATION_IN_BLOCK else null
            T.IMPORT -> "`import` is only allowed at the top level of a file"
            T.USE -> "`use` is only allowed at the top level of a file"
            T.TEST -> "a test can only be declared at the top level of a file"
            else -> null
        }
    }

    private fun typeAliasAhead(): Boolean = text() == "type" && nextOnSameLine() == T.IDENTIFIER
            && (b.lookAhead(2) == T.ASSIGN || b.lookAhead(2) == T.LBRACKET)

    /**
     * Returns true when tokens were consumed. A probe reads the modifiers and keyword and then
     * rolls back, so modifierFault can judge the whole list first. An index-0 fault is reported
     * before the list; a later one is reported just before its modifier. Modifiers with no
     * declaration after them stay consumed. Otherwise the marker rolls back and false lets the
     * caller parse a statement.
     */
    private fun declaration(place: Place): Boolean {
        val topLevel = place == Place.TOP
        val m = b.mark()
        val modifiers = at(T.MODIFIERS)
        var rejected = false
        var last = ""
        var fault: Pair<Int, String>? = null
        if (modifiers) {
            val probe = b.mark()
            val written = ArrayList<String>()
            while (at(T.MODIFIERS) && (written.isEmpty() || !atSeparator())) {
                written.add(text())
                advance()
            }
            val keyword = if (atSeparator()) null else type
            val keywordText = text()
            val alias = keyword == T.IDENTIFIER && keywordText == "type"
                    && nextOnSameLine() == T.IDENTIFIER
            probe.rollbackTo()
            last = written.last()
            fault = modifierFault(place, written, keyword, keywordText, alias)
            rejected = fault != null
            if (fault != null && fault.first == 0) fail(fault.second)
        } else misplaced(place)?.let { fail(it) }
        val anchor = b.mark()
        if (modifiers) {
            val list = b.mark()
            var index = 0
            while (at(T.MODIFIERS) && (index == 0 || !atSeparator())) {
                if (fault != null && fault.first == index && index > 0) fail(fault.second)
                advance()
                index++
            }
            list.done(TintoElements.MODIFIER_LIST)
        }
        val type = if (modifiers && atSeparator()) null else type
        val kind = when (type) {
            T.IDENTIFIER -> when {
                text() == "type" && (nextOnSameLine() == T.IDENTIFIER) &&
                        (topLevel || modifiers || typeAliasAhead()) -> {
                    b.remapCurrentToken(T.TYPE)
                    typeDeclaration()
                }

                topLevel && !modifiers && atUsingImport() -> {
                    b.remapCurrentToken(T.USING)
                    importDeclaration(using = true)
                }

                else -> null
            }

            // An unmodified `fun(` at the top level or in a block is an expression, not a
            // declaration; trait functions may omit a body.
            T.FUN, T.DEF -> if (!modifiers && b.lookAhead(1) == T.LPAREN
                && (topLevel || place == Place.BLOCK)
            ) null else funDeclaration(needBody = place != Place.TRAIT)

            T.STRUCT -> structDeclaration()
            T.CLASS -> classDeclaration()
            T.TRAIT -> traitDeclaration()
            T.ENUM -> enumDeclaration()
            T.OBJECT -> objectDeclaration()
            T.EXTEND -> extendDeclaration()
            T.VAL, T.VAR, T.LET -> valDeclaration()
            T.TEST -> if (modifiers) null else testDeclaration()
            T.USE -> if (modifiers) null else useDeclaration()
            T.IMPORT -> if (modifiers) null else importDeclaration(using = false)
            else -> null
        }
        // rejected keeps a second message off a list that was already reported.
        if (kind == null) {
            anchor.drop()
            if (modifiers) {
                if (topLevel && !rejected) want("a declaration after `$last`")
                m.drop()
                return true
            }
            m.rollbackTo()
            return false
        }
        // This empty error element is built directly, so errors is raised here to keep
        // finishItem's count in step.
        bodyless?.let { name ->
            bodyless = null
            errors++
            val error = anchor.precede()
            @Suppress("DEPRECATION")
            error.errorBefore("function `$name` needs a body: a block or `= expression`", anchor)
            pinned(error)
        }
        anchor.drop()
        m.done(kind)
        return true
    }

    /**
     * The name is an identifier, an operator, or the operator after `unary_`; operators outside
     * OPERATOR are reserved. Only a named function may omit `(`. With no block or body arrow, a
     * function that needs a body parks its name in bodyless.
     */
    private fun funDeclaration(needBody: Boolean): IElementType {
        advance()
        var name: String? = null
        var named = false
        when {
            at(T.IDENTIFIER) && text() == "unary_" && b.lookAhead(1) in T.OPERATORS -> {
                advance()
                name = text()
                if (!at(T.OPERATOR)) fail("`${text()}` is reserved and cannot be defined as a function")
                advance()
            }

            at(T.OPERATORS) -> {
                if (!at(T.OPERATOR)) fail("`${text()}` is reserved and cannot be defined as a function")
                name = text()
                advance()
            }

            atSeparator() -> want("a function name")
            else -> {
                named = at(T.IDENTIFIER)
                name = if (named) text() else null
                ident("a function name")
            }
        }
        if (at(T.LBRACKET) && !atSeparator()) typeParameters()
        when {
            at(T.LPAREN) && !atSeparator() -> parameters(TintoElements.PARAMETER_LIST)
            named -> {}
            else -> want("`(` to start the parameter list")
        }
        if (at(T.ARROW)) { advance(); type() }
        when {
            at(T.LBRACE) && !atSeparator() -> braceGroup(TintoElements.BLOCK)
            at(T.BODY_ARROWS) -> { advance(); value(false) }
            needBody && name != null && b.currentOffset != neverClosedAt -> bodyless = name
        }
        return TintoElements.FUN_DECL
    }

    /**
     * If nestedTooDeep fired, badOperand is not called, since the depth error already stands.
     */
    private fun value(noLambda: Boolean): Boolean {
        if (depth >= MAX_DEPTH) {
            nestedTooDeep()
            return false
        }
        depth++
        val ok = !atSeparator() && expression(false, noLambda)
        depth--
        if (!ok) badOperand()
        return ok
    }

    /**
     * Only the first occurrence reports a message. Tokens are then skipped to a separator, comma
     * or closer, so the caller resumes at a boundary.
     */
    private fun nestedTooDeep() {
        if (tooDeep) errors++ else {
            tooDeep = true
            fail("this construct is nested more than $MAX_DEPTH levels deep")
        }
        while (!b.eof() && !atSeparator() && !at(T.COMMA) && !at(T.CLOSERS)) skipToken()
    }

    private inline fun deeper(body: () -> Unit) {
        if (depth >= MAX_DEPTH) {
            nestedTooDeep()
            return
        }
        depth++
        body()
        depth--
    }

    /**
     * When `[` is unmatched, markers taken before it are passed to close along with the opening
     * offset.
     */
    private fun typeParameters() {
        val m = b.mark()
        val open = b.currentOffset
        val error = if (unmatched(open)) b.mark() else null
        val anchor = if (error != null) b.mark() else null
        advance()
        // newlines inside the brackets do not end anything
        newlines.add(false)
        try {
            while (true) {
                val p = b.mark()
                val named = at(T.IDENTIFIER)
                ident("a type parameter name")
                if (at(T.COLON)) {
                    advance()
                    type()
                }
                // A slot without an identifier, as after the comma in `[A,]`, is dropped, and the
                // loop then ends at `]` through close.
                if (named) p.done(TintoElements.TYPE_PARAMETER) else p.drop()
                if (!atComma()) {
                    close(open, T.RBRACKET, "`,` or `]`", error, anchor)
                    break
                }
                advance()
            }
        } finally {
            newlines.removeAt(newlines.size - 1)
        }
        m.done(TintoElements.TYPE_PARAMETER_LIST)
    }

    /*
     * Builds IntelliJ PSI elements for Tinto declarations with a PsiBuilder: each declaration routine
     * consumes its keyword, name, optional type parameters, `extends` list and body, then returns the
     * element type its caller uses to close the marker. Every bracketed region pushes onto the shared
     * newlines stack on entry and pops it in a finally block, so the innermost region decides whether
     * line breaks separate items. When an opening bracket is unmatched, two extra markers are opened
     * and handed to close together with the closer token. member parses ahead under a marker that is
     * rolled back, so classifying a member consumes nothing. body compares the errors count from
     * before and after a member to decide whether to add its own report.
     */
    /**
     * With fields, the loop keeps going after every comma, so `(a, )` attempts one more parameter;
     * without fields, a comma followed by `)` ends the list, which allows a trailing comma.
     */
    private fun parameters(listType: IElementType, fields: Boolean = false) {
        val m = b.mark()
        val open = b.currentOffset
        // error and anchor are opened only when unmatched holds for the opening offset, and both
        // are passed to close; otherwise both are null.
        val error = if (unmatched(open)) b.mark() else null
        val anchor = if (error != null) b.mark() else null
        advance() // (
        // Newlines are not significant inside the parentheses.
        newlines.add(false)
        try {
            // For `()` or end of file no parameter is attempted, and close handles the `)`
            // directly.
            if (!at(RPAREN) && !b.eof()) {
                do {
                    parameter(fields)
                    if (!atComma()) break
                    advance()
                } while (fields || !at(RPAREN))
            }
            close(open, RPAREN, "`,` or `)`", error, anchor)
        } finally {
            // Popping in finally keeps newlines balanced with the push above even if parsing
            // throws.
            newlines.removeAt(newlines.size - 1)
        }
        m.done(listType)
    }

    private fun parameter(fields: Boolean) {
        val m = b.mark()
        val start = b.currentOffset
        // Only class parameters (fields) may start with val, var or let.
        if (fields && (at(VAL) || at(VAR) || at(LET))) advance()
        ident("a parameter name")
        if (at(COLON)) {
            advance()
            type()
            if (at(ELLIPSIS)) advance()
        } else if (at(ELLIPSIS)) {
            fail("a variadic parameter needs a type before `...`")
            advance()
        }
        if (at(ASSIGN)) { advance(); value(false) }
        // Only keep the element if something was consumed.
        if (b.currentOffset > start) m.done(PARAMETER) else m.drop()
    }

    /**
     * With no `extends`, this returns before opening a marker, so no empty EXTENDS_LIST is built.
     */
    private fun extendsList() {
        if (!at(EXTENDS)) return
        val m = b.mark()
        advance() // extends
        type()
        while (atComma()) {
            advance()
            type()
        }
        m.done(EXTENDS_LIST)
    }

    /**
     * Like the other declaration routines, this consumes its keyword without checking it, because
     * the caller has already seen it.
     */
    private fun structDeclaration(): IElementType {
        advance() // struct
        ident("a struct name")
        if (at(LBRACKET)) typeParameters()
        extendsList()
        body(Place.STRUCT)
        return STRUCT_DECL
    }

    private fun classDeclaration(): IElementType {
        advance() // class
        ident("a class name")
        if (at(LBRACKET)) typeParameters()
        if (at(LPAREN)) parameters(PARAMETER_LIST, fields = true)
        extendsList()
        // A class body is optional and is parsed only when `{` is present and atSeparator is
        // false; otherwise the class ends after its header.
        if (at(LBRACE) && !atSeparator()) body(Place.CLASS)
        return CLASS_DECL
    }

    private fun traitDeclaration(): IElementType {
        advance() // trait
        ident("a trait name")
        if (at(LBRACKET)) typeParameters()
        extendsList()
        body(Place.TRAIT)
        return TRAIT_DECL
    }

    private fun enumDeclaration(): IElementType {
        advance() // enum
        ident("an enum name")
        if (at(LBRACKET)) typeParameters()
        extendsList()
        body(Place.ENUM)
        return ENUM_DECL
    }

    /**
     * Objects take no type parameters and use the class member rules for their body.
     */
    private fun objectDeclaration(): IElementType {
        advance() // object
        ident("an object name")
        extendsList()
        body(Place.CLASS)
        return OBJECT_DECL
    }

    private fun typeDeclaration(): IElementType {
        advance() // type
        ident("a type name")
        if (at(LBRACKET)) typeParameters()
        // The Boolean from expect is ignored here, so type() runs even when `=` is missing.
        expect(ASSIGN, "`=` and a type")
        type()
        return TYPE_DECL
    }

    private fun extendDeclaration(): IElementType {
        advance() // extend
        // Brackets followed by `{` on the same line belong to the extended
        // type (`extend Box[Int] {`); otherwise they are type parameters.
        if (at(LBRACKET) && !extendsShortType()) typeParameters()
        type()
        body(Place.EXTEND)
        return EXTEND_DECL
    }

    /**
     * Whether the brackets under the cursor are followed, on the same line and
     * after only trivia, by `{`.
     */
    private fun extendsShortType(): Boolean {
        // Returns false when partner has no entry for the cursor offset or points backwards;
        // otherwise end is the offset of the matching closer.
        val end = partner[b.currentOffset] ?: return false
        if (end < b.currentOffset) return false
        // Raw lookup indices count from the current token; this walk stops on the token at offset
        // end, and the increment steps past it.
        var step = 0
        while (b.rawTokenTypeStart(step) < end) step++
        step++
        while (isTrivia(b.rawLookup(step))) {
            // Any whitespace run that contains a newline means `{` is on a later line. For
            // example, `extend Box[Int] {` finds only a space and then `{`, while `extend [T]
            // Box[T] {` finds `Box`, so its brackets are type parameters.
            if (b.rawLookup(step) == WHITE_SPACE && rawText(step).contains('\n')) return false
            step++
        }
        return b.rawLookup(step) == LBRACE
    }

    /** A `{ ... }` body of members for [place]. */
    private fun body(place: Place) {
        // If there is no `{`, or it starts a new line, the missing brace is reported and nothing
        // is consumed or marked.
        if (!at(LBRACE) || atSeparator()) {
            want("`{`")
            return
        }
        val m = b.mark()
        val openOffset = b.currentOffset
        // In struct, class and enum bodies a comma also separates members; in trait and extend
        // bodies it does not.
        val comma = place == Place.STRUCT || place == Place.CLASS || place == Place.ENUM
        var seenMember = false
        val error = if (unmatched(openOffset)) b.mark() else null
        val anchor = if (error != null) b.mark() else null
        advance() // {
        // Newlines separate the members inside the braces.
        newlines.add(true)
        try {
            while (!b.eof()) {
                if (at(SEMICOLON) || (comma && at(COMMA))) { advance(); continue }
                if (itemsEnd(openOffset)) break
                // The errors count from before the member shows later whether the member reported
                // a problem itself.
                val before = errors
                lineStart = b.currentOffset
                // In an enum, once a method has been parsed, a bare identifier that is not
                // followed by `:` or `=` is a variant written too late. It is reported but still
                // parsed by member.
                if (place == Place.ENUM && seenMember && at(IDENTIFIER)
                    && b.lookAhead(1) != COLON && b.lookAhead(1) != ASSIGN)
                    fail("enum variants must come before the methods")
                val start = b.currentOffset
                lineStart = start
                if (member(place)) seenMember = true
                // A member that consumed nothing must not spin this loop forever.
                if (b.currentOffset == start) { skipToken(); skipLine(comma); continue }
                // && binds tighter than ||, so a separator error is reported when the member added
                // no error and joined() is false, or whenever newlineBefore() is false; in both
                // cases the rest of the line is skipped.
                if (!atSeparator() && !(comma && at(COMMA)) && !itemsEnd(openOffset)) {
                    if (errors <= before && !joined() || !newlineBefore()) {
                        when {
                            // A stray closer that has no partner gets its own message and is
                            // consumed by errorAdvance, not by skipLine.
                            at(CLOSERS) && unmatched(b.currentOffset) ->
                                errorAdvance("`${text()}` has no matching opening bracket")
                            else -> want(if (comma) "a newline, `;` or `,`" else "a newline or `;`")
                        }
                    }
                    skipLine(comma)
                }
            }
            close(openOffset, RBRACE, "`}`", error, anchor)
        } finally {
            newlines.removeAt(newlines.size - 1)
        }
        m.done(BODY)
    }

    /**
     * One member: a field, variant, `val`, `var`, `let`, or a `fun`/`def`.
     * Returns whether the member was a method.
     */
    private fun member(place: Place): Boolean {
        // Everything read under probe, including the modifiers and the advance for variant, is
        // undone at the rollback below.
        val probe = b.mark()
        val modifiers = ArrayList<String>()
        // The first modifier is always taken; each later one only when atSeparator is false.
        while (at(MODIFIERS) && (modifiers.isEmpty() || !atSeparator())) {
            modifiers.add(text())
            advance()
        }
        // head is null when a modifier ends the line; second and third are read relative to the
        // token after the modifiers.
        val head = if (modifiers.isEmpty() || !atSeparator()) type else null
        val second = b.lookAhead(1)
        val third = b.lookAhead(2)
        // For an identifier head, it is a variant shape if the next token is `(`, `,`, `}` or a
        // separator.
        val variant = head == IDENTIFIER && run {
            advance()
            at(LPAREN) || at(COMMA) || at(RBRACE) || atSeparator()
        }
        probe.rollbackTo()
        val fields = place == Place.STRUCT || place == Place.CLASS
        val varLike = head == VAR || head == LET
        val varField = second == IDENTIFIER && third == COLON
        // Worked cases: in a class, `var x: Int` has varField true and becomes FIELD, `var x = 1`
        // becomes VAL_DECL, and `val x` in a struct matches nothing; in an enum, `Red` becomes
        // ENUM_VARIANT and `Red: Int` matches nothing.
        val payload = when {
            head == FUN || head == DEF -> FUN_DECL
            place == Place.CLASS && (head == VAL || varLike && !varField)
                && (modifiers.isEmpty() || second == LPAREN
                || (second == IDENTIFIER && (third == ASSIGN || third == COLON)))
            -> VAL_DECL
            fields && (head == IDENTIFIER || varLike)
                && (modifiers.isEmpty() || if (varLike) varField else second == COLON)
            -> FIELD
            place == Place.ENUM && head == IDENTIFIER
                && (modifiers.isEmpty() && second != COLON && second != ASSIGN || variant)
            -> ENUM_VARIANT
            else -> null
        }
        if (payload == FUN_DECL || payload == VAL_DECL) {
            // The probe was rolled back, so declaration(place) parses the modifiers again itself.
            declaration(place)
            return payload == FUN_DECL
        }
        if (payload != FIELD && payload != ENUM_VARIANT) {
            // With no modifiers this reports and consumes nothing; body then notices no progress
            // and skips a token and the line.
            if (modifiers.isEmpty()) {
                want(when (place) {
                    Place.STRUCT -> "a field or a method"
                    Place.CLASS -> "a field, `val`, `var`, `let` or a method"
                    Place.TRAIT -> "a method signature"
                    Place.ENUM -> "a variant or a method"
                    else -> "a method"
                })
                return false
            }
            // Only the first duplicate modifier, or the first `tag` or `raw`, is reported; all
            // remaining modifiers are consumed without further messages.
            val consumed = HashSet<String>()
            var reported = false
            while (at(MODIFIERS) && (consumed.isEmpty() || !atSeparator())) {
                val modifier = text()
                when {
                    !reported && !consumed.add(modifier) -> {
                        fail("modifier `$modifier` is written twice; write each modifier once")
                        reported = true
                    }

                    !reported && (modifier == "tag" || modifier == "raw") -> {
                        fail(memberModifier(modifier))
                        reported = true
                    }
                }
                advance()
            }
            // modifiers.last() is the last modifier collected during the rolled-back probe.
            if (!reported) want("`fun` or `def` after `${modifiers.last()}`")
            skipLine(fields || place == Place.ENUM)
            return false
        }
        // hold opens before the modifiers, so the FIELD or ENUM_VARIANT element covers them as
        // well.
        val hold = b.mark()
        // Fields and variants take no modifiers: the first one gets the memberModifier message,
        // and the rest on the same line go into MODIFIER_LIST without further reports.
        if (modifiers.isNotEmpty()) {
            val list = b.mark()
            fail(memberModifier(text()))
            advance()
            while (at(MODIFIERS) && !atSeparator()) advance()
            list.done(MODIFIER_LIST)
        }
        if (payload == FIELD) field()
        else {
            ident("a variant name")
            if (at(LPAREN)) parameters(PARAMETER_LIST)
        }
        // At this point payload is only FIELD or ENUM_VARIANT, so the cast cannot fail.
        hold.done(payload as IElementType)
        return false
    }

    private fun field() {
        if (at(VAR) || at(LET)) advance()
        ident("a field name")
        // The type is parsed only when `:` was found; a default value after `=` is optional.
        if (expect(COLON, "`:` and the field type")) type()
        if (at(ASSIGN)) { advance(); value(false) }
    }

    /** `val`, `var` or `let`: a single binding or a group of entries. */
    private fun valDeclaration(noLambda: Boolean = false): IElementType {
        advance() // val / var / let
        // groupAhead tells `val (a = 1; b = 2)` apart from the destructuring `val (a, b) = pair`.
        if (at(LPAREN) && groupAhead()) {
            valGroup()
            return VAL_GROUP
        }
        if (at(LPAREN) && b.lookAhead(1) == RPAREN) {
            // An empty `()` binder: report it, then parse the type and value.
            val empty = b.mark()
            advance()
            fail("expected a name or a group entry `name = value`, found `)`")
            advance()
            empty.done(BINDER)
            if (at(COLON)) { advance(); type() }
            if (at(ASSIGN)) { advance(); value(noLambda) }
            return VAL_DECL
        }
        // A name on the next line is reported, but valEntry is still attempted from here.
        if (atSeparator()) want("a name to bind")
        valEntry(noLambda)
        return VAL_DECL
    }

    /** Whether `(` opens a group of entries rather than a binder list. */
    private fun groupAhead(): Boolean = when (b.lookAhead(1)) {
        // `((`, `(x =` and `(x :` open a group; `(a, b` and anything else is a binder list.
        LPAREN -> true
        IDENTIFIER -> b.lookAhead(2) == ASSIGN || b.lookAhead(2) == COLON
        else -> false
    }

    /**
     * No marker is opened here; each entry becomes its own VAL_DECL, and valDeclaration returns
     * VAL_GROUP for its caller's marker.
     */
    private fun valGroup() {
        val open = b.currentOffset
        val error = if (unmatched(open)) b.mark() else null
        val anchor = if (error != null) b.mark() else null
        advance() // (
        // Newlines separate the entries inside the group.
        newlines.add(true)
        try {
            while (true) {
                if (at(SEMICOLON)) {
                    advance()
                    continue
                }
                // A closer ends the loop without being consumed, so close checks whether it is the
                // `)`.
                if (b.eof() || at(CLOSERS)) break
                val before = b.currentOffset
                lineStart = before
                val entry = b.mark()
                valEntry(noLambda = false)
                entry.done(VAL_DECL)
                // When an entry consumed nothing or left junk behind, at least one token is
                // skipped, then tokens up to the next separator or closer.
                if (b.currentOffset == before || (!atSeparator() && !at(CLOSERS))) {
                    want("a newline, `;` or `)`")
                    if (b.currentOffset == before) skipToken()
                    while (!atSeparator() && !at(CLOSERS)) skipToken()
                }
            }
            close(open, RPAREN, "`)`", error, anchor)
        } finally {
            newlines.removeAt(newlines.size - 1)
        }
    }

    /** One binding: `name [: Type] = value` or `(a, b) [: Type] = value`. */
    private fun valEntry(noLambda: Boolean = false) {
        val binder = b.mark()
        // A destructuring binder list, where newlines are not significant; each comma requires
        // another name, so a trailing comma is reported by ident.
        if (at(LPAREN)) {
            val open = b.currentOffset
            val error = if (unmatched(open)) b.mark() else null
            val anchor = if (error != null) b.mark() else null
            advance() // (
            newlines.add(false)
            try {
                while (true) {
                    ident("a name to bind")
                    if (!atComma()) break
                    advance()
                }
                close(open, RPAREN, "`,` or `)`", error, anchor)
            } finally {
                newlines.removeAt(newlines.size - 1)
            }
        } else ident("a name to bind")
        binder.done(BINDER)
        // A `:` for which atSeparator holds is reported, but it is still consumed and a type
        // parsed.
        if (at(COLON) && atSeparator()) fail("expected `:` or `=` after the name, found a newline")
        if (at(COLON)) {
            advance()
            type()
        }
        // The result of expect is ignored, so value() is parsed even when `=` is missing.
        expect(ASSIGN, "`=` and a value")
        value(noLambda)
    }

    private fun testDeclaration(): IElementType {
        advance() // test
        // A test name must be a string; the body is a BLOCK and is parsed only when `{` is on the
        // same line.
        if (atStringStart()) plainString("test") else want("a test name")
        if (at(LBRACE) && !atSeparator()) braceGroup(BLOCK) else want("`{`")
        return TEST_DECL
    }

    private fun useDeclaration(): IElementType {
        advance() // use
        if (atStringStart()) plainString("use") else want("a module string")
        // An optional `as` alias follows the module string.
        if (at(AS)) { advance(); ident("an alias") }
        return USE_DECL
    }

    private fun importDeclaration(using: Boolean): IElementType {
        // With using, `using` precedes `import`, and both keywords are consumed unchecked.
        if (using) advance() // using
        advance() // import
        do {
            importSpec(using)
        } while (atComma().also { if (it) { if (using) fail("`using import` takes one package"); advance() } })
        return IMPORT_DECL
    }

    /**
     * One package of an import: a dotted name, which may end in a `.{a, b}` selection, or a
     * string, marked as a Go package by a leading `go`; then an optional `as` alias. A `using
     * import` opens the whole package, so it takes neither a selection nor an alias.
     */
    private fun importSpec(using: Boolean) {
        val m = b.mark()
        // `go` stays an identifier; it is a keyword only as the spec's first child
        if (at(IDENTIFIER) && text() == "go" && nextOnSameLine().let {
                it == TintoTokens.STRING_TAG || it == TintoTokens.RAW_PREFIX || it == TintoTokens.OPEN_QUOTE
            }) advance()
        if (atStringStart()) plainString("import")
        else {
            dottedName(TintoElements.QUALIFIED_NAME, "a package name", "a package name")
            if (at(TintoTokens.DOT) && b.lookAhead(1) == LBRACE && !atSeparator()) {
                advance()
                if (using) fail("`using import` takes the whole package, without a selection")
                val selection = b.mark()
                group(RBRACE, "`,` or `}`", significant = false) {
                    ident("a name to import")
                    while (atComma()) { advance(); ident("a name to import") }
                }
                selection.done(TintoElements.IMPORT_SELECTION)
            }
        }
        if (at(AS) && !atSeparator()) {
            if (using) fail("`using import` takes no alias")
            advance()
            ident("an alias")
        }
        m.done(TintoElements.IMPORT_SPEC)
    }

    /**
     * A [kind] node: a name, [first] naming what is expected, and each `.name` that follows on the
     * same line, [rest] naming what is expected after a `.`.
     */
    private fun dottedName(kind: IElementType, first: String, rest: String) {
        val name = b.mark()
        ident(first)
        while (at(TintoTokens.DOT) && b.lookAhead(1) == IDENTIFIER && !atSeparator()) {
            advance()
            ident(rest)
        }
        name.done(kind)
    }

    /**
     * The string after `test`, `use` or `import go`: a `STRING_LITERAL` that may be raw but takes
     * no tag and no interpolation.
     */
    private fun plainString(what: String) {
        if (at(TintoTokens.STRING_TAG)) fail("the string after `$what` takes no tag")
        stringLiteral(plain = what)
    }

    /**
     * A `TYPE` node: a name (`TYPE_NAME`, dotted when qualified) with optional `[...]` arguments,
     * `[T]` for a list, `[K: V]` for a map, or `(A, B) -> R` for a function; then any `?` and `!`
     * suffixes glued to it. In a map key, flagged by mapKey, the suffix run may carry the key's
     * `:`, and keyColon then tells the map that its colon is taken.
     */
    fun type() {
        val key = mapKey
        mapKey = false
        val m = b.mark()
        val start = b.currentOffset
        deeper {
            when {
                at(IDENTIFIER) -> {
                    dottedName(TintoElements.TYPE_NAME, "a type", "a type name")
                    if (at(LBRACKET) && !atSeparator()) group(TintoTokens.RBRACKET, "`,` or `]`", significant = false) {
                        type()
                        while (atComma()) { advance(); type() }
                    }
                }
                at(LBRACKET) -> group(TintoTokens.RBRACKET, "`]`", significant = false) {
                    mapKey = true
                    type()
                    if (keyColon || at(COLON)) {
                        if (!keyColon) advance()
                        keyColon = false
                        type()
                    }
                }
                at(LPAREN) -> {
                    group(RPAREN, "`,` or `)`", significant = false) {
                        if (!at(RPAREN) && !b.eof()) {
                            type()
                            while (atComma()) { advance(); type() }
                        }
                    }
                    if (at(TintoTokens.ARROW) && !atSeparator()) { advance(); type() }
                }
                else -> want("a type")
            }
            while (!spaceBefore() && (at(TintoTokens.QUESTION) || at(TintoTokens.ELVIS) || at(TintoTokens.OPERATOR) &&
                    (TintoSyntax.isSuffixRun(text()) || key && TintoSyntax.isKeySuffix(text())))
            ) {
                keyColon = at(TintoTokens.OPERATOR) && TintoSyntax.isKeySuffix(text())
                advance()
                if (keyColon) break
            }
        }
        if (b.currentOffset > start) m.done(TintoElements.TYPE) else m.drop()
    }

    /*
     * Parses keyword-led expressions, lambdas, parenthesized conditions, statement bodies and binary
     * operator chains into PSI markers on the PsiBuilder. keywordExpression picks the construct. `if`
     * and `while` read their head through condition and their body through statementBody, which guards
     * the nesting depth before statementBodyInner tries, in order, an item, a keyword statement, then
     * an expression that may become an assignment. Every parenthesized group pushes an entry onto
     * newlines and pops it in a finally block, so the stack stays balanced when parsing throws. The
     * errors, lastError and neverClosedAt fields are shared with the error reporting and let one spot
     * be reported only once.
     */
    // a keyword-led expression: a function literal, `if`, `for` or `while`; anything else is a lambda
    private fun keywordExpression(noLambda: Boolean) {
        // Only `fun`, `def`, `if`, `for` and `while` are dispatched by keyword; any other token
        // falls to lambdaExpression, whose head expects an identifier or an opening token.
        when {
            at(TintoTokens.FUN) || at(TintoTokens.DEF) -> functionLiteral()
            at(TintoTokens.IF) -> ifExpression(noLambda)
            at(TintoTokens.FOR) -> forExpression(noLambda)
            at(TintoTokens.WHILE) -> whileStatement(noLambda)
            else -> lambdaExpression()
        }
    }

    // `match { ... }` or `catch { ... }` applied to the operand started by [m]
    private fun matchOrCatch(m: PsiBuilder.Marker) {
        // The keyword must be checked before advance consumes it, because it picks both the body
        // kind and the finished element type.
        val isMatch = at(TintoTokens.MATCH)
        advance()
        // A `{` only opens the body when no separator comes before it; otherwise an error is
        // reported and no body is parsed.
        if (at(TintoTokens.LBRACE) && !atSeparator()) {
            if (isMatch) braceGroup(TintoElements.MATCH_BODY) else braceGroup(TintoElements.LAMBDA, trailingFunction = true)
        } else want(if (isMatch) "`{` after `match`" else "`{` after `catch`")
        // The marker was started by the caller before the operand, so the finished node spans the
        // operand, the keyword and the body.
        m.done(if (isMatch) TintoElements.MATCH_EXPR else TintoElements.CATCH_EXPR)
    }

    // true when the `(` at the cursor closes just before `=>`; unmatched or absurdly long groups don't qualify
    private fun parenthesizedLambda(): Boolean {
        // Scans ahead without consuming anything, counting all three bracket kinds together. For
        // `(a, b) => x` the `)` at lookahead 4 brings depth back to zero, and lookahead 5 is `=>`,
        // so the result is true.
        var depth = 0
        var look = 0
        while (true) {
            // A null lookahead means the input ended before the group closed, which gives false.
            when (b.lookAhead(look) ?: return false) {
                TintoTokens.LPAREN, TintoTokens.LBRACKET, TintoTokens.LBRACE -> depth++
                TintoTokens.RPAREN, TintoTokens.RBRACKET, TintoTokens.RBRACE -> {
                    if (--depth == 0) return b.lookAhead(look + 1) == TintoTokens.FAT_ARROW
                    // Depth drops below zero only when a closer comes first, as when the cursor is
                    // not on an opener.
                    if (depth < 0) return false
                }
            }
            // The scan is capped at 4096 tokens, so a huge or unbalanced group costs bounded work
            // and counts as not a lambda.
            if (++look > SCAN_LIMIT) return false
        }
    }

    /**
     * Wraps the lambdaHead parameters and the value that follows into one LAMBDA node.
     */
    private fun lambdaExpression() {
        val m = b.mark()
        lambdaHead()
        value(noLambda = false)
        m.done(TintoElements.LAMBDA)
    }

    private fun functionLiteral() {
        val m = b.mark()
        // Consumes `fun` or `def`; the marker below wraps the parameter list in LAMBDA_PARAMETERS.
        advance() // fun or def
        // Without `(` the LAMBDA is closed at once and no parameters or body are parsed.
        if (!at(TintoTokens.LPAREN)) {
            want("`(` to start the parameter list")
            m.done(TintoElements.LAMBDA)
            return
        }
        val pm = b.mark()
        val open = b.currentOffset
        // When the opening token has no match, error and anchor markers are opened before it and
        // handed to close with the group's start offset.
        val err = if (unmatched(open)) b.mark() else null
        val anchor = if (err != null) b.mark() else null
        advance()
        // Pushes this group's newlines entry, which the finally block pops.
        newlines.add(false)
        try {
            if (!at(TintoTokens.RPAREN) && !b.eof()) {
                while (true) {
                    val p = b.mark()
                    val start = b.currentOffset
                    // A stray `val`, `var` or `let` is reported and skipped, so the parameter name
                    // after it still parses.
                    if (at(TintoTokens.VAL) || at(TintoTokens.VAR) || at(TintoTokens.LET)) {
                        fail("a parameter of a function literal takes no `${text()}`")
                        advance()
                    }
                    ident("a parameter name")
                    if (at(TintoTokens.COLON)) { advance(); type() }
                    // A variadic marker or a default value is reported, then consumed, so parsing
                    // continues at the next `,` or `)`.
                    if (at(TintoTokens.ELLIPSIS)) {
                        fail("a parameter of a function literal cannot be variadic")
                        advance()
                    }
                    if (at(TintoTokens.ASSIGN)) {
                        fail("a parameter of a function literal cannot have a default")
                        advance()
                        value(noLambda = false)
                    }
                    // A slot that consumed no tokens is dropped rather than left as an empty
                    // PARAMETER node.
                    if (b.currentOffset > start) p.done(TintoElements.PARAMETER) else p.drop()
                    if (!atComma()) break
                    advance()
                    // A `)` right after a comma ends the list, which accepts a trailing comma as
                    // in `(a, b,)`.
                    if (at(TintoTokens.RPAREN)) break
                }
            }
            close(open, TintoTokens.RPAREN, "`,` or `)`", err, anchor)
        } finally {
            newlines.removeAt(newlines.size - 1)
        }
        pm.done(TintoElements.LAMBDA_PARAMETERS)
        // The optional return type after `->` comes before the body.
        if (at(TintoTokens.ARROW)) { advance(); type() }
        when {
            // A braced block is the body only when no separator precedes the `{`; otherwise one of
            // the body arrows must follow.
            at(TintoTokens.LBRACE) && !atSeparator() -> braceGroup(TintoElements.BLOCK)
            at(TintoTokens.BODY_ARROWS) -> {
                advance()
                value(noLambda = false)
            }
            else -> want("`{` or `=`, `=>`, `==>` or `-->` and the body of the function literal")
        }
        m.done(TintoElements.LAMBDA)
    }

    private fun lambdaHead() {
        val pm = b.mark()
        // A lone identifier is a single parameter with no parentheses, as in `x => x + 1`.
        if (at(TintoTokens.IDENTIFIER)) {
            val p = b.mark()
            ident("a parameter name")
            p.done(TintoElements.PARAMETER)
        } else {
            val open = b.currentOffset
            val err = if (unmatched(open)) b.mark() else null
            val anchor = if (err != null) b.mark() else null
            advance()
            newlines.add(false)
            try {
                if (!at(TintoTokens.RPAREN) && !b.eof()) {
                    while (true) {
                        val p = b.mark()
                        // Checked before ident consumes anything, so a slot that is not a name
                        // gets its error but no PARAMETER node.
                        val named = at(TintoTokens.IDENTIFIER)
                        ident("a parameter name")
                        if (at(TintoTokens.COLON)) { advance(); type() }
                        if (named) p.done(TintoElements.PARAMETER) else p.drop()
                        // Unlike functionLiteral, a comma here is always followed by another
                        // parameter attempt.
                        if (!atComma()) break
                        advance()
                    }
                }
                close(open, TintoTokens.RPAREN, "`,` or `)`", err, anchor)
            } finally {
                newlines.removeAt(newlines.size - 1)
            }
        }
        pm.done(TintoElements.LAMBDA_PARAMETERS)
        // Both head forms must end in `=>`; the body is parsed afterwards by the caller.
        expect(TintoTokens.FAT_ARROW, "`=>`")
    }

    // a bare parameter list `x, y =>`: the parenthesized spelling is required for more than one
    private fun bareParamsAhead(): Boolean {
        // Counts `identifier (, identifier)*` in lookahead. For `x, y =>` the comma at lookahead 1
        // and `y` at 2 give count 2, and lookahead 3 is `=>`, so the result is true. `x =>` gives
        // count 1 and false, leaving it to lambdaHead.
        if (!at(TintoTokens.IDENTIFIER)) return false
        var look = 1
        var count = 1
        while (b.lookAhead(look) == TintoTokens.COMMA) {
            if (b.lookAhead(look + 1) != TintoTokens.IDENTIFIER) return false
            look += 2
            count++
        }
        return count > 1 && b.lookAhead(look) == TintoTokens.FAT_ARROW
    }

    /**
     * Parses the unparenthesized list in full so the lambda still gets a tree, then reports it as
     * an error.
     */
    private fun bareParams() {
        val m = b.mark()
        val start = b.currentOffset
        while (true) {
            val p = b.mark()
            ident("a parameter name")
            p.done(TintoElements.PARAMETER)
            if (!atComma()) break
            advance()
        }
        m.done(TintoElements.LAMBDA_PARAMETERS)
        // The count rises even when the message is suppressed; statementBodyInner compares this
        // counter to detect errors during a trial parse.
        errors++
        if (lastError != start) {
            lastError = start
            // precede opens a marker before the list, and errorBefore completes it as a zero-width
            // error element just in front of the parameters.
            val err = m.precede()
            err.errorBefore("the parameters of this lambda are not in parentheses", m)
            pinned(err)
        }
        expect(TintoTokens.FAT_ARROW, "`=>`")
    }

    // the parenthesized condition of an if or while; false when its `(` is missing
    private fun condition(keyword: String): Boolean {
        // With no `(`, the condition is still parsed as an expression so its tokens are consumed,
        // and false tells the caller the body follows an unclosed head.
        if (!at(TintoTokens.LPAREN)) {
            want("`(` after `$keyword`")
            expression(statement = false, noLambda = false)
            return false
        }
        val open = b.currentOffset
        val err = if (unmatched(open)) b.mark() else null
        val anchor = if (err != null) b.mark() else null
        advance()
        newlines.add(false)
        try {
            // The condition is a single value and must be followed by `)`.
            value(noLambda = false)
            close(open, TintoTokens.RPAREN, "`)`", err, anchor)
        } finally {
            newlines.removeAt(newlines.size - 1)
        }
        return true
    }

    private fun ifExpression(noLambda: Boolean) {
        val m = b.mark()
        advance()
        val closed = condition("if")
        // The `if` body follows the condition's closedness, but the `else` body is always treated
        // as closed.
        statementBody(loop = false, noLambda, "if", closed)
        if (at(TintoTokens.ELSE)) {
            advance()
            statementBody(loop = false, noLambda, "else", closed = true)
        }
        m.done(TintoElements.IF_EXPR)
    }

    /**
     * True for `=` or any operator that TintoSyntax classifies as compound assignment, unless a
     * separator comes first.
     */
    private fun atAssign() = (at(TintoTokens.ASSIGN) || TintoSyntax.isAssignOperator(type, text())) && !atSeparator()

    // the body of an if, else, for or while: `{ ... }` or a single statement
    // [keyword] names the construct for errors; [closed] is whether its condition had its `(`
    private fun statementBody(loop: Boolean, noLambda: Boolean, keyword: String, closed: Boolean) {
        // Past 512 nested bodies the body is not parsed; nestedTooDeep runs instead, so recursion
        // stays bounded.
        if (depth >= MAX_DEPTH) {
            nestedTooDeep()
        } else {
            depth++
            statementBodyInner(loop, noLambda, keyword, closed)
            depth--
        }
    }

    private fun statementBodyInner(loop: Boolean, noLambda: Boolean, keyword: String, closed: Boolean) {
        // lineStart moves to the body only when the head was closed; an unclosed head keeps the
        // statement's earlier line start.
        if (closed) lineStart = b.currentOffset
        // These tokens mean the body is empty. A separator ends the body only after an unclosed
        // head.
        if (b.eof() || at(TintoTokens.SEMICOLON) || at(TintoTokens.COMMA)
            || at(TintoTokens.CLOSERS) || at(TintoTokens.CASE) || at(TintoTokens.ELSE) || !closed && atSeparator()
        ) {
            // A missing body is reported only after a closed head, because a missing `(` has
            // already been reported at that spot.
            if (closed) want("the body of `$keyword`")
            return
        }
        // Only loop bodies take `{ ... }` directly as a BLOCK; an `if` or `else` body starting
        // with `{` falls through to the expression path.
        if (loop && at(TintoTokens.LBRACE)) {
            braceGroup(TintoElements.BLOCK)
            return
        }
        // one statement per body; declarations and misplaced items go through [item]
        val m = b.mark()
        // Declarations, namespace lines and misplaced items are parsed by item and wrapped in a
        // one-statement BLOCK.
        if (atNamespaceLine() || at(TintoTokens.MODIFIERS) || misplaced(Place.BLOCK) != null) {
            item(Place.BLOCK)
            m.done(TintoElements.BLOCK)
            return
        }
        if (keywordBody(noLambda)) {
            m.done(TintoElements.BLOCK)
            return
        }
        // This marker becomes the ASSIGNMENT node if an assignment follows; otherwise it is
        // dropped.
        val body = b.mark()
        val start = b.currentOffset
        if (!expression(statement = true, noLambda)) {
            want("an expression")
            // When no expression parsed but `=` or `<op>=` is next, the right side is still parsed
            // as an assignment with no target, so its tokens land in the tree.
            if (atAssign()) {
                advance()
                value(noLambda)
                body.done(TintoElements.ASSIGNMENT)
                m.done(TintoElements.BLOCK)
            } else {
                body.drop()
                m.drop()
            }
            return
        }
        // only an assignable expression followed by `=` or `<op>=` makes an assignment
        val assigns = isLValue(start) && b.currentOffset != neverClosedAt
        if (!assigns) {
            body.drop()
            m.drop()
            return
        }
        // `a: T = ...` assigns with a type annotation; anything else rolls back to the plain expression
        val annotated = typeAnnotation()
        // Handles both annotated and plain targets; the `=` or `<op>=` token is consumed before
        // the right side.
        if (annotated || atAssign()) {
            advance()
            value(noLambda)
            body.done(TintoElements.ASSIGNMENT)
            m.done(TintoElements.BLOCK)
            return
        }
        body.drop()
        m.drop()
    }

    /** After an assignable target: whether a type annotation and `=` follow, the annotation parsed when so. */
    private fun typeAnnotation(): Boolean {
        // Trial parse of a type annotation. For `a: Int = 1` the type parses cleanly and `=`
        // follows, so annotated is true. For `a: Int` alone the builder rolls back to the colon.
        if (!at(TintoTokens.COLON) || atSeparator()) return false
        val errorsBefore = errors
        // rollbackTo only rewinds the builder, so the parser's own fields are saved here and
        // restored together with it.
        val fallback = save()
        val probe = b.mark()
        advance()
        type()
        // A type that raised any error rejects the annotation even when `=` follows.
        val annotated = atAssign() && errors == errorsBefore
        if (annotated) probe.drop() else { probe.rollbackTo(); restore(fallback) }
        return annotated
    }

    // keyword-led statements of a statement body; false when the body is just an expression
    private fun keywordBody(noLambda: Boolean): Boolean {
        // Each case parses one statement and returns true; any other token leaves the body to the
        // expression path.
        when (type) {
            TintoTokens.VAL, TintoTokens.VAR, TintoTokens.LET -> {
                val m = b.mark()
                // valDeclaration decides the element type, so the marker is opened here and
                // completed with whatever it returns.
                m.done(valDeclaration(noLambda))
            }
            TintoTokens.RETURN -> keywordStatement(TintoElements.RETURN_STMT, true, noLambda)
            TintoTokens.RAISE -> keywordStatement(TintoElements.RAISE_STMT, false, noLambda)
            // `break` and `continue` pass null as the optional flag, unlike `return` (true) and
            // `raise` (false).
            TintoTokens.BREAK -> keywordStatement(TintoElements.BREAK_STMT, null)
            TintoTokens.CONTINUE -> keywordStatement(TintoElements.CONTINUE_STMT, null)
            TintoTokens.DEFER -> deferStatement(noLambda)
            TintoTokens.WHILE -> whileStatement(noLambda)
            else -> return false
        }
        return true
    }

    private fun forExpression(noLambda: Boolean = false) {
        val m = b.mark()
        advance()
        // Without `(` the FOR_EXPR is closed at once and no body is parsed.
        if (!at(TintoTokens.LPAREN)) {
            want("`(` after `for`")
            m.done(TintoElements.FOR_EXPR)
            return
        }
        val open = b.currentOffset
        val err = if (unmatched(open)) b.mark() else null
        val anchor = if (err != null) b.mark() else null
        advance()
        newlines.add(false)
        try {
            // Each generator is `pattern <- value` with an optional `if` guard. Generators are
            // separated by `;`, so `(a <- xs; b <- ys if b > a)` yields two GENERATOR nodes.
            while (true) {
                val g = b.mark()
                pattern()
                expect(TintoTokens.LARROW, "`<-`")
                value(noLambda = false)
                if (at(TintoTokens.IF)) { advance(); value(noLambda = false) }
                g.done(TintoElements.GENERATOR)
                if (!at(TintoTokens.SEMICOLON)) break
                advance()
            }
            close(open, TintoTokens.RPAREN, "`;` or `)`", err, anchor)
        } finally {
            newlines.removeAt(newlines.size - 1)
        }
        // `yield` takes a single value as the result; otherwise a loop body follows.
        if (at(TintoTokens.YIELD)) {
            advance()
            value(noLambda)
        } else {
            statementBody(loop = true, noLambda, "for", closed = true)
        }
        m.done(TintoElements.FOR_EXPR)
    }

    private fun whileStatement(noLambda: Boolean = false) {
        val m = b.mark()
        advance()
        val closed = condition("while")
        // The body follows the condition's closedness, so a missing `(` keeps the empty-body error
        // from being reported twice.
        statementBody(loop = true, noLambda, "while", closed)
        m.done(TintoElements.WHILE_STMT)
    }

    // a prefix expression followed by its binary operators; statement position stops at `<op>=` assignment
    private fun infix(statement: Boolean): Boolean {
        val m = b.mark()
        // The marker is dropped when no prefix operand parses, so false leaves no node behind.
        if (!prefix()) {
            m.drop()
            return false
        }
        operators(m, statement)
        return true
    }

    // folds binary operators, `is` and infix calls onto the operand started by [first]
    private fun operators(first: PsiBuilder.Marker, statement: Boolean) {
        // Left fold: after each operation, lhs is completed and precede opens a new marker at the
        // same start. `a + b - c` becomes BINARY(BINARY(a + b) - c), with no precedence applied
        // here.
        var lhs = first
        // Folding stops at a separator, or at the offset whose error already spans the rest of the
        // file.
        while (!atSeparator() && b.currentOffset != neverClosedAt) {
            when {
                // In statement position an assignment operator like `+=` ends the chain, so
                // statementBodyInner can turn it into an assignment.
                at(TintoTokens.OPERATOR) && (!statement || !TintoSyntax.isAssignOperator(TintoTokens.OPERATOR, text()))
                    || at(TintoTokens.ELVIS) || at(TintoTokens.AND_AND) || at(TintoTokens.OR_OR) -> {
                    advance()
                    // A missing right operand is reported, but the BINARY_EXPR is still completed.
                    if (atSeparator() || !prefix()) {
                        badOperand()
                    }
                    lhs.done(TintoElements.BINARY_EXPR)
                    lhs = lhs.precede()
                }

                // `is` takes a type, not an expression, as its right side.
                at(TintoTokens.IS) -> {
                    advance()
                    type()
                    lhs.done(TintoElements.IS_EXPR)
                    lhs = lhs.precede()
                }
                // an identifier other than `_` used as an infix operator
                at(TintoTokens.IDENTIFIER) && text() != "_"
                    && (!joined() || !newlineBefore()) -> {
                    val op = b.mark()
                    advance()
                    // The operator identifier gets its own REFERENCE_EXPR node inside the
                    // BINARY_EXPR.
                    op.done(TintoElements.REFERENCE_EXPR)
                    if (atSeparator() || !prefix()) {
                        badOperand()
                    }
                    lhs.done(TintoElements.BINARY_EXPR)
                    lhs = lhs.precede()
                }

                else -> break
            }
        }
        // The last marker opened is always unused: it is either the original one when no operator
        // was found, or the one left by the final precede.
        lhs.drop()
    }

    /*
     * Parses Tinto expressions over one IntelliJ PsiBuilder by recursive descent: a prefix operator, a
     * primary, then a left-to-right chain of selectors, calls, index lists, trailing blocks and
     * postfix `?` or `!`. Each construct opens a builder marker before its first token and completes
     * it with an element type, and chains grow outward through `precede()`, so later selectors wrap
     * earlier ones. The `newlines` stack gets one entry per open bracket, pushed after the opener and
     * always popped in a `finally`. Trial parses in `bracketArgument` and `keyedLinesLiteral` pair
     * marker rollback with `save`/`restore`, judge success by comparing `errors` before and after, and
     * are capped by `guesses`.
     */
    /**
     * An expression: a keyword-led one or a lambda, else operands joined by binary operators; then
     * any `match { ... }` or `catch { ... }` applied to all of it. In statement position an `<op>=`
     * ends the operands, and with noLambda a `name =>` or `(...) =>` is no lambda head, as in a
     * case guard. Returns whether anything was parsed; the latest done marker is then the
     * expression's node, which isLValue reads.
     */
    fun expression(statement: Boolean = false, noLambda: Boolean = false): Boolean {
        var m = b.mark()
        val lambda = !noLambda && (at(TintoTokens.IDENTIFIER) && b.lookAhead(1) == TintoTokens.FAT_ARROW ||
            at(TintoTokens.LPAREN) && parenthesizedLambda())
        if (lambda || at(TintoTokens.FUN) || at(TintoTokens.DEF) || at(TintoTokens.IF) || at(TintoTokens.FOR) || at(TintoTokens.WHILE)) {
            keywordExpression(noLambda)
        } else if (!infix(statement)) {
            m.drop()
            return false
        }
        while ((at(TintoTokens.MATCH) || at(TintoTokens.CATCH)) && !atSeparator()) {
            matchOrCatch(m)
            m = m.precede()
        }
        m.drop()
        return true
    }

    /** Reports a missing operand at the cursor; recovery is left to the caller. */
    private fun badOperand() = want("an expression")

    /** An optional prefix operator (`-`, `+`, `!`, `~`), then the postfix chain. */
    private fun prefix(): Boolean {
        if (atOperator("-", "+", "!", "~")) {
            // The marker spans the operator and its operand, and `PREFIX_EXPR` is completed even
            // when the operand is missing, so the caller still sees an expression.
            val m = b.mark()
            advance()
            if (atSeparator() || !postfix()) badOperand()
            m.done(TintoElements.PREFIX_EXPR)
            return true
        }
        return postfix()
    }

    private fun postfix(): Boolean {
        // Opened before the primary so `selectors` can complete it around the primary; dropped
        // when there is no primary.
        val m = b.mark()
        // `->` selects a member only directly after `this`.
        val thisReceiver = at(TintoTokens.IDENTIFIER) && text() == "this"
        if (!primary()) {
            m.drop()
            return false
        }
        selectors(m, thisReceiver)
        return true
    }

    /**
     * Field access, parenthesised and bracketed argument lists, and a trailing brace block, left to
     * right. The token `?` closes an expression to a `Try` only directly behind its operand, as
     * `value?`.
     */
    private fun selectors(first: PsiBuilder.Marker, thisReceiver: Boolean) {
        // Starts as the marker in front of the primary; for `a.b(c)` the loop gives
        // `SELECTOR_EXPR(a.b)` inside `CALL_EXPR(a.b(c))`.
        var m = first
        // Counts completed selectors, so `this->x` is accepted while `this.a->b` reaches the error
        // branch below.
        var selectors = 0
        while (true) {
            // `&&` binds tighter than `||`: the condition is a `.`, a `?.`, or an `->` that is the
            // first selector after `this`.
            if (at(TintoTokens.DOT) || at(TintoTokens.QUESTION_DOT) || at(TintoTokens.ARROW) && thisReceiver && selectors == 0) {
                advance()
                ident("a member name")
                m.done(TintoElements.SELECTOR_EXPR)
            } else if (at(TintoTokens.ARROW) || at(TintoTokens.COLON_COLON) && !atSeparator()) {
                fail(if (at(TintoTokens.ARROW)) "`->` selects a member only directly after `this`"
                     else "`::` stands only directly after a name, as in `path::join` or `util::style::bold`")
                advance()
                ident("a member name")
                m.done(TintoElements.SELECTOR_EXPR)
            } else if (at(TintoTokens.LPAREN) && !atSeparator()) {
                arguments()
                m.done(TintoElements.CALL_EXPR)
            } else if (at(TintoTokens.LBRACKET) && !atSeparator()) {
                indexArguments()
                m.done(TintoElements.INDEX_EXPR)
            } else if (at(TintoTokens.LBRACE) && !newlineBefore()) {
                // a trailing block is an argument to the call before it, never across a line break.
                braceGroup(null, trailingFunction = true)
                m.done(TintoElements.CALL_EXPR)
            } else if (at(TintoTokens.QUESTION) && !atSeparator()) {
                // The `?` is consumed and wrapped as `TRY_EXPR` whether or not it fits.
                if (!questionFits()) fail("postfix `?` must directly follow its operand and be followed by whitespace, a closing bracket, `,`, `;`, `.` or `...`")
                advance()
                m.done(TintoElements.TRY_EXPR)
            } else if (atUnwrap()) {
                // `!!` arrives as one token, so it is reported and then consumed as a single
                // unwrap.
                if (text() == "!!") fail("`!!` is not an operator: postfix `!` asserts that a value is there")
                advance()
                m.done(TintoElements.UNWRAP_EXPR)
            } else {
                // At this point `m` is the fresh marker from `precede()`; dropping it leaves the
                // last completed node as the result.
                m.drop()
                return
            }
            selectors++
            m = m.precede()
        }
    }

    /** Whether a `?` under the cursor closes its operand to a `Try`. */
    private fun questionFits(): Boolean =
        !spaceBefore() && b.rawLookup(1)?.let { isTrivia(it) || it in QUESTION_FOLLOWERS } ?: true

    /** Whether the `!` or `!!` under the cursor unwraps the expression. */
    private fun atUnwrap(): Boolean =
        at(TintoTokens.OPERATOR) && (text() == "!" || text() == "!!") && !spaceBefore() &&
            b.rawLookup(1)?.let { isTrivia(it) || it in UNWRAP_FOLLOWERS } ?: true

    /**
     * Parses the `[...]` after an operand into an `ARGUMENT_LIST`, each entry a type or an
     * expression.
     */
    private fun indexArguments() {
        val list = b.mark()
        // `[]` with nothing inside: consume `[`, report, consume `]`, with no `newlines` entry
        // since nothing between is parsed.
        if (b.lookAhead(1) == TintoTokens.RBRACKET) {
            advance()
            fail("expected a type or an expression between `[` and `]`")
            advance()
        } else {
            val open = b.currentOffset
            // Both extra markers exist only when `unmatched(open)` holds and are handed to `close`
            // with the opening offset.
            val error = if (unmatched(open)) b.mark() else null
            val anchor = if (error != null) b.mark() else null
            advance()
            // Line breaks are not significant inside the brackets; the `finally` pops the entry
            // even if parsing throws.
            newlines.add(false)
            try {
                while (true) {
                    bracketArgument()
                    if (!atComma()) break
                    advance()
                }
                close(open, TintoTokens.RBRACKET, "`,` or `]`", error, anchor)
            } finally {
                newlines.removeAt(newlines.size - 1)
            }
        }
        list.done(TintoElements.ARGUMENT_LIST)
    }

    /**
     * A bracket argument is a type or an expression: try the expression, then the type, then the
     * expression again for its own diagnostic.
     */
    private fun bracketArgument() {
        // Past the guess budget, parse without backtracking, so deeply nested arguments stay linear.
        if (guesses >= 8) {
            if (!expression()) type()
            return
        }
        guesses++
        try {
            // A guess wins only when it adds no error and stops exactly at `,` or `]`; for `[a,
            // b]` the expression `a` stops at the comma.
            val count = errors
            val saved = save()

            val asExpression = b.mark()
            if (expression() && errors == count && (at(TintoTokens.COMMA) || at(TintoTokens.RBRACKET))) {
                asExpression.drop()
                return
            }
            // `rollbackTo` rewinds the builder's tokens and markers, while `restore` rewinds this
            // parser's own state from `save`.
            asExpression.rollbackTo()
            restore(saved)

            val asType = b.mark()
            type()
            if (errors == count && (at(TintoTokens.COMMA) || at(TintoTokens.RBRACKET))) {
                asType.drop()
                return
            }
            asType.rollbackTo()
            restore(saved)
        } finally {
            // Lowered before the final reparse below, so that reparse does not count against the
            // budget.
            guesses--
        }
        // Both guesses failed, so the argument is parsed once more as an expression, keeping its
        // diagnostics in the tree.
        if (!expression()) badOperand()
    }

    /** An argument list, whose entries may be named. */
    private fun arguments() {
        val m = b.mark()
        val open = b.currentOffset
        val error = if (unmatched(open)) b.mark() else null
        val anchor = if (error != null) b.mark() else null
        advance()
        newlines.add(false)
        try {
            // `f()` skips the loop; a trailing comma as in `f(a,)` also ends it, because `while`
            // checks for `)` after the comma.
            if (!at(TintoTokens.RPAREN) && !b.eof()) {
                do {
                    val a = b.mark()
                    val start = b.currentOffset
                    // `name:` names the argument.
                    if (at(TintoTokens.IDENTIFIER) && b.lookAhead(1) == TintoTokens.COLON) { ident("an argument name"); advance() }
                    value(false)
                    // `...` after a value marks a spread argument, as in `sum(values...)`.
                    if (at(TintoTokens.ELLIPSIS)) advance()
                    // only an argument that consumed tokens gets an ARGUMENT node.
                    if (b.currentOffset > start) a.done(TintoElements.ARGUMENT) else a.drop()
                    if (!atComma()) break
                    advance()
                } while (!at(TintoTokens.RPAREN))
            }
            close(open, TintoTokens.RPAREN, "`,` or `)`", error, anchor)
        } finally {
            newlines.removeAt(newlines.size - 1)
        }
        m.done(TintoElements.ARGUMENT_LIST)
    }

    // --- primaries ---

    private fun primary(): Boolean {
        when {
            at(TintoTokens.NUMBER) || at(TintoTokens.LITERAL_KEYWORDS) -> {
                val m = b.mark()
                advance()
                m.done(TintoElements.LITERAL)
            }
            atStringStart() -> stringLiteral()
            // a `::` path, as in `path::join` or `util::style::bold`.
            at(TintoTokens.IDENTIFIER) && b.lookAhead(1) == TintoTokens.COLON_COLON -> {
                // For `util::style::bold` this gives `REFERENCE_EXPR(util)` inside
                // `SELECTOR_EXPR(util::style)` inside `SELECTOR_EXPR(util::style::bold)`; the last
                // preceded marker is dropped below.
                var m = b.mark()
                val r = b.mark()
                advance()
                r.done(TintoElements.REFERENCE_EXPR)
                while (at(TintoTokens.COLON_COLON) && !atSeparator()) {
                    advance()
                    val named = ident("a member name")
                    m.done(TintoElements.SELECTOR_EXPR)
                    m = m.precede()
                    // stop after a segment that is not a name, keeping the chain parsed so far.
                    if (!named) break
                }
                m.drop()
            }
            at(TintoTokens.IDENTIFIER) -> {
                val m = b.mark()
                advance()
                m.done(TintoElements.REFERENCE_EXPR)
            }
            at(TintoTokens.LPAREN) -> parenExpression()
            at(TintoTokens.LBRACKET) -> listExpression()
            // `{` opens a literal only when its contents read as one.
            at(TintoTokens.LBRACE) -> if (braceLiteralAhead()) braceLiteral() else braceGroup(null)
            else -> return false
        }
        return true
    }

    private fun atStringStart(): Boolean =
        at(TintoTokens.STRING_TAG) || at(TintoTokens.RAW_PREFIX) || at(TintoTokens.OPEN_QUOTE)

    /**
     * A `STRING_LITERAL` with its tag or raw prefix, quotes, text and escapes as direct children,
     * and an `INTERPOLATION` for each `$name` or `${...}`. An unterminated string has no closing
     * quote; `lexicalHere` reports it at the string's start. [plain] names what a plain string
     * follows, and each interpolation in it is reported.
     */
    private fun stringLiteral(plain: String? = null) {
        val m = b.mark()
        if (at(TintoTokens.STRING_TAG) || at(TintoTokens.RAW_PREFIX)) advance()
        advance() // the opening quote
        while (true) {
            if (at(TintoTokens.STRING_CONTENT)) { advance(); continue }
            if (!at(TintoTokens.INTERP_DOLLAR) && !at(TintoTokens.INTERP_OPEN)) break
            if (plain != null) fail("the string after `$plain` cannot be interpolated")
            val i = b.mark()
            if (at(TintoTokens.INTERP_DOLLAR)) {
                advance()
                val r = b.mark()
                ident("a name")
                r.done(TintoElements.REFERENCE_EXPR)
            } else group(TintoTokens.INTERP_CLOSE, "`}`", significant = false) { value(false) }
            i.done(TintoElements.INTERPOLATION)
        }
        if (at(TintoTokens.CLOSE_QUOTE)) advance()
        m.done(TintoElements.STRING_LITERAL)
    }

    private fun parenExpression() {
        val m = b.mark()
        val open = b.currentOffset
        val error = if (unmatched(open)) b.mark() else null
        val anchor = if (error != null) b.mark() else null
        advance()
        newlines.add(false)
        try {
            // `()` is accepted; comma-separated values all share one `PAREN_EXPR`.
            if (!at(TintoTokens.RPAREN) && !b.eof()) {
                while (true) {
                    value(false)
                    if (!atComma()) break
                    advance()
                }
            }
            close(open, TintoTokens.RPAREN, "`,` or `)`", error, anchor)
        } finally {
            newlines.removeAt(newlines.size - 1)
        }
        m.done(TintoElements.PAREN_EXPR)
    }

    private fun listExpression() {
        val m = b.mark()
        val open = b.currentOffset
        val error = if (unmatched(open)) b.mark() else null
        val anchor = if (error != null) b.mark() else null
        advance()
        newlines.add(false)
        try {
            // `[:]` is the empty map.
            if (at(TintoTokens.COLON) && b.lookAhead(1) == TintoTokens.RBRACKET) advance()
            else if (!at(TintoTokens.RBRACKET)) {
                var entry = b.mark()
                value(false)
                // The first entry decides: followed by `:` or `=` it starts a map, otherwise the
                // brackets hold a plain list.
                if (at(TintoTokens.COLON) || at(TintoTokens.ASSIGN)) {
                    do {
                        // A later map entry without `:` or `=` is reported, and its value is still
                        // parsed.
                        if (atSeparator() || !at(TintoTokens.COLON) && !at(TintoTokens.ASSIGN)) want("`:` or `=` and a value") else advance()
                        value(false)
                        entry.done(TintoElements.MAP_ENTRY)
                        if (!atComma()) break
                        advance()
                        // Allows a trailing comma, as in `[a: 1,]`.
                        if (at(TintoTokens.RBRACKET)) break
                        entry = b.mark()
                        value(false)
                    } while (true)
                } else {
                    entry.drop()
                    // Plain list entries, again allowing a trailing comma before `]`.
                    while (atComma()) { advance(); if (!at(TintoTokens.RBRACKET)) value(false) else break }
                }
            }
            close(open, TintoTokens.RBRACKET, "`,` or `]`", error, anchor)
        } finally {
            newlines.removeAt(newlines.size - 1)
        }
        m.done(TintoElements.LIST_EXPR)
    }

    /**
     * Whether `{` opens a block or a keyed-entry literal: a top-level `,` decides a literal, else a
     * single entry settles it, else every line must read as an entry, no `;`, `=>` or `case` may
     * appear at the top, and the body must parse as keyed lines.
     */
    private fun braceLiteralAhead(): Boolean {
        b.tokenType
        // Raw bracket depth; the `{` at offset 0 brings it to 1, the level of the literal's own
        // entries.
        var depth = 0
        var seen = false
        var line = false
        var firstEntry = false
        var first = true
        var statements = false
        var entriesMake = true
        // Whether the current line has a key `:` or an `=`, as `braceLiteralAheadEntryLine` reads
        // them.
        var lineColon = false
        var lineAssign = false
        // Scans at most 4096 raw tokens; running out, or reaching end of input, answers "block".
        repeat(SCAN_LIMIT) { i ->
            val type = b.rawLookup(i) ?: return false
            if (type == TintoTokens.WHITE_SPACE) {
                // A line break at depth 1 after content ends a line unless `continuesAcross` joins
                // it to the next.
                if (depth == 1 && seen && rawText(i).contains('\n') && !continuesAcross(i)) {
                    if (first) firstEntry = braceLiteralAheadEntryLine(lineColon, lineAssign)
                    first = false
                    entriesMake = entriesMake && (!line || braceLiteralAheadEntryLine(lineColon, lineAssign))
                    line = false; lineColon = false; lineAssign = false
                }
            } else if (type !in TintoTokens.COMMENTS) {
                when (type) {
                    in TintoTokens.OPENERS -> depth++
                    in TintoTokens.CLOSERS -> if (--depth == 0) {
                        if (first) firstEntry = braceLiteralAheadEntryLine(lineColon, lineAssign)
                        if (firstEntry && singleEntryLiteral()) return true
                        entriesMake = entriesMake && (!line || braceLiteralAheadEntryLine(lineColon, lineAssign))
                        // For `{ a: 1 \n b: 2 }` every line is an entry and no statement token
                        // appears, so the trial parse has the final word.
                        return seen && entriesMake && !statements && keyedLinesLiteral()
                    }
                    // a top-level `,` makes a literal; `;`, `=>` and `case` mark statements.
                    TintoTokens.COMMA -> if (depth == 1) return true
                    TintoTokens.SEMICOLON, TintoTokens.FAT_ARROW, TintoTokens.CASE -> if (depth == 1) { if (first) firstEntry = braceLiteralAheadEntryLine(lineColon, lineAssign); first = false; statements = true }
                    // after a line's `=`, a `:` belongs to the assignment and keys no entry.
                    TintoTokens.ASSIGN -> if (depth == 1 && line) lineAssign = true
                    TintoTokens.COLON -> if (depth == 1 && line && !lineAssign) lineColon = true
                }
            }
            // `i > 0` skips the opening `{` itself.
            if (i > 0 && !isTrivia(type)) { seen = true; line = true }
        }
        return false
    }

    /**
     * Whether the line just scanned reads as an entry: keyed by a `:` (`k: v`) or by an `=` (`k =
     * v`), but not by both, since `a: T = v` is an annotated assignment.
     */
    private fun braceLiteralAheadEntryLine(lineColon: Boolean, lineAssign: Boolean): Boolean =
        lineColon != lineAssign

    /**
     * Whether the top-level lines of the brace body parse as `key = value` or `key: value` entries,
     * at least one of them keyed by a colon or by something that is not an assignable place. The
     * parse is rolled back afterwards.
     */
    private fun keyedLinesLiteral(): Boolean {
        // Over the budget, the brace is treated as a block without trying.
        if (guesses >= 8) return false
        guesses++
        val start = save()
        // Rolled back in the `finally`, so nothing this trial builds stays in the tree.
        val abandoned = b.mark()
        return try {
            advance()
            var entriesLines = true
            var keyed = false
            // line breaks separate the entries here.
            newlines.add(true)
            try {
                while (entriesLines && !b.eof() && !at(TintoTokens.RBRACE)) {
                    val lhs = b.currentOffset
                    if (!expression(true) || !(at(TintoTokens.ASSIGN) || at(TintoTokens.COLON)) || atSeparator()) { entriesLines = false; break }
                    // `{ x = 1 }` alone reads as an assignment when `x` is an assignable place; `{
                    // a: 1 }` or a non-assignable key marks a literal.
                    keyed = keyed || at(TintoTokens.COLON) || !isLValue(lhs)
                    advance()
                    // A value must end at `}` or at a separator other than `;`.
                    entriesLines = expression() && (at(TintoTokens.RBRACE) || !at(TintoTokens.SEMICOLON) && atSeparator())
                }
            } finally {
                newlines.removeAt(newlines.size - 1)
            }
            // The result of the `try` is returned after the `finally` rolls everything back.
            entriesLines && keyed
        } finally {
            abandoned.rollbackTo()
            restore(start)
            guesses--
        }
    }

    /**
     * Whether the line break at raw offset [step] continues the line: the token before it asks for a
     * continuation, or the token after it is one that leads a continued line.
     */
    private fun continuesAcross(step: Int): Boolean {
        var back = step - 1
        // Walks back over trivia to the last real token before the line break.
        while (isTrivia(b.rawLookup(back))) back--
        val last = b.rawLookup(back) ?: return false
        val before = b.rawLookup(back - 1)
        // Passes the last token, its text, whether the token before it is real, and that token
        // itself.
        if (TintoSyntax.continuesLine(last, rawText(back), before != null && !isTrivia(before), before)) return true
        var ahead = step + 1
        while (isTrivia(b.rawLookup(ahead))) ahead++
        return b.rawLookup(ahead) in TintoSyntax.LEADING
    }

    /*
     * Parses brace literals, brace groups and match patterns from a PsiBuilder token stream, wrapping
     * each construct in a marker that is finished with its element type. Every bracketed construct
     * pushes onto `newlines` whether line breaks matter inside it, and pops that entry in a `finally`,
     * so the stack stays balanced even when parsing throws. Unmatched openers get an error marker and
     * an anchor marker placed before the opener, and both are handed to `close`. Speculative parses
     * mark the builder, parse, then roll back and restore the counters captured in `Saved`, so a probe
     * leaves no tokens consumed and no errors counted.
     */
    /**
     * Speculatively parses past the `{` and tells whether its first entry reads
     * as a key: `k: v`, or `k = v` whose left side is no assignable place.
     */
    private fun singleEntryLiteral(): Boolean {
        // Past eight nested probes the answer is simply false, so the `{` is not read as a keyed
        // literal.
        if (guesses >= 8) return false
        guesses++
        val saved = save()
        // Rolling back this marker rewinds every token and marker the probe produced.
        val probe = b.mark()
        return try {
            advance() // `{`
            // Line breaks are significant inside the braces, as in braceLiteral; this entry is
            // popped before the rollback.
            newlines.add(true)
            try {
                val start = b.currentOffset
                // Reads as a key when the expression is followed by `=` or `:` with atSeparator
                // false, and either a colon is used or the left side is not assignable: `{ "k" = 1
                // }` gives true, `{ a = 1 }` gives false because `a` is a reference.
                expression(true) &&
                    (at(TintoTokens.ASSIGN) || at(TintoTokens.COLON)) &&
                    !atSeparator() &&
                    (at(TintoTokens.COLON) || !isLValue(start))
            } finally {
                newlines.removeAt(newlines.size - 1)
            }
        } finally {
            probe.rollbackTo()
            // Restoring after the rollback discards the error counts and offsets the probe may
            // have changed.
            restore(saved)
            guesses--
        }
    }

    /** Whether the expression just finished, starting at [start], is an assignable place. */
    private fun isLValue(start: Int): Boolean {
        // The most recently finished marker must start exactly at [start] to be the node for the
        // whole expression.
        val done = b.latestDoneMarker ?: return false
        if (done.startOffset != start) return false
        // Walks back from the current position over trivia with negative raw offsets to the last
        // real token of the expression.
        var back = -1
        while (isTrivia(b.rawLookup(back))) back--
        return when (done.tokenType) {
            TintoElements.REFERENCE_EXPR, TintoElements.INDEX_EXPR -> true
            // Not a place when reached through `?.`
            TintoElements.SELECTOR_EXPR -> {
                // Steps over the member name and any trivia to reach the operator before it, so
                // `a?.b` finds `?.` and is not a place, while `a.b` is.
                var op = back
                if (b.rawLookup(op) == TintoTokens.IDENTIFIER) {
                    op--
                    while (isTrivia(b.rawLookup(op))) op--
                }
                b.rawLookup(op) != TintoTokens.QUESTION_DOT
            }
            // A parenthesized group of names only.
            TintoElements.PAREN_EXPR ->
                NAMES.matches(
                    b.originalText.subSequence(done.startOffset, done.endOffset),
                ) &&
                    onlyNames(done.startOffset)
            else -> false
        }
    }

    /**
     * Whether the group from [start] to the cursor holds identifiers only: NAMES also matches
     * keywords such as `true` or `nil`, which bind nothing.
     */
    private fun onlyNames(start: Int): Boolean {
        b.tokenType
        var step = -1
        while (b.rawTokenTypeStart(step) > start) {
            val t = b.rawLookup(step)
            if (t !== TintoTokens.IDENTIFIER && t !== TintoTokens.COMMA && t !== TintoTokens.RPAREN && !isTrivia(t)) return false
            step--
        }
        return true
    }

    private fun braceLiteral() {
        val m = b.mark()
        val groupOpen = b.currentOffset
        // For an unmatched opener two markers are placed before it; close uses them to report the
        // missing closer.
        val closerError = if (unmatched(groupOpen)) b.mark() else null
        val anchor = if (closerError != null) b.mark() else null
        advance()
        newlines.add(true)
        try {
            // An entry after a line break that ends a keyed entry needs a key
            // of its own, or a comma before it.
            var needsKey = false
            loop@ while (true) {
                val before = b.currentOffset
                // A marker is opened only when the previous entry was keyed and ended at a line
                // break; it turns into an error if this entry is keyless but consumed something.
                val mark = if (needsKey) b.mark() else null
                val keyed = braceEntry(needsKey)
                if (mark != null) {
                    if (keyed || b.currentOffset == before) mark.drop()
                    else {
                        errors++
                        lastError = before
                        mark.error("an entry following a line break needs a key or a preceding comma")
                    }
                }
                // Stop when the entry consumed nothing.
                if (b.currentOffset == before) break@loop
                // Once a keyed entry has been seen, every later line-separated entry needs a key:
                // in `{a: 1 ⏎ b: 2 ⏎ c}` the entry `c` is reported. A semicolon or end of input
                // clears the requirement.
                needsKey = (keyed || needsKey) && !b.eof() && !at(TintoTokens.SEMICOLON) && atSeparator()
                when {
                    // The line break acts as the entry separator, so the next entry starts a new
                    // line item.
                    needsKey -> lineStart = b.currentOffset
                    atComma() -> {
                        advance()
                        // A comma followed by `}` or end of input is a trailing comma and ends the
                        // list.
                        if (at(TintoTokens.RBRACE) || b.eof()) break@loop // trailing comma
                    }
                    else -> break@loop
                }
            }
            // Unkeyed entries split by a line break, such as `{ 1 ⏎ 2 }`, stop the loop without a
            // comma and are reported here.
            if (!b.eof() && !at(TintoTokens.SEMICOLON) && atSeparator()) {
                fail("expected `,` or `}`, found a newline")
            }
            close(groupOpen, TintoTokens.RBRACE, "`,` or `}`", closerError, anchor)
        } finally {
            newlines.removeAt(newlines.size - 1)
        }
        m.done(TintoElements.BRACE_LIT)
    }

    /** Returns whether the entry had a key. */
    private fun braceEntry(afterKeyedLine: Boolean): Boolean {
        val e = b.mark()
        // On failure the entry marker is dropped so no empty BRACE_ENTRY is left, and the message
        // depends on whether a key was required.
        if (!expression()) {
            e.drop()
            if (afterKeyedLine) fail("an entry following a line break needs a key or a preceding comma") else badOperand()
            return false
        }
        // A key needs `=` or `:` with atSeparator false; otherwise the expression is a bare entry.
        val hasKey = (at(TintoTokens.ASSIGN) || at(TintoTokens.COLON)) && !atSeparator()
        if (hasKey) {
            advance()
            value(noLambda = false)
        }
        e.done(TintoElements.BRACE_ENTRY)
        return hasKey
    }

    /**
     * A `{ ... }` group: a block, a lambda, or case clauses, decided by its
     * content unless [forced].
     */
    private fun braceGroup(forced: IElementType?, trailingFunction: Boolean = false) {
        val m = b.mark()
        val open = b.currentOffset
        // BLOCK is the default, replaced by whatever blockContent decides.
        var kind: IElementType = forced ?: TintoElements.BLOCK
        val closerError = if (unmatched(open)) b.mark() else null
        val anchor = if (closerError != null) b.mark() else null
        advance()
        newlines.add(true)
        try {
            kind = blockContent(forced, trailingFunction, open)
            close(open, TintoTokens.RBRACE, "`}`", closerError, anchor)
        } finally {
            newlines.removeAt(newlines.size - 1)
        }
        m.done(kind)
    }

    /** Parses the inside of a brace group and returns the element type it makes. */
    private fun blockContent(forced: IElementType?, trailing: Boolean, open: Int): IElementType {
        // Leading semicolons are skipped before the content is classified.
        while (at(TintoTokens.SEMICOLON)) advance()
        val lambda = forced ?: TintoElements.LAMBDA
        // A match body, or content starting with `case`, becomes case clauses; without [forced]
        // the result is LAMBDA, not BLOCK.
        if (forced == TintoElements.MATCH_BODY || at(TintoTokens.CASE)) {
            caseClauses(open)
            return lambda
        }
        if (trailing && bareParamsAhead()) {
            bareParams()
            statements(TintoTokens.RBRACE, open = open)
            return lambda
        }
        // A leading `name =>` or a parenthesized lambda head makes the group a lambda.
        if (at(TintoTokens.IDENTIFIER) && b.lookAhead(1) == TintoTokens.FAT_ARROW ||
            at(TintoTokens.LPAREN) && parenthesizedLambda()
        ) {
            lambdaHead()
            statements(TintoTokens.RBRACE, open = open)
            return lambda
        }
        statements(TintoTokens.RBRACE, open = open)
        return forced ?: TintoElements.BLOCK
    }

    private fun caseClauses(open: Int) {
        while (!b.eof()) {
            if (at(TintoTokens.SEMICOLON)) {
                advance()
                continue
            }
            // itemsEnd decides when the clause list ends, using the offset of the opening brace.
            if (itemsEnd(open)) return
            lineStart = b.currentOffset
            // Anything but a case is reported and skipped up to the next case.
            if (!at(TintoTokens.CASE)) {
                // After reporting the missing `case`, tokens are skipped until a `case` or the end
                // of the items, so one error covers the whole stray run.
                want("`case`")
                while (!b.eof() && !at(TintoTokens.CASE) && !itemsEnd(open)) {
                    skipToken()
                }
                continue
            }
            val arm = b.mark()
            advance()
            pattern()
            // A guard `if` counts only when atSeparator is false there.
            if (at(TintoTokens.IF) && !atSeparator()) {
                advance()
                value(noLambda = true)
            }
            expect(TintoTokens.FAT_ARROW, "`=>`")
            // A `=>` with nothing after it
            if (b.eof() || at(TintoTokens.SEMICOLON) || at(TintoTokens.COMMA)
                || at(TintoTokens.CLOSERS) || at(TintoTokens.CASE) || at(TintoTokens.ELSE)
            ) {
                // The empty arm is reported, but statements still runs, so the clause is always
                // closed as CASE_CLAUSE.
                want("an expression or a statement after `=>`")
            }
            statements(TintoTokens.RBRACE, stopAtCase = true, open = open)
            arm.done(TintoElements.CASE_CLAUSE)
        }
    }

    private fun pattern() {
        // Beyond 512 nested patterns the error is reported without descending, so deep input fails
        // instead of overflowing the stack.
        if (depth >= MAX_DEPTH) {
            nestedTooDeep()
        } else {
            depth++
            patternInner()
            depth--
        }
    }

    private fun patternInner() {
        if (atSeparator()) {
            want("a pattern")
            return
        }
        val m = b.mark()
        patternAlternative()
        while (atOperator("|")) {
            advance()
            patternAlternative()
        }
        m.done(TintoElements.PATTERN)
    }

    private fun patternAlternative() {
        // The wildcard `_` becomes a reference and may carry a `: Type` annotation.
        if (at(TintoTokens.IDENTIFIER) && text() == "_") {
            val r = b.mark()
            advance()
            r.done(TintoElements.REFERENCE_EXPR)
            if (at(TintoTokens.COLON)) {
                advance()
                type()
            }
        } else if (at(TintoTokens.IDENTIFIER) && b.lookAhead(1) == TintoTokens.AT) {
            // A name bound to the pattern after `@`
            val r = b.mark()
            advance()
            r.done(TintoElements.REFERENCE_EXPR)
            // Consumes the `@`; the bound pattern is parsed by recursing into patternAlternative.
            advance()
            patternAlternative()
        } else if (at(TintoTokens.IDENTIFIER)) {
            val r = b.mark()
            advance()
            // A dotted name such as `a.b` is qualified and may not take a `: Type` annotation,
            // while `x: Int` may.
            var qualified = false
            while (atNamePart()) {
                advance()
                ident("a name")
                qualified = true
            }
            r.done(TintoElements.REFERENCE_EXPR)
            if (at(TintoTokens.LPAREN)) {
                // A constructor pattern like `Foo()` may have empty parentheses, whereas a bare `(
                // )` requires at least one pattern.
                patternGroup(false)
            } else if (!qualified && at(TintoTokens.COLON)) {
                advance()
                type()
            }
        } else if (at(TintoTokens.LPAREN)) {
            patternGroup(true)
        } else if (at(TintoTokens.LBRACKET)) {
            listPattern()
        } else if (at(TintoTokens.NUMBER) || at(TintoTokens.LITERAL_KEYWORDS)) {
            val m = b.mark()
            advance()
            m.done(TintoElements.LITERAL)
        } else if (atStringStart()) {
            // Only strings tagged `re` are allowed as patterns; other tags are reported but still
            // parsed.
            if (at(TintoTokens.STRING_TAG) && text() != "re") {
                fail("a string tagged `" + text() + "` cannot be used as a pattern")
            }
            stringLiteral()
        } else {
            want("a pattern")
            // Recovery skips tokens until one that can follow a pattern, such as `,`, `=>`, a
            // closer, `if` or `case`.
            while (!b.eof() && !atSeparator() && !at(TintoTokens.COMMA) && !at(TintoTokens.CLOSERS)
                && !at(TintoTokens.FAT_ARROW) && !at(TintoTokens.LARROW)
                && !at(TintoTokens.IF) && !at(TintoTokens.CASE)
            ) {
                skipToken()
            }
        }
    }

    /** Whether a `.` or `::` on the same line continues a dotted name, as in `Color.Red`. */
    private fun atNamePart(): Boolean =
        (at(TintoTokens.DOT) || at(TintoTokens.COLON_COLON)) && !newlineBefore()

    private fun patternGroup(nonEmpty: Boolean) {
        val groupOpen = b.currentOffset
        val closerError = if (unmatched(groupOpen)) b.mark() else null
        val anchor = if (closerError != null) b.mark() else null
        advance()
        // Line breaks are not significant inside parentheses.
        newlines.add(false)
        try {
            if (nonEmpty || !at(TintoTokens.RPAREN) && !b.eof()) {
                while (true) {
                    pattern()
                    if (!atComma()) break
                    advance()
                }
            }
            close(groupOpen, TintoTokens.RPAREN, "`,` or `)`", closerError, anchor)
        } finally {
            newlines.removeAt(newlines.size - 1)
        }
    }

    private fun listPattern() {
        val groupOpen = b.currentOffset
        val closerError = if (unmatched(groupOpen)) b.mark() else null
        val anchor = if (closerError != null) b.mark() else null
        advance()
        newlines.add(false)
        try {
            var elements = 0
            while (!at(TintoTokens.RBRACKET)) {
                // A rest pattern ends the list
                if (at(TintoTokens.ELLIPSIS)) {
                    if (elements == 0) {
                        fail("a rest pattern `...` must follow at least one element pattern")
                    }
                    advance()
                    if (at(TintoTokens.IDENTIFIER)) {
                        ident("a name for the rest")
                    }
                    break
                }
                pattern()
                elements++
                if (!atComma()) break
                advance()
                // A comma right before `]` is reported, and the loop then exits because `]` is
                // current.
                if (at(TintoTokens.RBRACKET)) {
                    fail("expected a pattern or `...` after `,`, found `]`")
                }
            }
            close(groupOpen, TintoTokens.RBRACKET, "`,` or `]`", closerError, anchor)
        } finally {
            newlines.removeAt(newlines.size - 1)
        }
    }

    /**
     * Snapshot of parser counters taken before a speculative parse and restored afterwards; depth,
     * guesses, lineStart and newlines are not part of it.
     */
    private class Saved(
        val errors: Int,
        val lastError: Int,
        val neverClosedAt: Int,
        val tooDeep: Boolean,
        val openComment: Boolean,
        val lexicalAt: Int,
        val joinedUntil: Int,
        val joinedDepth: Int,
    )
}
