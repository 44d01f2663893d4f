/*
 * Sets up the structure-view model over a file whose root node is a TintoStructureElement for the
 * file. Nodes are sorted alphabetically by their alpha sort key, and only TintoDeclaration
 * elements are suitable. A node counts as a leaf exactly when TintoOutline gives its declaration
 * no children.
 */
package tf.bop.tinto.intellij

import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.StructureViewModelBase
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.Sorter
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * The model behind the structure view's file tree: which PSI elements get a
 * node and which are leaves. The tree itself is the outline layout (see
 * [TintoOutline]).
 */
class TintoStructureViewModel(file: PsiFile, editor: Editor?) :
    StructureViewModelBase(file, editor, TintoStructureElement(file)),
    StructureViewModel.ElementInfoProvider {

    init {
        // Alphabetical ordering.
        withSorters(Sorter.ALPHA_SORTER)
        withSuitableClasses(TintoDeclaration::class.java)
    }

    override fun isAlwaysShowsPlus(element: StructureViewTreeElement): Boolean = false

    override fun isAlwaysLeaf(element: StructureViewTreeElement): Boolean {
        // Nodes that are not declarations, such as the file root, are never treated as leaves in
        // advance.
        val declaration = element.value as? TintoDeclaration ?: return false
        return TintoOutline.children(declaration).isEmpty()
    }

    /**
     * Containers as judged by TintoOutline, fields and variants are matched, and other kinds of
     * declaration are not.
     */
    override fun isSuitable(element: PsiElement?): Boolean =
        element is TintoDeclaration &&
            // Containers, plus fields and variants.
            (TintoOutline.isContainer(element) ||
                element.kind == DeclarationKind.FIELD ||
                element.kind == DeclarationKind.VARIANT)
}
