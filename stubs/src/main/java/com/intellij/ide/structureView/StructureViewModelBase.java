/*
 * Stand-in for the IntelliJ platform's StructureViewModelBase: a structure view model over a file
 * and its editor, with a root node, the sorters set and the element classes that are suitable. An
 * element is suitable when it is an instance of one of those classes; the current editor element
 * is the innermost suitable element around the caret, below the file.
 */
package com.intellij.ide.structureView;

import com.intellij.ide.util.treeView.smartTree.Sorter;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class StructureViewModelBase implements StructureViewModel {
    private final PsiFile psiFile;
    private final Editor editor;
    private final StructureViewTreeElement root;
    private Sorter[] sorters = new Sorter[0];
    private Class<?>[] suitableClasses = new Class<?>[0];

    public StructureViewModelBase(PsiFile psiFile, Editor editor, StructureViewTreeElement root) {
        this.psiFile = psiFile;
        this.editor = editor;
        this.root = root;
    }

    public StructureViewModelBase withSorters(Sorter... sorters) {
        this.sorters = sorters;
        return this;
    }

    public StructureViewModelBase withSuitableClasses(Class<?>... classes) {
        this.suitableClasses = classes;
        return this;
    }

    protected boolean isSuitable(PsiElement element) {
        for (Class<?> suitable : suitableClasses) {
            if (suitable.isInstance(element)) {
                return true;
            }
        }
        return false;
    }

    public PsiFile getPsiFile() {
        return psiFile;
    }

    public Editor getEditor() {
        return editor;
    }

    @Override
    public Object getCurrentEditorElement() {
        if (editor == null) {
            return null;
        }
        PsiElement element = psiFile.findElementAt(editor.getCaretModel().getOffset());
        while (element != null && !(element instanceof PsiFile)) {
            if (isSuitable(element)) {
                return element;
            }
            element = element.getParent();
        }
        return null;
    }

    @Override
    public StructureViewTreeElement getRoot() {
        return root;
    }

    @Override
    public Sorter[] getSorters() {
        return sorters;
    }
}
