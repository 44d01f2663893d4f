/*
 * Starts the Tinto language server when a Tinto file is opened, but only after the server
 * executable has been located, and passes each lookup result to the reporter. The widget item ties
 * the running client to the Tinto icon and the Tinto settings page.
 */
package tf.bop.tinto.intellij

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspClient
import com.intellij.platform.lsp.api.LspIntegrationProvider
import com.intellij.platform.lsp.api.lsWidget.LspClientWidgetItem
import com.intellij.util.EnvironmentUtil

/**
 * The parameters default to the current paths, the PATH environment variable and the shared
 * reporter, and other sources can be passed in instead.
 */
internal class TintoLspIntegrationProvider(
  private val paths: () -> TintoPaths = ::currentPaths,
  private val searchPath: () -> String? = { EnvironmentUtil.getValue("PATH") },
  private val reporter: TintoReporter = TintoReporter.shared,
) : LspIntegrationProvider {

  override fun fileOpened(project: Project, file: VirtualFile, clientStarter: LspIntegrationProvider.LspClientStarter) {
    if (!isTintoFile(file)) return
    val descriptor = TintoLspClientDescriptor(project, paths, searchPath)
    // A new descriptor is built and located every time a Tinto file is opened. The reporter
    // receives the Missing result, or null for any other outcome, and only a Found result starts
    // the client.
    val resolved = descriptor.locate()
    reporter.update(project, resolved as? Missing)
    if (resolved is Found) clientStarter.ensureClientStarted(descriptor)
  }

  override fun createWidgetItem(lspClient: LspClient, currentFile: VirtualFile?): LspClientWidgetItem =
    LspClientWidgetItem(lspClient, currentFile, TintoIcons.FILE, TintoConfigurable::class.java)
}
