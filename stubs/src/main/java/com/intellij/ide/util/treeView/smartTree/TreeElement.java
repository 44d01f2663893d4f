/*
 * Stand-in for the IntelliJ platform's smart-tree TreeElement: a node of a structure tree, with its
 * presentation and its children.
 */
package com.intellij.ide.util.treeView.smartTree;

import com.intellij.navigation.ItemPresentation;

public interface TreeElement {
    ItemPresentation getPresentation();

    TreeElement[] getChildren();
}
