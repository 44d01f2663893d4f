/*
 * Stand-in for the IntelliJ platform's PsiStructureViewFactory: gives the structure view builder
 * for a file.
 */
package com.intellij.lang;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.psi.PsiFile;

public interface PsiStructureViewFactory {
    StructureViewBuilder getStructureViewBuilder(PsiFile psiFile);
}
