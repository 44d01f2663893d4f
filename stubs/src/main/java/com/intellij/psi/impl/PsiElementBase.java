/*
 * The stand-in platform's base of every PSI element (standing in for the IntelliJ platform's
 * chain of PSI base classes): an element over one syntax tree node, whose parent, children and
 * siblings are the PSI of the node's neighbours. Elements compare by identity.
 */
package com.intellij.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import java.util.ArrayList;
import java.util.List;

public abstract class PsiElementBase implements PsiElement, NavigationItem {
    private ASTNode myNode;

    protected PsiElementBase(ASTNode node) {
        myNode = node;
    }

    /** Attaches a file element, created before its tree, to the tree's root. */
    void setNode(ASTNode node) {
        myNode = node;
    }

    private static PsiElement psi(ASTNode node) {
        return node == null ? null : node.getPsi();
    }

    @Override
    public ASTNode getNode() {
        return myNode;
    }

    @Override
    public PsiElement getParent() {
        return psi(myNode.getTreeParent());
    }

    @Override
    public PsiElement[] getChildren() {
        List<PsiElement> children = new ArrayList<>();
        for (ASTNode child = myNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
            children.add(child.getPsi());
        }
        return children.toArray(new PsiElement[0]);
    }

    @Override
    public PsiElement getFirstChild() {
        return psi(myNode.getFirstChildNode());
    }

    @Override
    public PsiElement getNextSibling() {
        return psi(myNode.getTreeNext());
    }

    @Override
    public PsiElement getPrevSibling() {
        return psi(myNode.getTreePrev());
    }

    @Override
    public String getText() {
        return myNode.getText();
    }

    @Override
    public TextRange getTextRange() {
        return myNode.getTextRange();
    }

    @Override
    public int getTextOffset() {
        return myNode.getStartOffset();
    }

    @Override
    public int getTextLength() {
        return myNode.getTextLength();
    }

    @Override
    public PsiFile getContainingFile() {
        ASTNode root = myNode;
        while (root.getTreeParent() != null) {
            root = root.getTreeParent();
        }
        PsiElement psi = root.getPsi();
        return psi instanceof PsiFile ? (PsiFile) psi : null;
    }

    /** The node type's language, or for a language-neutral token (whitespace, errors) its parent's. */
    @Override
    public Language getLanguage() {
        Language language = myNode.getElementType().getLanguage();
        if (language != null) {
            return language;
        }
        PsiElement parent = getParent();
        return parent == null ? null : parent.getLanguage();
    }

    @Override
    public Project getProject() {
        PsiFile file = getContainingFile();
        return file == null ? null : file.getProject();
    }

    @Override
    public PsiElement findElementAt(int offset) {
        int at = myNode.getStartOffset() + offset;
        ASTNode node = myNode;
        if (at < node.getStartOffset() || at >= node.getStartOffset() + node.getTextLength()) {
            return null;
        }
        while (node.getFirstChildNode() != null) {
            ASTNode child = node.getFirstChildNode();
            while (at >= child.getStartOffset() + child.getTextLength()) {
                child = child.getTreeNext();
            }
            node = child;
        }
        return node.getPsi();
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public ItemPresentation getPresentation() {
        return null;
    }

    /** The stand-in has no editor to move to an element. */
    @Override
    public void navigate(boolean requestFocus) {
    }

    /**
     * In this stub, canNavigate and canNavigateToSource both always answer false. The IntelliJ
     * platform's PsiElementBase instead answers canNavigate by whether the element can be opened
     * in an editor, and canNavigateToSource by calling canNavigate.
     */
    @Override
    public boolean canNavigate() {
        return false;
    }

    @Override
    public boolean canNavigateToSource() {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + myNode.getElementType() + ")";
    }
}
