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
package tf.bop.tinto.intellij

import com.intellij.lang.PsiBuilder
import com.intellij.psi.tree.IElementType

// This file is an excerpt of TintoParsing: the part that parses keyword expressions, lambdas,
// parenthesized conditions, and the bodies of if, for, while and similar statements.
// Members used here but declared in other parts of the class:
//   private val type: IElementType
//   private fun at(t: IElementType): Boolean
//   private fun at(set: TokenSet): Boolean
//   private fun text(): String
//   private fun advance()
//   private fun fail(message: String)
//   private fun want(what: String)
//   private fun expect(t: IElementType, what: String): Boolean
//   private fun ident(what: String): Boolean
//   private fun unmatched(offset: Int): Boolean
//   private fun close(open: Int, closer: IElementType, what: String, error: PsiBuilder.Marker?, anchor: PsiBuilder.Marker?)
//   private fun joined(): Boolean
//   fun newlineBefore(): Boolean
//   private fun atComma(): Boolean
//   fun atSeparator(): Boolean
//   private fun pinned(marker: PsiBuilder.Marker)
//   private fun save(): Saved
//   private fun restore(saved: Saved)
//   private fun atNamespaceLine(): Boolean
//   private fun item(place: Place)
//   private fun misplaced(place: Place): String?
//   private fun value(noLambda: Boolean): Boolean
//   private fun nestedTooDeep()
//   private fun valDeclaration(noLambda: Boolean): IElementType
//   fun type()
//   private fun badOperand()
//   private fun deferStatement(noLambda: Boolean)
//   private fun keywordStatement(kind: IElementType, optional: Boolean?, noLambda: Boolean = false)
//   fun expression(statement: Boolean = false, noLambda: Boolean = false): Boolean
//   private fun prefix(): Boolean
//   private fun isLValue(start: Int): Boolean
//   private fun braceGroup(forced: IElementType, trailing: Boolean = false)
//   private fun pattern()
internal class TintoParsing(private val b: PsiBuilder) {
    /**
     * Stack with one entry per open parenthesized group; the seeded bottom entry means the stack
     * is never empty outside any group.
     */
    private val newlines = ArrayList<Boolean>().apply { add(false) }

    /** Number of syntax errors emitted. */
    private var errors = 0

    /** Offset whose error bracket has already spanned the rest of the file. */
    private var neverClosedAt = -1

    /** Offset of the last reported error, so that one spot is reported only once. */
    private var lastError = -1

    /** Offset where the current statement line starts. */
    private var lineStart = 0

    /** Depth of nested block bodies, capped so the parser's own stack always suffices. */
    private var depth = 0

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
            if (isMatch) braceGroup(TintoElements.MATCH_BODY) else braceGroup(TintoElements.LAMBDA, trailing = true)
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
            if (++look > 4096) return false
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
        val pm = b.mark()
        val open = b.currentOffset
        // When the opening token has no match, error and anchor markers are opened before it and
        // handed to close with the group's start offset.
        val unmatched = unmatched(open)
        val err = if (unmatched) b.mark() else null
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
            val unmatched = unmatched(open)
            val err = if (unmatched) b.mark() else null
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
        val unmatched = unmatched(open)
        val err = if (unmatched) b.mark() else null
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
        if (depth >= 512) {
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
        var annotated = false
        // Trial parse of a type annotation. For `a: Int = 1` the type parses cleanly and `=`
        // follows, so annotated is true. For `a: Int` alone the builder rolls back to the colon.
        if (at(TintoTokens.COLON) && !atSeparator()) {
            val errorsBefore = errors
            // rollbackTo only rewinds the builder, so the parser's own fields are saved here and
            // restored together with it.
            val fallback = save()
            val probe = b.mark()
            advance()
            type()
            // A type that raised any error rejects the annotation even when `=` follows.
            annotated = atAssign() && errors == errorsBefore
            if (annotated) probe.drop() else { probe.rollbackTo(); restore(fallback) }
        }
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
        val unmatched = unmatched(open)
        val err = if (unmatched) b.mark() else null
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

}
