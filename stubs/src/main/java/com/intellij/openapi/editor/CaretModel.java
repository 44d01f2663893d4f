/*
 * Stand-in for the IntelliJ platform's CaretModel: where an editor's caret is.
 */
package com.intellij.openapi.editor;

public interface CaretModel {
    int getOffset();

    void moveToOffset(int offset);
}
