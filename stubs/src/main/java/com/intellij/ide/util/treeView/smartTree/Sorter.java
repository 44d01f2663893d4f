/*
 * Stand-in for the IntelliJ platform's Sorter: an ordering of a structure tree's nodes. ALPHA_SORTER
 * orders sortable nodes by their alphabetical sort keys; other nodes sort as an empty key.
 */
package com.intellij.ide.util.treeView.smartTree;

import java.util.Comparator;

public interface Sorter {
    Comparator<TreeElement> getComparator();

    Sorter ALPHA_SORTER = () -> Comparator.comparing(
        (TreeElement element) -> element instanceof SortableTreeElement ? ((SortableTreeElement) element).getAlphaSortKey() : "",
        String.CASE_INSENSITIVE_ORDER);
}
