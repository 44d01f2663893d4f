/*
 * Stand-in for the IntelliJ platform's PsiDirectory: a directory of the project, as new files are
 * created in it.
 */
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiDirectory {
    String getName();

    VirtualFile getVirtualFile();
}
