/*
 * Stand-in for the IntelliJ platform's FoldingBuilder: the placeholder shown for a folded node and
 * whether the node starts folded.
 */
package com.intellij.lang.folding;

import com.intellij.lang.ASTNode;

public interface FoldingBuilder {
    String getPlaceholderText(ASTNode node);

    boolean isCollapsedByDefault(ASTNode node);
}
