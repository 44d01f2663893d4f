/*
 * Gives the IDE the line and block comment markers for Tinto, and null for commenting an already
 * commented block.
 */
package tf.bop.tinto.intellij

import com.intellij.lang.Commenter

class TintoCommenter : Commenter {
    override fun getLineCommentPrefix(): String = "//"
    override fun getBlockCommentPrefix(): String = "/*"
    override fun getBlockCommentSuffix(): String = "*/"
    override fun getCommentedBlockCommentPrefix(): String? = null
    override fun getCommentedBlockCommentSuffix(): String? = null
}
