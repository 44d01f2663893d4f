/*
 * The stand-in platform's PsiBuilder (standing in for the IntelliJ platform's builder
 * implementation). It lexes the whole text first, then gives the parser a cursor over the tokens
 * that hides whitespace and comments, and records the parser's markers as a list of start and
 * done events. getTreeBuilt places each marker's edges in the whitespace and comments next to
 * it with the marker's binders and builds the tree from the events.
 */
package com.intellij.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LighterASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.WhitespacesAndCommentsBinder;
import com.intellij.lang.WhitespacesBinders;
import com.intellij.lexer.Lexer;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public final class PsiBuilderImpl implements PsiBuilder {
    private final ParserDefinition definition;
    private final String text;
    private final TokenSet whitespace;
    private final TokenSet comments;

    /** The tokens' types and starts; starts[count] is the text length. */
    private IElementType[] types;
    private int[] starts;
    private int count;

    /** The raw cursor: the index of the current token, whitespace and comments included. */
    private int pos;

    /** Start events (the markers themselves) and done events, in tree order. */
    private final ArrayList<Object> events = new ArrayList<>();
    private MarkerImpl latestDone;

    public PsiBuilderImpl(ParserDefinition definition, Lexer lexer, CharSequence text) {
        this.definition = definition;
        this.text = text.toString();
        this.whitespace = definition.getWhitespaceTokens();
        this.comments = definition.getCommentTokens();
        types = new IElementType[64];
        starts = new int[65];
        lexer.start(this.text, 0, this.text.length(), 0);
        for (IElementType type; (type = lexer.getTokenType()) != null; lexer.advance()) {
            if (count == types.length) {
                types = Arrays.copyOf(types, count * 2);
                starts = Arrays.copyOf(starts, count * 2 + 1);
            }
            types[count] = type;
            starts[count++] = lexer.getTokenStart();
        }
        starts[count] = this.text.length();
    }

    private boolean trivia(int i) {
        return whitespace.contains(types[i]) || comments.contains(types[i]);
    }

    /** The index of the first significant token at or after [i], or count when there is none. */
    private int nextSignificant(int i) {
        while (i < count && trivia(i)) {
            i++;
        }
        return i;
    }

    private void skipTrivia() {
        pos = nextSignificant(pos);
    }

    @Override
    public IElementType getTokenType() {
        skipTrivia();
        return pos < count ? types[pos] : null;
    }

    @Override
    public String getTokenText() {
        skipTrivia();
        return pos < count ? text.substring(starts[pos], starts[pos + 1]) : null;
    }

    /** Moves past the current significant token. */
    @Override
    public void advanceLexer() {
        skipTrivia();
        if (pos < count) {
            pos++;
        }
    }

    @Override
    public int getCurrentOffset() {
        skipTrivia();
        return starts[pos];
    }

    @Override
    public CharSequence getOriginalText() {
        return text;
    }

    @Override
    public boolean eof() {
        skipTrivia();
        return pos >= count;
    }

    @Override
    public Marker mark() {
        skipTrivia();
        MarkerImpl marker = new MarkerImpl(pos);
        events.add(marker);
        return marker;
    }

    @Override
    public IElementType rawLookup(int steps) {
        int i = pos + steps;
        return i < 0 || i >= count ? null : types[i];
    }

    @Override
    public int rawTokenTypeStart(int steps) {
        int i = pos + steps;
        return i < 0 ? 0 : i >= count ? text.length() : starts[i];
    }

    @Override
    public IElementType lookAhead(int steps) {
        skipTrivia();
        int i = pos;
        for (int step = 0; step < steps && i < count; step++) {
            i = nextSignificant(i + 1);
        }
        return i < count ? types[i] : null;
    }

    @Override
    public void remapCurrentToken(IElementType type) {
        skipTrivia();
        if (pos < count) {
            types[pos] = type;
        }
    }

    @Override
    public LighterASTNode getLatestDoneMarker() {
        return latestDone;
    }

    /** The index just past the last significant token in the raw tokens [start, end), or start when there is none. */
    private int significantEnd(int start, int end) {
        while (end > start && trivia(end - 1)) {
            end--;
        }
        return end;
    }

    /** The position [binder] chooses in the run of tokens [from, to), clamped to the run. */
    private int bind(WhitespacesAndCommentsBinder binder, int from, int to, boolean atStreamEdge) {
        List<IElementType> run = Arrays.asList(types).subList(from, to);
        int at = binder.getEdgePosition(run, atStreamEdge, i -> text.subSequence(starts[from + i], starts[from + i + 1]));
        return from + Math.max(0, Math.min(at, to - from));
    }

    /**
     * Sets the marker's edges as token indices. A marker's start goes into the run of whitespace and
     * comments before its first token, its end into the run after its last one; an empty marker's
     * edges both go into the run before the next token.
     */
    private void placeEdges(MarkerImpl marker) {
        int start = marker.start;
        int end = significantEnd(start, marker.end);
        int runStart = significantEnd(0, start);
        marker.edgeStart = bind(marker.left, runStart, start, runStart == 0);
        if (end > start) {
            int runEnd = nextSignificant(end);
            marker.edgeEnd = bind(marker.right, end, runEnd, runEnd == count);
        } else {
            marker.edgeEnd = Math.max(marker.edgeStart, bind(marker.right, runStart, start, start == count));
        }
    }

    /**
     * Builds the tree. The first marker must be the root, done last; it spans the whole text. Each
     * other node keeps within its parent and after its previous sibling: an edge its binders put
     * outside those bounds is moved to the nearest bound, so the tree stays well formed.
     */
    @Override
    public ASTNode getTreeBuilt() {
        int size = events.size();
        if (size < 2 || !(events.get(0) instanceof MarkerImpl) || events.get(size - 1) != ((MarkerImpl) events.get(0)).doneEvent) {
            throw new IllegalStateException("the first marker must be the root, done last");
        }
        AstNode.Tree tree = new AstNode.Tree(text, definition);
        Deque<AstNode> open = new ArrayDeque<>();
        Deque<MarkerImpl> openMarkers = new ArrayDeque<>();
        AstNode root = null;
        int token = 0;
        int last = 0;
        for (Object event : events) {
            int at;
            if (event instanceof MarkerImpl) {
                MarkerImpl marker = (MarkerImpl) event;
                if (marker.doneEvent == null) {
                    throw new IllegalStateException("marker at offset " + starts[marker.start] + " is not done");
                }
                if (openMarkers.isEmpty()) {
                    marker.edgeStart = 0;
                    marker.edgeEnd = count;
                } else {
                    placeEdges(marker);
                    int high = openMarkers.peek().edgeEnd;
                    marker.edgeStart = Math.max(last, Math.min(marker.edgeStart, high));
                    marker.edgeEnd = Math.max(marker.edgeStart, Math.min(marker.edgeEnd, high));
                }
                at = marker.edgeStart;
            } else {
                at = ((Done) event).marker.edgeEnd;
            }
            for (; token < at; token++) {
                open.peek().add(new AstNode(tree, types[token], true, starts[token], starts[token + 1], null));
            }
            if (event instanceof MarkerImpl) {
                MarkerImpl marker = (MarkerImpl) event;
                AstNode node = new AstNode(tree, marker.type, false, starts[at], -1, marker.errorMessage);
                if (root == null) {
                    root = node;
                } else {
                    open.peek().add(node);
                }
                open.push(node);
                openMarkers.push(marker);
            } else {
                if (openMarkers.pop() != ((Done) event).marker) {
                    throw new IllegalStateException("markers are not done in nesting order");
                }
                open.pop().close(starts[at]);
            }
            last = at;
        }
        return root;
    }

    private static final class Done {
        final MarkerImpl marker;

        Done(MarkerImpl marker) {
            this.marker = marker;
        }
    }

    private final class MarkerImpl implements Marker, LighterASTNode {
        /** Token index of the first significant token, or count at the end. */
        final int start;
        /** The raw cursor when the marker was done. */
        int end;
        IElementType type;
        String errorMessage;
        Done doneEvent;
        WhitespacesAndCommentsBinder left = WhitespacesBinders.DEFAULT_LEFT_BINDER;
        WhitespacesAndCommentsBinder right = WhitespacesBinders.DEFAULT_RIGHT_BINDER;
        int edgeStart;
        int edgeEnd;

        MarkerImpl(int start) {
            this.start = start;
        }

        @Override
        public Marker precede() {
            MarkerImpl marker = new MarkerImpl(start);
            events.add(events.lastIndexOf(this), marker);
            return marker;
        }

        @Override
        public void drop() {
            events.remove(events.lastIndexOf(this));
        }

        @Override
        public void rollbackTo() {
            List<Object> dropped = events.subList(events.lastIndexOf(this), events.size());
            if (latestDone != null && dropped.contains(latestDone.doneEvent)) {
                latestDone = null;
            }
            dropped.clear();
            pos = start;
        }

        @Override
        public void done(IElementType type) {
            this.type = type;
            end = pos;
            doneEvent = new Done(this);
            events.add(doneEvent);
            latestDone = this;
        }

        @Override
        public void error(String message) {
            errorMessage = message;
            done(TokenType.ERROR_ELEMENT);
        }

        @Override
        public void errorBefore(String message, Marker before) {
            errorMessage = message;
            type = TokenType.ERROR_ELEMENT;
            end = ((MarkerImpl) before).start;
            doneEvent = new Done(this);
            events.add(events.lastIndexOf(before), doneEvent);
            latestDone = this;
        }

        @Override
        public void setCustomEdgeTokenBinders(WhitespacesAndCommentsBinder left, WhitespacesAndCommentsBinder right) {
            if (left != null) {
                this.left = left;
            }
            if (right != null) {
                this.right = right;
            }
        }

        @Override
        public IElementType getTokenType() {
            return type;
        }

        @Override
        public int getStartOffset() {
            return starts[start];
        }

        @Override
        public int getEndOffset() {
            return starts[significantEnd(start, end)];
        }
    }
}
