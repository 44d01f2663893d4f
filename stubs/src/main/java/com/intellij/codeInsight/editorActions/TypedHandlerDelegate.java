/*
 * Stand-in for the IntelliJ platform's TypedHandlerDelegate: hooks into typing, before a character
 * is inserted (checkAutoPopup) and after (charTyped). CONTINUE lets the other handlers run too.
 */
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public abstract class TypedHandlerDelegate {
    public enum Result {
        CONTINUE
    }

    public Result checkAutoPopup(char charTyped, Project project, Editor editor, PsiFile file) {
        return Result.CONTINUE;
    }

    public Result charTyped(char c, Project project, Editor editor, PsiFile file) {
        return Result.CONTINUE;
    }
}
