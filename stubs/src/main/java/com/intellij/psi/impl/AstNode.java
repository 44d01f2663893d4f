/*
 * The stand-in platform's syntax tree node (standing in for the IntelliJ platform's leaf and
 * composite tree elements): a token leaf, a composite made from a done marker, or an error node
 * that keeps its message. Nodes of one tree share the file's text and parser definition; each
 * node creates its PSI element once, on first use.
 */
package com.intellij.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import java.util.ArrayList;
import java.util.List;

public final class AstNode implements ASTNode {
    /** What the nodes of one tree share. */
    static final class Tree {
        final String text;
        final ParserDefinition definition;

        Tree(String text, ParserDefinition definition) {
            this.text = text;
            this.definition = definition;
        }
    }

    private final Tree tree;
    private final IElementType type;
    private final String errorMessage;
    private final List<AstNode> children;
    private final int start;
    private int end;
    private AstNode parent;
    private int index;
    private PsiElement psi;

    /** A leaf when [leaf], else a composite whose end is set when it is closed. */
    AstNode(Tree tree, IElementType type, boolean leaf, int start, int end, String errorMessage) {
        this.tree = tree;
        this.type = type;
        this.children = leaf ? null : new ArrayList<>();
        this.start = start;
        this.end = end;
        this.errorMessage = errorMessage;
    }

    void add(AstNode child) {
        child.parent = this;
        child.index = children.size();
        children.add(child);
    }

    void close(int end) {
        this.end = end;
    }

    void setFile(PsiFile file) {
        psi = file;
    }

    String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public IElementType getElementType() {
        return type;
    }

    @Override
    public String getText() {
        return tree.text.substring(start, end);
    }

    @Override
    public TextRange getTextRange() {
        return new TextRange(start, end);
    }

    @Override
    public int getStartOffset() {
        return start;
    }

    @Override
    public int getTextLength() {
        return end - start;
    }

    @Override
    public ASTNode getTreeParent() {
        return parent;
    }

    @Override
    public ASTNode getTreeNext() {
        return parent != null && index + 1 < parent.children.size() ? parent.children.get(index + 1) : null;
    }

    @Override
    public ASTNode getTreePrev() {
        return parent != null && index > 0 ? parent.children.get(index - 1) : null;
    }

    @Override
    public ASTNode getFirstChildNode() {
        return children == null || children.isEmpty() ? null : children.get(0);
    }

    @Override
    public ASTNode[] getChildren(TokenSet filter) {
        if (children == null) {
            return new ASTNode[0];
        }
        List<ASTNode> found = new ArrayList<>();
        for (AstNode child : children) {
            if (filter == null || filter.contains(child.type)) {
                found.add(child);
            }
        }
        return found.toArray(new ASTNode[0]);
    }

    @Override
    public ASTNode findChildByType(IElementType type) {
        if (children != null) {
            for (AstNode child : children) {
                if (child.type == type) {
                    return child;
                }
            }
        }
        return null;
    }

    @Override
    public ASTNode findChildByType(TokenSet types) {
        if (children != null) {
            for (AstNode child : children) {
                if (types.contains(child.type)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * The file for the root of a parsed file, an error element for an error node, a comment or
     * plain leaf element for a token, and what the parser definition creates for a composite.
     */
    @Override
    public synchronized PsiElement getPsi() {
        if (psi == null) {
            if (type == TokenType.ERROR_ELEMENT) {
                psi = new PsiErrorElementImpl(this);
            } else if (children == null) {
                psi = tree.definition.getCommentTokens().contains(type) ? new PsiCommentImpl(this) : new LeafPsiElement(this);
            } else {
                psi = tree.definition.createElement(this);
            }
        }
        return psi;
    }

    @Override
    public String toString() {
        return type + getTextRange().toString();
    }
}
