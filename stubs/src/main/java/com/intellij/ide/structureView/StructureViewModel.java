/*
 * Stand-in for the IntelliJ platform's StructureViewModel: the structure view's tree, its root, the
 * sorters that order it and the element at the editor's caret. ElementInfoProvider lets the model
 * say in advance whether a node has children.
 */
package com.intellij.ide.structureView;

import com.intellij.ide.util.treeView.smartTree.Sorter;

public interface StructureViewModel {
    StructureViewTreeElement getRoot();

    Sorter[] getSorters();

    /** The element the editor's caret is in that the view shows, or null. */
    Object getCurrentEditorElement();

    interface ElementInfoProvider {
        boolean isAlwaysShowsPlus(StructureViewTreeElement element);

        boolean isAlwaysLeaf(StructureViewTreeElement element);
    }
}
