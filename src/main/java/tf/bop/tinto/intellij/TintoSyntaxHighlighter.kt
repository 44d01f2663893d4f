/*
 * Colors Tinto source by mapping each lexer token type to an editor color key. The IDE lexes text
 * with the lexer from getHighlightingLexer and then asks getTokenHighlights for each token it
 * produces. That method looks the token up in one shared table through keyOf. The table is built
 * once in the companion object and never changes afterwards, so all highlighter instances share
 * it.
 */
package tf.bop.tinto.intellij

import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase
import com.intellij.psi.tree.IElementType

class TintoSyntaxHighlighter : SyntaxHighlighterBase() {

    /**
     * Each call builds a new lexer, so no lexing state is carried over between highlighting
     * passes.
     */
    override fun getHighlightingLexer(): Lexer = TintoHighlightingLexer()

    /**
     * A token missing from the table gives a null key, which pack turns into an empty array, so
     * that token is drawn in the default text style.
     */
    override fun getTokenHighlights(tokenType: IElementType): Array<TextAttributesKey> =
        pack(keyOf(tokenType))

    companion object {
        // Puts run in order, so a token type added twice keeps the color of its later put.
        private val keys: Map<IElementType, TextAttributesKey> = HashMap<IElementType, TextAttributesKey>().apply {
            // Every keyword token type gets the same color, whichever keyword it stands for.
            TintoTokens.KEYWORDS.values.forEach { put(it, TintoColors.KEYWORD) }
            put(TintoTokens.BUILTIN_TYPE, TintoColors.BUILTIN_TYPE)
            put(TintoTokens.CONTEXTUAL_KEYWORD, TintoColors.CONTEXTUAL_KEYWORD)
            put(TintoTokens.RECEIVER, TintoColors.RECEIVER)
            put(TintoTokens.NUMBER, TintoColors.NUMBER)

            // Quotes, plain string text and the raw prefix all share one string color. Tags and
            // escapes get their own colors below, so they stand out inside a string.
            for (type in arrayOf(
                TintoTokens.OPEN_QUOTE,
                TintoTokens.CLOSE_QUOTE,
                TintoTokens.STRING_TEXT,
                TintoTokens.RAW_PREFIX,
            )) put(type, TintoColors.STRING)
            put(TintoTokens.STRING_TAG, TintoColors.STRING_TAG)
            put(TintoTokens.ESCAPE, TintoColors.VALID_ESCAPE)
            put(TintoTokens.INVALID_ESCAPE, TintoColors.INVALID_ESCAPE)
            // The dollar and the brackets that mark an interpolation share one color, so embedded
            // code reads apart from the surrounding string.
            for (type in arrayOf(
                TintoTokens.INTERP_DOLLAR,
                TintoTokens.INTERP_OPEN,
                TintoTokens.INTERP_CLOSE,
            )) put(type, TintoColors.INTERPOLATION)

            put(TintoTokens.LINE_COMMENT, TintoColors.LINE_COMMENT)
            // A shebang line is drawn like a line comment.
            put(TintoTokens.SHEBANG, TintoColors.LINE_COMMENT)
            put(TintoTokens.BLOCK_COMMENT, TintoColors.BLOCK_COMMENT)
            put(TintoTokens.DOC_COMMENT, TintoColors.DOC_COMMENT)

            for (type in arrayOf(
                TintoTokens.OPERATOR,
                TintoTokens.ASSIGN,
                TintoTokens.COLON,
                TintoTokens.QUESTION,
                TintoTokens.ELVIS,
                TintoTokens.AND_AND,
                TintoTokens.OR_OR,
                TintoTokens.AT,
            )) put(type, TintoColors.OPERATOR)
            // Arrows get a color of their own rather than the general operator color.
            for (type in arrayOf(
                TintoTokens.FAT_ARROW,
                TintoTokens.LONG_FAT_ARROW,
                TintoTokens.ARROW,
                TintoTokens.LONG_ARROW,
                TintoTokens.LARROW,
            )) put(type, TintoColors.ARROW)

            put(TintoTokens.LBRACE, TintoColors.BRACES)
            put(TintoTokens.RBRACE, TintoColors.BRACES)
            put(TintoTokens.LPAREN, TintoColors.PARENTHESES)
            put(TintoTokens.RPAREN, TintoColors.PARENTHESES)
            put(TintoTokens.LBRACKET, TintoColors.BRACKETS)
            put(TintoTokens.RBRACKET, TintoColors.BRACKETS)
            put(TintoTokens.COMMA, TintoColors.COMMA)
            put(TintoTokens.SEMICOLON, TintoColors.SEMICOLON)
            // Access and member punctuation, from dot to ellipsis, shares one color.
            for (type in arrayOf(
                TintoTokens.DOT,
                TintoTokens.QUESTION_DOT,
                TintoTokens.ELLIPSIS,
                TintoTokens.MEMBER_ARROW,
                TintoTokens.COLON_COLON,
            )) put(type, TintoColors.DOT)

            put(TintoTokens.IDENTIFIER, TintoColors.IDENTIFIER)
            put(TintoTokens.BAD_CHARACTER, TintoColors.BAD_CHARACTER)
        }

        // A null token type and a type missing from the table both give null.
        fun keyOf(tokenType: IElementType?): TextAttributesKey? = tokenType?.let { keys[it] }
    }
}
