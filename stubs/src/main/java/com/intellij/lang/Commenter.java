/*
 * Stand-in for the IntelliJ platform's Commenter: a language's line and block comment markers.
 */
package com.intellij.lang;

public interface Commenter {
    String getLineCommentPrefix();

    String getBlockCommentPrefix();

    String getBlockCommentSuffix();

    String getCommentedBlockCommentPrefix();

    String getCommentedBlockCommentSuffix();
}
