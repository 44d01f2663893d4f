/*
 * Stand-in for the IntelliJ platform's StructureViewTreeElement: a structure view node that wraps a
 * value, usually a PSI element, and can navigate to it.
 */
package com.intellij.ide.structureView;

import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.pom.Navigatable;

public interface StructureViewTreeElement extends TreeElement, Navigatable {
    Object getValue();
}
