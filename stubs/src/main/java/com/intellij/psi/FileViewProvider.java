/*
 * Stand-in for the IntelliJ platform's FileViewProvider: what a PSI file was built from (its
 * virtual file and text) and the PSI manager it belongs to.
 */
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface FileViewProvider {
    VirtualFile getVirtualFile();

    CharSequence getContents();

    /** The project's PSI manager, or null for a file parsed without a project. */
    PsiManager getManager();
}
