/*
 * Stand-in for the IntelliJ platform's TreeBasedStructureViewBuilder: a structure view builder that
 * shows the tree of the model it creates, with or without the root node.
 */
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;

public abstract class TreeBasedStructureViewBuilder implements StructureViewBuilder {
    public abstract StructureViewModel createStructureViewModel(Editor editor);

    public boolean isRootNodeShown() {
        return true;
    }
}
