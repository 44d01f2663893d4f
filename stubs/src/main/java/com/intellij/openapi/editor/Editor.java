/*
 * Stand-in for the IntelliJ platform's Editor: an open editor, its document and its caret. The
 * host provides editors.
 */
package com.intellij.openapi.editor;

public interface Editor {
    Document getDocument();

    CaretModel getCaretModel();
}
