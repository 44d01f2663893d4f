/*
 * Builds the PSI tree on an IntelliJ PsiBuilder for the first-line namespace header, the ordering
 * of `use`, imports and other items, statement lists, declarations with modifiers, function
 * headers and type parameter lists. statements loops over items, and each item tries declaration
 * first. declaration either completes a marker, keeps stray modifiers, or rolls back so statement
 * takes the tokens. Lookahead uses probe markers that are rolled back, so classifying never
 * consumes input. The fields below carry depth, stage and error state across all calls.
 */
package tf.bop.tinto.intellij

import com.intellij.lang.PsiBuilder
import com.intellij.psi.tree.IElementType
import tf.bop.tinto.intellij.TintoTokens as T

internal class TintoParsing(private val b: PsiBuilder) {
    private var depth = 0

    /**
     * Only ever raised: 0 until an import, 1 after imports, 2 after any other item.
     */
    private var stage = 0

    private var tooDeep = false

    private var errors = 0

    /**
     * funDeclaration skips the missing-body report when the parser is at this offset; -1 matches
     * no offset.
     */
    private var neverClosedAt = -1

    /**
     * typeParameters pushes an entry for its brackets and pops it in finally, keeping the stack
     * balanced.
     */
    private val newlines = ArrayList<Boolean>()

    private var lineStart = 0

    /**
     * Name of a function left without a body, held until declaration reports it around the
     * finished declaration.
     */
    private var bodyless: String? = null

    /**
     * Maps an opening bracket offset to its partner's offset; namespaceAhead reads a partner after
     * the `{` as proof the brace is closed.
     */
    private val partner = HashMap<Int, Int>()

    /**
     * Returns true when a brace block follows the name; for form 3 the brace error is reported
     * with lineStart moved past the name.
     */
    private fun namespaceLine(): Boolean {
        val form = namespaceAhead(first = true)
        if (form == 0) return false
        val m = b.mark()
        b.remapCurrentToken(T.NAMESPACE)
        advance()
        if (text() == "_") fail("expected a namespace name, found `_`")
        val name = text()
        advance()
        m.done(TintoElements.NAMESPACE_DECL)
        if (form == 3) {
            lineStart = b.currentOffset
            fail("the `{` of a namespace block goes on the line of `namespace $name`")
        }
        return form == 2 || form == 3
    }

    private fun atNamespaceLine(): Boolean = namespaceAhead() != 0

    /**
     * Classifies a `namespace Name` line inside a rolled-back probe: 0 for none, 1 when the line
     * ends after the name, 2 for `{` on the same line, and 3 (first line only) for `{` on a later
     * line with a partner after it. For example, `namespace app {` gives 2.
     */
    private fun namespaceAhead(first: Boolean = false): Int {
        if (!at(T.IDENTIFIER) || text() != "namespace") return 0
        if (nextOnSameLine() != T.IDENTIFIER) return 0
        val probe = b.mark()
        advance()
        advance()
        val form = when {
            at(T.LBRACE) && !newlineBefore() -> 2
            // An unclosed `{` yields -1 here, which is never beyond the offset, so it falls back
            // to the separator test.
            first && at(T.LBRACE) -> if ((partner[b.currentOffset]
                    ?: -1
                    ) > b.currentOffset
            ) 3 else if (atSeparator()) 1 else 0
            atSeparator() -> 1
            else -> 0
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
    private fun itemsEnd(open: Int): Boolean = run {
        val end = at(T.RBRACE) || at(T.INTERP_CLOSE) || (at(T.RPAREN) || at(T.RBRACKET)) && unmatched(open)
        end
    }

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
        if (depth >= 512) return nestedTooDeep()
        depth++
        val namespace = namespaceAhead()
        if (namespace == 2) {
            errorAdvance("a `namespace` block must start on the first line of its file")
            advance()
            skipToken()
        } else if (namespace == 1) {
            errorAdvance("a `namespace` line must be the first line of its file")
            advance()
        } else if (place == Place.TOP || !declaration(place)) statement()
        depth--
    }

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
            else -> "a declaration is not allowed inside a block; only `val`, `var` and `let` are"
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
        return when (val type = getType()) {
            T.STRUCT, T.CLASS, T.TRAIT, T.ENUM, T.OBJECT, T.EXTEND ->
                "a declaration is not allowed inside a block; only `val`, `var` and `let` are"
            T.FUN, T.DEF -> if (b.lookAhead(1) == T.LPAREN) null
            else "a declaration is not allowed inside a block; only `val`, `var` and `let` are"
            T.IDENTIFIER -> if (typeAliasAhead())
                "a declaration is not allowed inside a block; only `val`, `var` and `let` are" else null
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
            val keyword = if (atSeparator()) null else getType()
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
        val type = if (modifiers && atSeparator()) null else getType()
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
        if (depth >= 512) {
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
            fail("this construct is nested more than 512 levels deep")
        }
        while (!b.eof() && !atSeparator() && !at(T.COMMA) && !at(T.CLOSERS)) skipToken()
    }

    private inline fun deeper(body: () -> Unit) {
        if (depth >= 512) {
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
}
