/*
 * Stand-in for the IntelliJ platform's PsiBuilder: the cursor a parser walks over the lexer's
 * tokens, with whitespace and comments hidden from its view, and the markers it opens and closes
 * to build the syntax tree.
 */
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface PsiBuilder {
    /** The current significant token's type, or null at the end. */
    IElementType getTokenType();

    String getTokenText();

    void advanceLexer();

    /** Start of the current significant token, or the text length at the end. */
    int getCurrentOffset();

    CharSequence getOriginalText();

    boolean eof();

    Marker mark();

    /** Type of the token [steps] raw tokens away from the cursor, or null past either end. */
    IElementType rawLookup(int steps);

    /** Start of the token [steps] raw tokens away from the cursor; 0 or the text length past either end. */
    int rawTokenTypeStart(int steps);

    /** Type of the significant token [steps] significant tokens past the current one, or null. */
    IElementType lookAhead(int steps);

    void remapCurrentToken(IElementType type);

    LighterASTNode getLatestDoneMarker();

    ASTNode getTreeBuilt();

    interface Marker {
        Marker precede();

        void drop();

        void rollbackTo();

        void done(IElementType type);

        void error(String message);

        void errorBefore(String message, Marker before);

        void setCustomEdgeTokenBinders(WhitespacesAndCommentsBinder left, WhitespacesAndCommentsBinder right);
    }
}
