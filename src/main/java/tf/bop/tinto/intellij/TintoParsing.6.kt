/*
 * Parses brace literals, brace groups and match patterns from a PsiBuilder token stream, wrapping
 * each construct in a marker that is finished with its element type. Every bracketed construct
 * pushes onto `newlines` whether line breaks matter inside it, and pops that entry in a `finally`,
 * so the stack stays balanced even when parsing throws. Unmatched openers get an error marker and
 * an anchor marker placed before the opener, and both are handed to `close`. Speculative parses
 * mark the builder, parse, then roll back and restore the counters captured in `Saved`, so a probe
 * leaves no tokens consumed and no errors counted.
 */
package tf.bop.tinto.intellij

import com.intellij.lang.PsiBuilder
import com.intellij.psi.tree.IElementType

/**
 * The recursive descent parser. A broken program still yields a tree, with the
 * parts that failed to parse marked as errors.
 */
@Suppress("CascadeIf")
internal class TintoParsing(private val b: PsiBuilder) {

    // Per enclosing bracket level: are line breaks significant inside it?
    private val newlines = ArrayList<Boolean>()

    /**
     * This field and the others copied into Saved are restored after every speculative parse.
     */
    private var lexicalAt = -1
    /**
     * Counts reported errors; incremented together with setting lastError.
     */
    private var errors = 0

    /** Nesting depth of live speculative parses, bounded */
    private var guesses = 0

    /** The offset the last error was reported at */
    private var lastError = -1

    private var neverClosedAt = -1

    private var openComment = false

    private var joinedUntil = 0
    private var joinedDepth = 0

    /** Where the item of the current line began */
    private var lineStart = 0

    /** Nesting depth, bounded so pathological inputs fail instead of blowing the stack */
    private var depth = 0

    private var tooDeep = false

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
        @Suppress("KotlinConstantConditions")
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
                    @Suppress("KotlinConstantConditions")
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
            statements(TintoTokens.RBRACE, inCase = true, open = open)
            arm.done(TintoElements.CASE_CLAUSE)
        }
    }

    private fun pattern() {
        // Beyond 512 nested patterns the error is reported without descending, so deep input fails
        // instead of overflowing the stack.
        if (depth >= 512) {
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
