/*
 * Computes the indent width for the line holding an offset by lexing the text from its start and
 * replaying every code token before that line into a stack of bracket frames. indent drives the
 * lexer: it notes newlines and whether whitespace or comments sit between tokens, and passes the
 * remaining tokens to code, which updates each frame's basis, item indent, if stack and case
 * state. It then peeks at the first token on the target line and chooses a width from the top
 * frame. indentText turns that width into tabs plus spaces. The result is null when the line start
 * falls inside a non-whitespace token or a non-zero lexer state.
 */
package tf.bop.tinto.intellij

import com.intellij.psi.tree.IElementType

object TintoIndenter {
    /**
     * Width of one indent level: widthOf counts a tab as this many columns, and indentText emits
     * one tab per UNIT.
     */
    const val UNIT = 2

    /**
     * Head states for a brace frame: START right after `{`, PARENS after `{(`, and READY after an
     * identifier or that paren's close. A FAT_ARROW in READY then marks an item start.
     */
    private const val HEAD_NONE = 0
    private const val HEAD_START = 1
    private const val HEAD_PARENS = 2
    private const val HEAD_READY = 3

    /**
     * Group states for a paren after VAL, VAR or LET: the next token `(` gives YES and an
     * identifier gives NAME. NAME followed by ASSIGN or COLON gives YES, and anything else gives
     * NONE.
     */
    private const val GROUP_NONE = 0
    private const val GROUP_PENDING = 1
    private const val GROUP_NAME = 2
    private const val GROUP_YES = 3

    /**
     * One frame per open bracket, with the root frame's open set to null. basis is the line indent
     * where the bracket opened, item is the indent of the current item's first line, and content
     * is where new items go.
     */
    private class Frame(
        val open: IElementType?,
        val basis: Int,
        var item: Int,
        val condition: Boolean = false,
        val generators: Boolean = false,
        var group: Int = GROUP_NONE,
    ) {
        val content = if (open == null) 0 else basis + UNIT
        var head = if (open == TintoTokens.LBRACE) HEAD_START else HEAD_NONE
        /**
         * Line indents of IF tokens in this frame, popped by ELSE so that an else line aligns with
         * its if.
         */
        val ifs = ArrayList<Int>()
        var cases = false
        var caseOpen = false

        /**
         * Inside brackets, and in parens that did not become a group, a newline does not start a
         * new item.
         */
        val inside: Boolean
            get() = (open == TintoTokens.LPAREN && group != GROUP_YES) || open == TintoTokens.LBRACKET
    }

    private class State {
        /**
         * The root frame stays at index 0, because closers pop only while more than one frame
         * exists.
         */
        val frames = arrayListOf(Frame(null, 0, 0))
        var basis = 0
        var lineIndent = 0
        var last: IElementType? = null
        var lastText: CharSequence = ""
        /**
         * True when the last code token followed the one before it with no whitespace or comment
         * between.
         */
        var lastGlued = false
        var beforeLast: IElementType? = null
        var lastOpened = false
        var lastHead = false
        var headIndent = 0
        var itemArrow = false
        var pendingNewline = false
        var trivia = false

        val top: Frame get() = frames.last()

        /**
         * A token starts an item at the start of the file, or after `;`, an opener, a case arrow,
         * or a comma inside brackets. It also starts one at a newline outside an inside frame when
         * the previous token does not continue the line and the next token is not in LEADING.
         */
        fun startsItem(newline: Boolean, next: IElementType?): Boolean =
            last == null || last == TintoTokens.SEMICOLON || lastOpened || itemArrow
                    || (last == TintoTokens.COMMA && frames.size > 1)
                    || (newline && !top.inside && !TintoSyntax.continuesLine(last, lastText, lastGlued, beforeLast)
                    && (next == null || next !in TintoSyntax.LEADING))

        /**
         * True for the first line after an ELSE or after a condition's closing paren, which makes
         * that line a body.
         */
        fun bodyNext(newline: Boolean): Boolean = newline && lastHead
    }

    /**
     * String tags, raw prefixes and open quotes all become CLOSE_QUOTE, so every string boundary
     * looks the same to the replay.
     */
    private fun normalize(type: IElementType): IElementType =
        if (type == TintoTokens.STRING_TAG || type == TintoTokens.RAW_PREFIX || type == TintoTokens.OPEN_QUOTE)
            TintoTokens.CLOSE_QUOTE
        else type

    private fun widthOf(text: CharSequence, from: Int, to: Int): Int {
        var width = 0
        // For example, "\t  " measures 2 + 1 + 1 = 4.
        for (i in from until to) width += if (text[i] == '\t') UNIT else 1
        return width
    }

    private fun lineBegin(text: CharSequence, offset: Int): Int {
        var p = offset
        while (p > 0 && text[p - 1] != '\n') p--
        return p
    }

    private fun firstCode(text: CharSequence, begin: Int, offset: Int): Int {
        var p = begin
        // Skips a byte-order mark as well as blanks.
        while (p < offset && (text[p] == ' ' || text[p] == '\t' || text[p] == '\uFEFF')) p++
        return p
    }

    private fun blankBefore(text: CharSequence, begin: Int, offset: Int): Boolean {
        for (i in begin until offset) {
            val c = text[i]
            if (c != ' ' && c != '\t' && c != '\uFEFF') return false
        }
        return true
    }

    // Replays one code token (or quoted-string boundary) into the frame stack,
    // which only looks backward.
    private fun code(state: State, text: CharSequence, type: IElementType, start: Int, end: Int) {
        // Trivia set since the previous code token means this token is not glued to it.
        val glued = !state.trivia
        val newline = state.pendingNewline
        val begin = lineBegin(text, start)
        val atLineStart = newline || blankBefore(text, begin, start)
        var top = state.top
        // A YIELD right after a body head does not start an item.
        var starts = state.startsItem(newline, type) || (state.bodyNext(newline) && type != TintoTokens.YIELD)
        val closer = type in TintoTokens.CLOSERS && state.frames.size > 1

        // Advances the group state machine using the token that follows the group's `(`.
        when (top.group) {
            GROUP_PENDING -> top.group = if (type == TintoTokens.LPAREN) GROUP_YES
            else if (type == TintoTokens.IDENTIFIER) GROUP_NAME else GROUP_NONE
            GROUP_NAME -> top.group = if (type == TintoTokens.ASSIGN || type == TintoTokens.COLON) GROUP_YES
            else GROUP_NONE
        }

        // For the first token on a line, its column becomes the basis. If it starts an item, or is
        // an else with an open if, it also becomes the item indent, so continuation lines of an
        // item at 4 get 6.
        if (atLineStart) {
            val indent = widthOf(text, begin, firstCode(text, begin, start))
            state.basis = indent
            state.lineIndent = indent
            if (!closer && (starts || type == TintoTokens.ELSE && top.ifs.isNotEmpty())) top.item = indent
        }

        var arrow = false
        var opensBody = type == TintoTokens.ELSE
        // Remembers the indent of the line that holds the else, so its body can be indented from
        // it.
        if (opensBody) state.headIndent = state.lineIndent

        when (top.head) {
            HEAD_START -> top.head = if (type == TintoTokens.IDENTIFIER) HEAD_READY
            else if (type == TintoTokens.LPAREN) HEAD_PARENS else HEAD_NONE
            HEAD_READY -> {
                arrow = type == TintoTokens.FAT_ARROW
                top.head = HEAD_NONE
            }
        }

        if (type == TintoTokens.LPAREN || type == TintoTokens.LBRACKET || type == TintoTokens.LBRACE) {
            // An `if (` inside an open case pattern, or after an operand in for-generators, is a
            // guard, not a statement condition.
            val guard = top.caseOpen || (top.generators && TintoSyntax.endsOperand(state.beforeLast))
            val condition = type == TintoTokens.LPAREN && (state.last == TintoTokens.WHILE
                    || state.last == TintoTokens.FOR || (state.last == TintoTokens.IF && !guard))
            val group = if (type == TintoTokens.LPAREN && (state.last == TintoTokens.VAL
                    || state.last == TintoTokens.VAR || state.last == TintoTokens.LET)) GROUP_PENDING else GROUP_NONE
            state.frames.add(
                Frame(type, state.basis, state.basis, condition, condition && state.last == TintoTokens.FOR, group)
            )
        } else if (type == TintoTokens.RPAREN || type == TintoTokens.RBRACKET || type == TintoTokens.RBRACE) {
            if (state.frames.size > 1) {
                if (top.condition) {
                    opensBody = true
                    state.headIndent = state.lineIndent
                }
                // Restores the opener's basis, so later tokens on the closer's line measure from
                // the opener's line.
                state.basis = top.basis
                state.frames.removeAt(state.frames.size - 1)
                top = state.top
                // Closing the `(` of `{(` makes the head ready for an arrow.
                if (top.head == HEAD_PARENS) top.head = HEAD_READY
            }
        } else if (type == TintoTokens.COMMA) {
            // Inside brackets, each comma begins a new item at the current basis.
            if (state.frames.size > 1) top.item = state.basis
        } else if (type == TintoTokens.SEMICOLON) {
            top.item = state.basis
        } else if (type == TintoTokens.CASE) {
            top.cases = true
            top.caseOpen = true
        } else if (type == TintoTokens.IF) {
            top.ifs.add(state.lineIndent)
        } else if (type == TintoTokens.ELSE) {
            if (top.ifs.isNotEmpty()) top.ifs.removeAt(top.ifs.size - 1)
        } else if (type == TintoTokens.FAT_ARROW && top.caseOpen) {
            top.caseOpen = false
            arrow = true
        }

        if (arrow) top.item = state.basis
        state.beforeLast = state.last
        state.last = type
        state.lastText = text.subSequence(start, end)
        state.lastGlued = glued
        state.lastOpened = type in TintoTokens.OPENERS
        state.lastHead = opensBody
        state.itemArrow = arrow
        // Newline and trivia flags only describe the gap before the next code token, so they are
        // cleared here.
        state.pendingNewline = false
        state.trivia = false
    }

    @Suppress("LoopWithTooManyJumpStatements", "ReturnCount")
    fun indent(text: CharSequence, offset: Int): Int? {
        val lineStart = lineBegin(text, offset)
        val lexer = TintoLexer()
        // Always lexes from offset 0 in state 0, so the cost grows with the text before the line.
        lexer.start(text, 0, text.length, 0)
        val state = State()
        var type: IElementType?

        while (true) {
            type = lexer.tokenType
            if (type == null) break
            val start = lexer.tokenStart
            val end = lexer.tokenEnd
            // Replay stops at the first token that begins on or after the target line.
            if (start >= lineStart) break
            if (end <= lineStart) {
                when {
                    type == TintoTokens.WHITE_SPACE -> {
                        if (text.subSequence(start, end).contains('\n')) state.pendingNewline = true
                        state.trivia = true
                    }
                    type in TintoTokens.COMMENTS -> state.trivia = true
                    // Tokens lexed in a non-zero state are not replayed, but they clear the
                    // pending newline and trivia flags.
                    lexer.state != 0 -> {
                        state.pendingNewline = false
                        state.trivia = false
                    }
                    else -> code(state, text, normalize(type), start, end)
                }
                lexer.advance()
                continue
            }
            // A non-whitespace token spanning the line start gives no meaningful indent.
            if (type != TintoTokens.WHITE_SPACE) return null
            // This whitespace run straddles the line start; the part on this
            // line is scanned below.
            break
        }

        var next: IElementType? = null
        while (true) {
            type = lexer.tokenType
            if (type == null) break
            val start = lexer.tokenStart
            val end = lexer.tokenEnd
            if (type == TintoTokens.WHITE_SPACE) {
                // Only the part of the whitespace on this line counts, and a newline there means
                // the line is blank.
                val from = maxOf(start, lineStart)
                if (text.subSequence(from, end).contains('\n')) break
                lexer.advance()
                continue
            }
            if (lexer.state != 0) return null
            if (type !in TintoTokens.COMMENTS) next = normalize(type)
            break
        }

        // A pure-comment line is indented like code: a comment has no token slot
        // of its own, so look past it for the first real token.
        val commentLine = next == null && lexer.tokenType != null && lexer.tokenType in TintoTokens.COMMENTS
        if (commentLine) {
            while (true) {
                type = lexer.tokenType
                if (type == null) break
                if (type == TintoTokens.WHITE_SPACE || type in TintoTokens.COMMENTS) {
                    lexer.advance()
                    continue
                }
                next = normalize(type)
                break
            }
        }

        val top = state.top
        // A closer at line start aligns with its opener's line. A comment line before a closer is
        // indented like content instead, one unit deeper in a case frame.
        if (next != null && next in TintoTokens.CLOSERS && state.frames.size > 1) {
            return if (commentLine) {
                if (top.cases) top.content + UNIT else top.content
            } else top.basis
        }
        if (next == TintoTokens.ELSE && top.ifs.isNotEmpty()) return top.ifs.last()
        // A body line starting with `{` stays at the head's indent, and any other body line goes
        // one unit deeper.
        if (state.bodyNext(true)) return if (next == TintoTokens.LBRACE) state.headIndent else state.headIndent + UNIT
        // A new item goes at the frame content, one unit deeper under case arms unless the line
        // itself starts with case.
        if (state.startsItem(true, next)) return if (top.cases && next != TintoTokens.CASE) top.content + UNIT else top.content
        // A continuation goes one unit past its item's start, so an item at 4 gives 6.
        return top.item + UNIT
    }

    fun indentText(text: CharSequence, offset: Int): String? {
        val width = indent(text, offset) ?: return null
        // For example, width 5 becomes two tabs and one space.
        return "\t".repeat(width / UNIT) + " ".repeat(width % UNIT)
    }
}
