/*
 * Stand-in for the IntelliJ platform's WhitespacesAndCommentsBinder: decides where a tree node's
 * edge goes within the run of whitespace and comment tokens next to it.
 */
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;
import java.util.List;

@FunctionalInterface
public interface WhitespacesAndCommentsBinder {
    /**
     * Gets the run's token types (for a start edge the run before the node's first token, for an
     * end edge the run after its last token), whether the run touches the start or end of the
     * text, and the tokens' texts; returns the index in the run where the edge goes.
     */
    int getEdgePosition(List<? extends IElementType> tokens, boolean atStreamEdge, TokenTextGetter getter);

    interface TokenTextGetter {
        CharSequence get(int i);
    }
}
