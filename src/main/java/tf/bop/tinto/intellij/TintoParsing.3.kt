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
package tf.bop.tinto.intellij

import com.intellij.lang.PsiBuilder
import com.intellij.psi.tree.IElementType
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
 * All routines share the builder b; newlines is a stack whose last entry applies to the innermost
 * bracket, and partner is looked up by token offset in extendsShortType.
 */
internal class TintoParsing(
    private val b: PsiBuilder,
    private val newlines: ArrayList<Boolean>,
    private val partner: HashMap<Int, Int>,
) {

    /** Number of errors reported so far. */
    private var errors = 0

    /** Offset where the item currently being parsed started. */
    private var lineStart = 0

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
        // otherwise open is the offset of the matching closer.
        val open = partner[b.currentOffset] ?: return false
        if (open < b.currentOffset) return false
        // Raw lookup indices count from the current token; this walk stops on the token at offset
        // open, and the increment steps past it.
        var previous = 0
        while (b.rawTokenTypeStart(previous) < open) previous++
        previous++
        while (isTrivia(b.rawLookup(previous))) {
            // Any whitespace run that contains a newline means `{` is on a later line. For
            // example, `extend Box[Int] {` finds only a space and then `{`, while `extend [T]
            // Box[T] {` finds `Box`, so its brackets are type parameters.
            if (b.rawLookup(previous) == WHITE_SPACE && rawText(previous).contains('\n')) return false
            previous++
        }
        if (b.rawLookup(previous) != LBRACE) return false
        return true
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
        val head = if (modifiers.isEmpty() || !atSeparator()) getType() else null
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
}
