/*
 * Stand-in for the IntelliJ platform's WhitespacesBinders: the stock edge binders. By default a
 * node's leading and trailing whitespace and comments stay outside it; the greedy right binder
 * takes the trailing ones in.
 */
package com.intellij.lang;

public final class WhitespacesBinders {
    public static final WhitespacesAndCommentsBinder DEFAULT_LEFT_BINDER = (tokens, atStreamEdge, getter) -> tokens.size();

    public static final WhitespacesAndCommentsBinder DEFAULT_RIGHT_BINDER = (tokens, atStreamEdge, getter) -> 0;

    public static final WhitespacesAndCommentsBinder GREEDY_RIGHT_BINDER = (tokens, atStreamEdge, getter) -> tokens.size();

    private WhitespacesBinders() {
    }
}
