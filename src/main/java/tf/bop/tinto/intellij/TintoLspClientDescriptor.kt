/*
 * Tells the IDE's LSP support which files the Tinto language server handles and how to start it
 * for a project. The path settings and the PATH lookup are passed in as lambdas and read again on
 * every locate call, so each server start uses current values. createCommandLine turns the result
 * into `<command> lsp` with the found environment.
 */
package tf.bop.tinto.intellij

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.ProjectWideLspClientDescriptor
import com.intellij.platform.lsp.api.customization.LspCustomization
import com.intellij.util.EnvironmentUtil

/**
 * Launches the `tinto` language server (`tinto lsp`) for the Tinto files of a project.
 */
class TintoLspClientDescriptor(
    project: Project,
    private val paths: () -> TintoPaths = { currentPaths() },
    private val searchPath: () -> String? = { EnvironmentUtil.getValue("PATH") },
) : ProjectWideLspClientDescriptor(project, "Tinto") {

    override val lspCustomization: LspCustomization = TintoLspCustomization()

    override fun isSupportedFile(file: VirtualFile): Boolean = isTintoFile(file)

    override fun getLanguageId(file: VirtualFile): String = "tinto"

    // A Missing result throws an ExecutionException with its message instead of building a command
    // line, so the server is not launched.
    override fun createCommandLine(): GeneralCommandLine =
        when (val found = locate()) {
            is Found -> GeneralCommandLine(found.command, "lsp").withEnvironment(found.environment)
            is Missing -> throw ExecutionException(found.message)
        }

    /** Locates the `tinto` executable, starting from the first project root. */
    fun locate(): Located =
        locateTinto(
            paths = paths(),
            searchPath = searchPath(),
            home = System.getProperty("user.home"),
            projectDirectory = roots.firstOrNull()?.path,
        )
}
