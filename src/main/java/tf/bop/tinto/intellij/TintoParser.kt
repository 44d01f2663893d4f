/*
 * Parses a Tinto file under one root node on the calling thread. If recursion overflows the stack,
 * it parses again from the start on a thread with a much larger stack.
 */
package tf.bop.tinto.intellij

import com.intellij.lang.ASTNode
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.psi.tree.IElementType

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
        }, "Tinto parser", 256 * 1024 * 1024L)
        thread.start()
        thread.join()
        failure?.let { throw it }
    }
}
