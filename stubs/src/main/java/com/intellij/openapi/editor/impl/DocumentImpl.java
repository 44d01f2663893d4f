/*
 * Stand-in for the IntelliJ platform's document implementation: the text in a StringBuilder, with
 * the line starts found again after each change.
 */
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import java.util.Arrays;

public class DocumentImpl implements Document {
    private final StringBuilder text;
    private int[] lineStarts;

    public DocumentImpl(CharSequence text) {
        this.text = new StringBuilder(text);
        findLines();
    }

    private void findLines() {
        int[] starts = new int[16];
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                if (count == starts.length) {
                    starts = Arrays.copyOf(starts, count * 2);
                }
                starts[count++] = i + 1;
            }
        }
        lineStarts = Arrays.copyOf(starts, count);
    }

    @Override
    public CharSequence getCharsSequence() {
        // Hands out the live StringBuilder, so later edits show through it, unlike the platform's
        // document, which returns an immutable snapshot of its text.
        return text;
    }

    @Override
    public String getText() {
        return text.toString();
    }

    @Override
    public int getTextLength() {
        return text.length();
    }

    @Override
    public int getLineNumber(int offset) {
        int at = Arrays.binarySearch(lineStarts, offset);
        return at >= 0 ? at : -at - 2;
    }

    @Override
    public int getLineStartOffset(int line) {
        return lineStarts[line];
    }

    @Override
    public int getLineEndOffset(int line) {
        return line + 1 < lineStarts.length ? lineStarts[line + 1] - 1 : text.length();
    }

    @Override
    public void insertString(int offset, CharSequence s) {
        replaceString(offset, offset, s);
    }

    @Override
    public void replaceString(int startOffset, int endOffset, CharSequence s) {
        text.replace(startOffset, endOffset, s.toString());
        findLines();
    }
}
