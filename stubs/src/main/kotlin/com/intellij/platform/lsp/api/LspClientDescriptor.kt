/*
 * Stand-in for the IDE's LSP client API: describes a language server for a project, which files it
 * serves, under which language id, with which customization, and the command line that starts it.
 */
package com.intellij.platform.lsp.api

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.customization.LspCustomization

abstract class LspClientDescriptor(val project: Project, val presentableName: String) {
    open val lspCustomization: LspCustomization = LspCustomization()

    abstract fun isSupportedFile(file: VirtualFile): Boolean

    abstract fun getLanguageId(file: VirtualFile): String

    @Throws(ExecutionException::class)
    abstract fun createCommandLine(): GeneralCommandLine
}
