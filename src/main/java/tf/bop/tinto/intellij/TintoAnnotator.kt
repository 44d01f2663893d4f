/*
 * Joins the tree-based colouring of names to the IDE: every element that TintoSemantics.keyFor
 * gives a key gets a silent annotation with that key over the element.
 */
package tf.bop.tinto.intellij

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.psi.PsiElement

class TintoAnnotator : Annotator {
    override fun annotate(element: PsiElement, holder: AnnotationHolder) {
        val key = TintoSemantics.keyFor(element) ?: return
        holder.newSilentAnnotation(HighlightSeverity.INFORMATION).textAttributes(key).create()
    }
}
