/*
 * Stand-in for the IntelliJ platform's PsiFile: the PSI root of a file.
 */
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
    String getName();

    VirtualFile getVirtualFile();

    FileViewProvider getViewProvider();

    FileType getFileType();
}
