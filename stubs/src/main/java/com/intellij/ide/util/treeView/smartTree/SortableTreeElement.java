/*
 * Stand-in for the IntelliJ platform's SortableTreeElement: a tree node that gives its own key for
 * alphabetical sorting.
 */
package com.intellij.ide.util.treeView.smartTree;

public interface SortableTreeElement extends TreeElement {
    String getAlphaSortKey();
}
