/*
 * Stand-in for the IntelliJ platform's TemplateActionContext: where a live template would be
 * inserted, the file and the offset.
 */
package com.intellij.codeInsight.template;

import com.intellij.psi.PsiFile;

public final class TemplateActionContext {
    private final PsiFile file;
    private final int startOffset;

    public TemplateActionContext(PsiFile file, int startOffset) {
        this.file = file;
        this.startOffset = startOffset;
    }

    public PsiFile getFile() {
        return file;
    }

    public int getStartOffset() {
        return startOffset;
    }
}
