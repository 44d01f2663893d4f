/*
 * Stand-in for the IntelliJ platform's StructureViewModel: the structure view's tree, its root and
 * the sorters that order it. ElementInfoProvider lets the model say in advance whether a node has
 * children.
 */
package com.intellij.ide.structureView;

import com.intellij.ide.util.treeView.smartTree.Sorter;

public interface StructureViewModel {
    StructureViewTreeElement getRoot();

    Sorter[] getSorters();

    interface ElementInfoProvider {
        boolean isAlwaysShowsPlus(StructureViewTreeElement element);

        boolean isAlwaysLeaf(StructureViewTreeElement element);
    }
}
