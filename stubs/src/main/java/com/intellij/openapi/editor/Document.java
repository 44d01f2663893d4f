/*
 * Stand-in for the IntelliJ platform's Document: the editable text of a file, in lines counted
 * from 0. A line ends before its '\n'.
 */
package com.intellij.openapi.editor;

public interface Document {
    CharSequence getCharsSequence();

    String getText();

    int getTextLength();

    int getLineNumber(int offset);

    int getLineStartOffset(int line);

    int getLineEndOffset(int line);

    void insertString(int offset, CharSequence s);

    void replaceString(int startOffset, int endOffset, CharSequence s);
}
