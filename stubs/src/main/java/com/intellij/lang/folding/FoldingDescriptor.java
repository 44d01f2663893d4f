/*
 * Stand-in for the IntelliJ platform's FoldingDescriptor: one fold region, a text range owned by a
 * tree node.
 */
package com.intellij.lang.folding;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;

public class FoldingDescriptor {
    private final ASTNode node;
    private final TextRange range;

    public FoldingDescriptor(ASTNode node, TextRange range) {
        this.node = node;
        this.range = range;
    }

    public ASTNode getElement() {
        return node;
    }

    public TextRange getRange() {
        return range;
    }
}
