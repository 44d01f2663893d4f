/*
 * Supplies the structure-view builder for a Tinto file, and each model it creates is a
 * TintoStructureViewModel over that file and the given editor, which may be null.
 */
package tf.bop.tinto.intellij

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

/**
 * Builds the structure view for Tinto files, from the outline tree in
 * `TintoOutline`. The root node stays hidden.
 */
class TintoStructureViewFactory : PsiStructureViewFactory {
    override fun getStructureViewBuilder(psiFile: PsiFile): StructureViewBuilder =
        object : TreeBasedStructureViewBuilder() {
            override fun createStructureViewModel(editor: Editor?): StructureViewModel =
                TintoStructureViewModel(psiFile, editor)

            // The file's own node stays hidden, so the file's declarations appear at the top
            // level.
            override fun isRootNodeShown(): Boolean = false
        }
}
