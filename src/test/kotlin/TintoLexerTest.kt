/*
 * Tests TintoLexer on the colour settings page's demo text, which samples every token kind, on
 * restarts from each token boundary, and on the rules where a fault could hide.
 */
package tf.bop.tinto.intellij

import com.intellij.psi.tree.IElementType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import tf.bop.tinto.intellij.TintoTokens as T

/**
 * Every test lexes whole texts with lex and compares token types, texts or states. The demo is
 * taken from the colour settings page with its tags removed.
 */
class TintoLexerTest {
    /**
     * state holds the state the lexer reports at the token's start. The restart test depends on
     * it.
     */
    private data class Token(val type: IElementType, val start: Int, val end: Int, val state: Int, val text: String)

    /**
     * The lexer is run from from to the end, starting in state, until it reports no token type.
     * Each token is recorded before advance moves on.
     */
    private fun lex(text: String, from: Int = 0, state: Int = 0): List<Token> {
        val lexer = TintoLexer()
        lexer.start(text, from, text.length, state)
        val out = ArrayList<Token>()
        while (lexer.tokenType != null) {
            out += Token(lexer.tokenType!!, lexer.tokenStart, lexer.tokenEnd, lexer.state, lexer.tokenText)
            lexer.advance()
        }
        return out
    }

    private fun types(text: String) = lex(text).map { it.type }

    // the demo with its <tag> markup stripped, and the ranges the tags marked
    private val tagged = ArrayList<IntRange>()
    /**
     * Tags are dropped from the text. An opening tag records the stripped offset where its range
     * starts, and the closing tag adds the range up to the current length. For example, "a
     * <x>P</x>" becomes "a P" with the range 2 until 3.
     */
    private val demo = StringBuilder().also { out ->
        var last = 0
        var open = 0
        for (m in Regex("<(/?)[a-z]+>").findAll(TintoColorSettingsPage.DEMO)) {
            out.append(TintoColorSettingsPage.DEMO, last, m.range.first)
            if (m.groupValues[1].isEmpty()) open = out.length else tagged += open until out.length
            last = m.range.last + 1
        }
        out.append(TintoColorSettingsPage.DEMO.substring(last))
    }.toString()

    @Test
    fun `the demo lexes as its tags and comments say`() {
        val tokens = lex(demo)
        // Joining the token texts must rebuild the demo exactly, so no character is skipped or
        // lexed twice.
        assertEquals(demo, tokens.joinToString("") { it.text })
        // every tagged range is one identifier, `type` included
        for (range in tagged) assertTrue(tokens.any { it.type == T.IDENTIFIER && it.start == range.first && it.end == range.last + 1 }, demo.substring(range))
        val keywords = listOf("import", "as", "struct", "fun", "trait", "enum", "class", "var", "let", "val", "if", "else", "for", "return", "true", "match", "case")
        val expected = keywords.map { T.KEYWORDS.getValue(it) } + listOf(
            T.WHITE_SPACE, T.SHEBANG, T.DOC_COMMENT, T.BLOCK_COMMENT, T.LINE_COMMENT, T.IDENTIFIER, T.NUMBER, T.OPERATOR,
            T.STRING_TAG, T.RAW_PREFIX, T.OPEN_QUOTE, T.CLOSE_QUOTE, T.STRING_TEXT, T.ESCAPE, T.INVALID_ESCAPE,
            T.INTERP_DOLLAR, T.INTERP_OPEN, T.INTERP_CLOSE, T.LPAREN, T.RPAREN, T.LBRACKET, T.RBRACKET, T.LBRACE, T.RBRACE,
            T.COMMA, T.SEMICOLON, T.DOT, T.ASSIGN, T.FAT_ARROW, T.LONG_FAT_ARROW, T.ARROW, T.LARROW, T.COLON, T.QUESTION,
            T.ELVIS, T.AND_AND, T.BAD_CHARACTER,
        )
        // This is set equality, so the demo must produce every listed kind and no other.
        assertEquals(expected.toSet(), tokens.map { it.type }.toSet())
        val samples = listOf(
            "#!/usr/bin/env tinto" to T.SHEBANG, "/// A point on the plane." to T.DOC_COMMENT,
            "/* a block comment /* that nests */ */" to T.BLOCK_COMMENT, "// TODO: tag the release" to T.LINE_COMMENT,
            "0x1F" to T.NUMBER, "1_000" to T.NUMBER, "2.5e3" to T.NUMBER, "0.5" to T.NUMBER, "go" to T.IDENTIFIER,
            "this" to T.IDENTIFIER, "string" to T.IDENTIFIER, "+=" to T.OPERATOR, "!=" to T.OPERATOR, "^" to T.OPERATOR,
            "!" to T.OPERATOR, "==>" to T.LONG_FAT_ARROW, "??" to T.ELVIS, "<-" to T.LARROW, "$" to T.INTERP_DOLLAR,
            "\${" to T.INTERP_OPEN, "\\n" to T.ESCAPE, "\\d" to T.ESCAPE, "re" to T.STRING_TAG, "r" to T.RAW_PREFIX,
            "C:\\raw\\path" to T.STRING_TEXT, "^v(" to T.STRING_TEXT,
        )
        // go, this and string lex as plain identifiers. Any special colour they get comes after
        // lexing.
        for ((text, type) in samples) assertTrue(tokens.any { it.text == text && it.type == type }, text)
        assertEquals(listOf("\\q"), tokens.filter { it.type == T.INVALID_ESCAPE }.map { it.text })
        assertEquals(listOf("§"), tokens.filter { it.type == T.BAD_CHARACTER }.map { it.text })
        // A bare $ must be followed by the identifier it interpolates.
        assertEquals("name", tokens[tokens.indexOfFirst { it.type == T.INTERP_DOLLAR } + 1].text)
    }

    @Test
    fun `lexing restarts at every token boundary in the state given there`() {
        // The second text covers interpolations holding braces and quoted strings, a triple-quoted
        // string spanning lines with an interpolation inside, and a string left open at the end.
        val texts = listOf(demo, "\"a \${ {x: 'y\${z}'} } \$b\"\n\"\"\"two\n\${'c\n}x\"\"\" 'open\n")
        for (text in texts) {
            val tokens = lex(text)
            // Restarting at token i with its recorded state must yield the same remaining tokens,
            // states and offsets included. Any state that loses nesting fails here.
            for (i in tokens.indices) assertEquals(tokens.subList(i, tokens.size), lex(text, tokens[i].start, tokens[i].state), "restart at ${tokens[i].start}")
        }
    }

    @Test
    fun `strings end at their line, nest in interpolations and keep their prefix`() {
        val open = lex("x = 'abc\ny")
        assertEquals(listOf(T.IDENTIFIER, T.WHITE_SPACE, T.ASSIGN, T.WHITE_SPACE, T.OPEN_QUOTE, T.STRING_TEXT, T.WHITE_SPACE, T.IDENTIFIER), open.map { it.type })
        // The unclosed string ends at the newline without a CLOSE_QUOTE, and the newline itself is
        // lexed in state 0.
        assertEquals(0, open[6].state)
        // the newline in an interpolation of a one-line string closes both
        assertEquals(listOf(T.OPEN_QUOTE, T.INTERP_OPEN, T.IDENTIFIER, T.WHITE_SPACE, T.IDENTIFIER), types("\"\${a\nb"))
        val nested = lex("\"a\${f('}', {b}) }c\"")
        assertEquals(
            listOf(T.OPEN_QUOTE, T.STRING_TEXT, T.INTERP_OPEN, T.IDENTIFIER, T.LPAREN, T.OPEN_QUOTE, T.STRING_TEXT, T.CLOSE_QUOTE,
                T.COMMA, T.WHITE_SPACE, T.LBRACE, T.IDENTIFIER, T.RBRACE, T.RPAREN, T.WHITE_SPACE, T.INTERP_CLOSE, T.STRING_TEXT, T.CLOSE_QUOTE),
            nested.map { it.type },
        )
        // decode gives the nesting stack, and its size is the depth at each token's start. The
        // opening quote starts at depth 0, string text at 1, the interpolation's contents at 2,
        // and the inner string's text and closer at 3.
        assertEquals(listOf(0, 1, 1, 2, 2, 2, 3, 3, 2), nested.take(9).map { TintoLexerStates.decode(it.state).size })
        // After the r prefix, the backslash and the $ are plain string text.
        assertEquals(listOf(T.RAW_PREFIX, T.OPEN_QUOTE, T.STRING_TEXT, T.CLOSE_QUOTE), types("r'\\q\$x'"))
        // A triple-quoted string keeps the newline and a lone quote in its text.
        assertEquals(listOf("\"\"\"", "a\n\"b", "\"\"\""), lex("\"\"\"a\n\"b\"\"\"").map { it.text })
        assertEquals(listOf(T.OPEN_QUOTE, T.ESCAPE, T.INVALID_ESCAPE, T.STRING_TEXT, T.ESCAPE, T.CLOSE_QUOTE), types("'\\u{1F600}\\u{}\\$'"))
    }

    @Test
    fun `comments, operator runs and bad characters`() {
        assertEquals(listOf(T.BLOCK_COMMENT, T.IDENTIFIER), types("/* a /* b */ c */x"))
        // A block comment that is never closed runs to the end of the text, newline included.
        assertEquals(listOf("/* a /* b */ c\nx"), lex("/* a /* b */ c\nx").map { it.text })
        assertEquals(listOf("name", "?:", " ", "int"), lex("name?: int").map { it.text })
        // A run of operator characters such as "!?:" stays one OPERATOR token.
        assertEquals(T.OPERATOR, lex("a!?:").last().type)
        assertEquals(listOf(T.IDENTIFIER, T.OPERATOR, T.DOT, T.IDENTIFIER), types("a!!.b"))
        assertEquals(listOf(T.IDENTIFIER, T.QUESTION_DOT, T.IDENTIFIER, T.COLON_COLON, T.IDENTIFIER, T.ELLIPSIS), types("a?.b::c..."))
        assertEquals(listOf(T.IDENTIFIER, T.OPERATOR, T.LINE_COMMENT), types("a+// c"))
        assertEquals(listOf("1.5e-3", ".", "x"), lex("1.5e-3.x").map { it.text })
        // A surrogate pair stays one token, and a lone high surrogate forms its own token.
        assertEquals(listOf("\uD83D\uDE00", "\uD83D"), lex("\uD83D\uDE00\uD83D").map { it.text })
        assertEquals(T.BAD_CHARACTER, lex("\uD83D\uDE00").single().type)
    }
}
