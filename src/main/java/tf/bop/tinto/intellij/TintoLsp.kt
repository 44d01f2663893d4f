/*
 * Shared helpers for the plugin: telling the user that the server could not be found, restarting
 * Tinto clients in every open project, and checking whether a project has a live Tinto client.
 */
package tf.bop.tinto.intellij

import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.text.StringUtil
import com.intellij.platform.lsp.api.LspClientManager
import com.intellij.platform.lsp.api.LspServerState

/**
 * The notification group is looked up by this ID, and the same string is used as the notification
 * title.
 */
const val NOTIFICATION_GROUP = "Tinto"

internal fun notifyMissing(project: Project, missing: Missing) {
  // The message and the detail go to the log joined by a space, with empty parts dropped. For
  // example, message "not found" with an empty detail logs just "not found".
  Logger.getInstance(TintoReporter::class.java).info(listOf(missing.message, missing.detail).filter { it.isNotEmpty() }.joinToString(" "))
  // Only the message is shown, XML-escaped because notification content is rendered as markup. The
  // action opens the Tinto settings page for this project.
  NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATION_GROUP).createNotification(NOTIFICATION_GROUP, StringUtil.escapeXmlEntities(missing.message), NotificationType.ERROR).addAction(NotificationAction.createSimple("Set the path of tinto") { ShowSettingsUtil.getInstance().showSettingsDialog(project, TintoConfigurable::class.java) }).notify(project)
}

fun restartTintoClients() {
  // Affects only clients started by TintoLspIntegrationProvider, in every open project.
  ProjectManager.getInstance().openProjects.forEach { project -> LspClientManager.getInstance(project).stopAndRestartClientsIfNeeded(TintoLspIntegrationProvider::class.java) }
}

/**
 * A client that is still Initializing counts as running, so a server that is starting up already
 * makes this return true.
 */
fun tintoServerRunning(project: Project): Boolean =
  LspClientManager.getInstance(project).getClients(TintoLspIntegrationProvider::class.java).any { it.state == LspServerState.Running || it.state == LspServerState.Initializing }
