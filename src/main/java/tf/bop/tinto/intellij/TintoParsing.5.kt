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
package tf.bop.tinto.intellij

import com.intellij.lang.PsiBuilder
import com.intellij.psi.tree.IElementType
import kotlin.jvm.internal.Ref

/**
 * Every method reads and advances the single builder `b`, so calls act strictly in token order and
 * share the fields below.
 */
internal class TintoParsing(private val b: PsiBuilder) {
    /** Per open bracket, whether line breaks inside it are significant. */
    private val newlines = ArrayList<Boolean>()
    /**
     * Snapshotted before a trial parse; the trial counts as clean only if it is unchanged
     * afterwards.
     */
    private var errors = 0
    /**
     * Number of trial parses currently nested; raised on entry, lowered in a `finally`, and once
     * it reaches 8 no new backtracking starts.
     */
    private var guesses = 0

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
                braceGroup(null, trailing = true)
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
        // Mutable booleans shared with `braceLiteralAheadEntryLine`, recording whether the current
        // line has a key `:` or an `=`.
        val lineColon = Ref.BooleanRef()
        val lineAssign = Ref.BooleanRef()
        // Scans at most 4096 raw tokens; running out, or reaching end of input, answers "block".
        repeat(4096) { i ->
            val type = b.rawLookup(i) ?: return false
            if (type == TintoTokens.WHITE_SPACE) {
                // A line break at depth 1 after content ends a line unless `continuesAcross` joins
                // it to the next.
                if (depth == 1 && seen && rawText(i).contains('\n') && !continuesAcross(i)) {
                    if (first) firstEntry = braceLiteralAheadEntryLine(lineColon, lineAssign)
                    first = false
                    entriesMake = entriesMake && (!line || braceLiteralAheadEntryLine(lineColon, lineAssign))
                    line = false; lineColon.element = false; lineAssign.element = false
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
                    TintoTokens.ASSIGN -> if (depth == 1 && line) lineAssign.element = true
                    TintoTokens.COLON -> if (depth == 1 && line && !lineAssign.element) lineColon.element = true
                }
            }
            // `i > 0` skips the opening `{` itself.
            if (i > 0 && !isTrivia(type)) { seen = true; line = true }
        }
        return false
    }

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
            val keyed = Ref.BooleanRef()
            // line breaks separate the entries here.
            newlines.add(true)
            try {
                while (entriesLines && !b.eof() && !at(TintoTokens.RBRACE)) {
                    val lhs = b.currentOffset
                    if (!expression(true) || !(at(TintoTokens.ASSIGN) || at(TintoTokens.COLON)) || atSeparator()) { entriesLines = false; break }
                    // `{ x = 1 }` alone reads as an assignment when `x` is an assignable place; `{
                    // a: 1 }` or a non-assignable key marks a literal.
                    keyed.element = keyed.element || at(TintoTokens.COLON) || !isLValue(lhs)
                    advance()
                    // A value must end at `}` or at a separator other than `;`.
                    entriesLines = expression() && (at(TintoTokens.RBRACE) || !at(TintoTokens.SEMICOLON) && atSeparator())
                }
            } finally {
                newlines.removeAt(newlines.size - 1)
            }
            // The result of the `try` is returned after the `finally` rolls everything back.
            entriesLines && keyed.element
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
}
