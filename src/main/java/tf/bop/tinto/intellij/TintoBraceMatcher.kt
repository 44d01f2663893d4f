/*
 * Tells the editor which token pairs are brackets and when typing an opener may auto-insert its
 * closer. PAIRS drives both matching and insertion, and getCodeConstructStart anchors the
 * construct at the opener itself.
 */
package tf.bop.tinto.intellij

import com.intellij.lang.BracePair
import com.intellij.lang.PairedBraceMatcher
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType

/**
 * Brace pairing the editor uses to auto-insert the closing bracket and to
 * highlight matching brackets.
 */
class TintoBraceMatcher : PairedBraceMatcher {
    override fun getPairs(): Array<BracePair> = PAIRS

    /**
     * Auto-pairing is allowed only when the next token is absent, whitespace, a comment, a closer,
     * a comma, a semicolon, or a member-access dot. Before an identifier or literal no closer is
     * added, so typing "(" in front of existing code such as "(x" does not leave a stray ")".
     */
    override fun isPairedBracesAllowedBeforeType(
        lbraceType: IElementType,
        contextType: IElementType?,
    ): Boolean = when {
        contextType == null -> true
        contextType in TintoTokens.WHITESPACES -> true
        contextType in TintoTokens.COMMENTS -> true
        contextType in TintoTokens.CLOSERS -> true
        contextType == TintoTokens.COMMA -> true
        contextType == TintoTokens.SEMICOLON -> true
        contextType == TintoTokens.DOT || contextType == TintoTokens.QUESTION_DOT -> true
        else -> false
    }

    /** The construct is taken to start at the opening brace itself. */
    override fun getCodeConstructStart(file: PsiFile?, openingBraceOffset: Int): Int =
        openingBraceOffset

    companion object {
        /**
         * The boolean marks structural pairs, and only the curly braces are structural. The
         * interpolation delimiters are matched like ordinary brackets.
         */
        val PAIRS = arrayOf(
            BracePair(TintoTokens.LPAREN, TintoTokens.RPAREN, false),
            BracePair(TintoTokens.LBRACKET, TintoTokens.RBRACKET, false),
            BracePair(TintoTokens.LBRACE, TintoTokens.RBRACE, true),
            BracePair(TintoTokens.INTERP_OPEN, TintoTokens.INTERP_CLOSE, false),
        )
    }
}
