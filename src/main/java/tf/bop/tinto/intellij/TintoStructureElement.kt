/*
 * Wraps one PSI element as a structure-view node and rebuilds its child nodes from
 * TintoOutline.children each time they are asked for. Navigation is passed through only when the
 * element is Navigatable. Node identity follows the wrapped element, so equals and hashCode agree
 * and two wrappers of the same element count as one node.
 */
package tf.bop.tinto.intellij

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.SortableTreeElement
import com.intellij.navigation.ItemPresentation
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * A node in Tinto's structure view tree, wrapping one PSI element; its
 * children come from [TintoOutline] and navigation is delegated.
 */
class TintoStructureElement(private val element: PsiElement) :
    StructureViewTreeElement, SortableTreeElement {

    override fun getValue(): Any = element

    override fun navigate(requestFocus: Boolean) {
        (element as? Navigatable)?.navigate(requestFocus)
    }

    /**
     * Elements that are not Navigatable report false instead of failing.
     */
    override fun canNavigate(): Boolean = (element as? Navigatable)?.canNavigate() ?: false

    override fun canNavigateToSource(): Boolean =
        (element as? Navigatable)?.canNavigateToSource() ?: false

    /**
     * Declarations sort by name, while other elements and declarations with a null name get the
     * empty string as their key.
     */
    override fun getAlphaSortKey(): String = (element as? TintoDeclaration)?.name ?: ""

    override fun getPresentation(): ItemPresentation = when (element) {
        // A declaration renders itself from its PSI.
        is TintoDeclaration -> element.presentation
        // The root file, in case the root node is ever rendered.
        is PsiFile -> PresentationData(element.name, null, TintoIcons.FILE, null)
        // Anything else shows its text.
        else -> PresentationData(element.text, null, null, null)
    }

    /**
     * Children are recomputed from the PSI on every call, with each declaration wrapped in a new
     * node.
     */
    override fun getChildren(): Array<StructureViewTreeElement> =
        TintoOutline.children(element)
            .map<TintoDeclaration, StructureViewTreeElement> { TintoStructureElement(it) }
            .toTypedArray()

    override fun equals(other: Any?): Boolean =
        other is TintoStructureElement && other.element == element

    override fun hashCode(): Int = element.hashCode()
}
