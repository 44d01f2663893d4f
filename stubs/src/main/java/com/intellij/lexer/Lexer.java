/*
 * Stand-in for the IntelliJ platform's Lexer: splits a range of a buffer into typed tokens, one at
 * a time, and can restart from any state it reported.
 */
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;

public abstract class Lexer {
    public abstract void start(CharSequence buffer, int startOffset, int endOffset, int initialState);

    public abstract int getState();

    /** The current token's type, or null at the end of the range. */
    public abstract IElementType getTokenType();

    public abstract int getTokenStart();

    public abstract int getTokenEnd();

    public abstract void advance();

    public abstract CharSequence getBufferSequence();

    public abstract int getBufferEnd();

    public String getTokenText() {
        return getBufferSequence().subSequence(getTokenStart(), getTokenEnd()).toString();
    }
}
