/*
 * Parses a Tinto file under one root node on the calling thread. If recursion overflows the stack,
 * it parses again from the start on a thread with a much larger stack.
 */
package tf.bop.tinto.intellij

import com.intellij.lang.ASTNode
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.lang.WhitespacesAndCommentsBinder
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

internal class TintoParser : PsiParser {
    override fun parse(root: IElementType, builder: PsiBuilder): ASTNode {
        val file = builder.mark()
        // A second marker at the same position lets a failed attempt roll the builder back while
        // the outer file marker survives to close the root.
        val start = builder.mark()
        try {
            TintoParsing(builder).file()
            start.drop()
        } catch (overflow: StackOverflowError) {
            // Discard the partial parse before retrying with a larger stack.
            start.rollbackTo()
            withDeepStack { TintoParsing(builder).file() }
        }
        file.done(root)
        return builder.treeBuilt
    }

    // Runs the parse on a thread with a 256 MB stack and rethrows its failure.
    private fun withDeepStack(parse: () -> Unit) {
        var failure: Throwable? = null
        val thread = Thread(null, {
            try {
                parse()
            } catch (e: Throwable) {
                failure = e
            }
        }, "Tinto parser", DEEP_STACK)
        thread.start()
        thread.join()
        failure?.let { throw it }
    }
}

/*
 * Collects the token sets, a leading-comment binder, a name-list pattern and numeric constants
 * that Tinto parsing relies on. The two follower sets differ only in `?` followers lacking `?.`,
 * `(` and `[`.
 */
/** Tokens after which an implicit group unwraps. */
val UNWRAP_FOLLOWERS: TokenSet = TokenSet.create(
    TintoTokens.RPAREN,
    TintoTokens.RBRACKET,
    TintoTokens.RBRACE,
    TintoTokens.INTERP_CLOSE,
    TintoTokens.COMMA,
    TintoTokens.SEMICOLON,
    TintoTokens.DOT,
    TintoTokens.QUESTION_DOT,
    TintoTokens.LPAREN,
    TintoTokens.LBRACKET,
    TintoTokens.ELLIPSIS,
)

/** Tokens that may follow a `?`. */
val QUESTION_FOLLOWERS: TokenSet = TokenSet.create(
    TintoTokens.RPAREN,
    TintoTokens.RBRACKET,
    TintoTokens.RBRACE,
    TintoTokens.INTERP_CLOSE,
    TintoTokens.COMMA,
    TintoTokens.SEMICOLON,
    TintoTokens.DOT,
    TintoTokens.ELLIPSIS,
)

/**
 * The binder gets the whitespace and comment tokens before an element and returns the index where
 * the element's edge goes. With tokens [space, block comment, space] it returns 1. With no block
 * comment, lastIndexOf gives -1, which is coerced to 0, so the edge moves to the start of the
 * whole run.
 */
val OPEN_COMMENT: WhitespacesAndCommentsBinder = WhitespacesAndCommentsBinder { tokens, _, _ ->
    // The element's edge sits before the last preceding block comment, so that comment binds to it.
    tokens.lastIndexOf(TintoTokens.BLOCK_COMMENT).coerceAtLeast(0)
}

/**
 * Matches a parenthesised, comma-separated list of one or more names, each a letter followed by
 * letters, decimal digits or underscores, with optional whitespace; "( a, b2_c )" matches, while
 * "()" and "(1a)" do not.
 */
val NAMES = Regex("""\(\s*\p{L}[\p{L}\p{Nd}_]*(\s*,\s*\p{L}[\p{L}\p{Nd}_]*)*\s*\)""")

/**
 * 256 shifted left 20 bits is 268,435,456, that is 256 MiB.
 */
private const val DEEP_STACK = 256L shl 20
internal const val SCAN_LIMIT = 4096
internal const val MAX_DEPTH = 512

/** Match results for the namespace heads. */
internal const val NO_NAMESPACE = 0
internal const val NAMESPACE_LINE = 1
internal const val NAMESPACE_BLOCK = 2
internal const val NAMESPACE_BRACE_BELOW = 3

/** Keywords that open a statement. */
val STATEMENT_KEYWORDS: TokenSet = TokenSet.create(
    TintoTokens.RETURN,
    TintoTokens.RAISE,
    TintoTokens.BREAK,
    TintoTokens.CONTINUE,
    TintoTokens.DEFER,
    TintoTokens.WHILE,
    TintoTokens.VAL,
    TintoTokens.VAR,
    TintoTokens.LET,
)

internal const val DECLARATION_IN_BLOCK =
    "a declaration is not allowed inside a block; only `val`, `var` and `let` are"
