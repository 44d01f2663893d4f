/*
 * Stand-in for the IntelliJ platform's PsiFileBase: the base of a language's PSI file. The file is
 * created before its tree and attached to the tree's root once parsed; its name is its virtual
 * file's.
 */
package com.intellij.extapi.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.PsiElementBase;

public abstract class PsiFileBase extends PsiElementBase implements PsiFile {
    private final FileViewProvider viewProvider;
    private final Language language;

    protected PsiFileBase(FileViewProvider viewProvider, Language language) {
        super(null);
        this.viewProvider = viewProvider;
        this.language = language;
    }

    @Override
    public abstract FileType getFileType();

    @Override
    public String getName() {
        return viewProvider.getVirtualFile().getName();
    }

    @Override
    public VirtualFile getVirtualFile() {
        return viewProvider.getVirtualFile();
    }

    @Override
    public FileViewProvider getViewProvider() {
        return viewProvider;
    }

    @Override
    public Language getLanguage() {
        return language;
    }

    @Override
    public Project getProject() {
        PsiManager manager = viewProvider.getManager();
        return manager == null ? null : manager.getProject();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + getName();
    }
}
