package tf.bop.tinto.intellij

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode

/** Base of the Tinto PSI elements. */
open class TintoElement(node: ASTNode) : ASTWrapperPsiElement(node)
