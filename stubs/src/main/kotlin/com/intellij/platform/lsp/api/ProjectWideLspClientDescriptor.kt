/*
 * Stand-in for the IDE's LSP client API: a language server description for a whole project, one
 * server for all its files, rooted at the project's base directory.
 */
package com.intellij.platform.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

abstract class ProjectWideLspClientDescriptor(project: Project, presentableName: String) :
    LspClientDescriptor(project, presentableName) {
    /** The project's base directory; none when the project has no base path. */
    open val roots: Array<VirtualFile>
        get() =
            listOfNotNull(project.basePath?.let { LocalFileSystem.getInstance().findFileByIoFile(File(it)) })
                .toTypedArray()
}
