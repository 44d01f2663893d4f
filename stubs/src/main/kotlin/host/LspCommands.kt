/*
 * The host's commands for the settings page and the language server, each through what plugin.xml
 * registers: settings (opens the registered Settings page as the IDE does, fills its fields by
 * their labels, applies; prints what is stored and the clients restarted), open (opens a file,
 * which tells every LSP integration provider; prints the language server started, or the
 * notification shown and what its action does) and lsp (what a client's LSP customization answers
 * for a file, a semantic token's colour, an inlay hint as shown). HostSettingsUtil stands in for
 * the Settings dialog the IDE opens on a page.
 */
package host

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.lang.Language
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspClient
import com.intellij.platform.lsp.api.LspClientManager
import com.intellij.platform.lsp.api.LspIntegrationProvider
import com.intellij.platform.lsp.api.customization.LspFoldingRangeDisabled
import com.intellij.platform.lsp.api.customization.LspGoToTypeDefinitionSupport
import com.intellij.platform.lsp.api.customization.LspSignatureHelpSupport
import com.intellij.platform.lsp.api.customization.LspWorkspaceSymbolSupport
import com.intellij.psi.PsiFile
import java.awt.Component
import java.awt.Container
import java.lang.reflect.Proxy
import javax.swing.JComponent
import javax.swing.JLabel
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.jsonrpc.messages.Either

private const val CONFIGURABLES = "com.intellij.applicationConfigurable"
private const val LSP_PROVIDERS = "com.intellij.platform.lsp.integrationProvider"

/** A settings page's place in the Settings dialog, from its plugin.xml entry: "Settings | Tools | Tinto". */
private fun place(entry: Extension): String =
    "Settings | ${entry.attributes["parentId"].orEmpty().replaceFirstChar { it.uppercase() }} | ${entry.attributes["displayName"]}"

/** The Settings dialog: opening it on a page prints the page's place and class. */
class HostSettingsUtil(private val registry: PluginRegistry) : ShowSettingsUtil() {
    override fun showSettingsDialog(project: Project?, configurableClass: Class<out Configurable>) {
        val entry = registry.extensions(CONFIGURABLES).first { it.attributes["instance"] == configurableClass.name }
        println("Settings dialog opened on ${place(entry)} (${configurableClass.name})")
    }
}

/** The form fields the settings command fills, by option, found by these labels. */
private val FIELDS = linkedMapOf("--tinto" to "tinto executable:", "--go" to "go executable:")

fun settings(host: Host, args: List<String>) {
    val usage = "settings [--tinto P] [--go P]"
    if (args.size % 2 != 0 || args.chunked(2).any { it[0] !in FIELDS }) throw IllegalArgumentException("usage: $usage")
    val values = args.chunked(2).associate { it[0] to it[1] }
    val entry = host.registry.extensions(CONFIGURABLES).singleOrNull { place(it) == "Settings | Tools | Tinto" }
        ?: return println("no page registered at Settings | Tools | Tinto")
    val configurable = entry.instance as Configurable
    println("page: ${place(entry)} (${configurable.displayName})")
    val before = clients(host)
    val form = configurable.createComponent()
    configurable.reset()
    for ((option, label) in FIELDS) {
        val field = form.labelled(label)
        println("  ${quote(label)} ${quote(field.text)}" + (values[option]?.let { " typed ${quote(it)}" } ?: ""))
        values[option]?.let { field.text = it }
    }
    val modified = configurable.isModified
    println("modified: $modified")
    if (modified) configurable.apply()
    configurable.disposeUIResources()
    for (component in host.application.persistentComponents()) {
        val stored = stateValues(component).entries.joinToString { (name, value) -> "$name ${value?.let { quote("$it") } ?: "unset"}" }
        println("stored in ${stateOf(component)!!.storages.first().value}: $stored")
    }
    val restarted = clients(host).filter { (client, process) -> client in before && before[client] !== process }
    if (restarted.isEmpty()) println("clients restarted: none")
    restarted.keys.forEach { println("client restarted: ${command(it)}, environment added: ${environment(it)} (${it.state})") }
}

/** The text field that the label [text] is for, searched through the whole form. */
private fun Container.labelled(text: String): TextFieldWithBrowseButton =
    labelledFields()[text] as? TextFieldWithBrowseButton ?: throw IllegalStateException("no field labelled ${quote(text)} in the form")

/** The form's labelled fields in order, by their label's text, searched through the whole form. */
fun Container.labelledFields(): Map<String, JComponent> =
    descendants().filterIsInstance<JLabel>().filter { it.labelFor != null }.associate { it.text to it.labelFor as JComponent }

private fun Container.descendants(): Sequence<Component> =
    components.asSequence().flatMap { sequenceOf(it) + ((it as? Container)?.descendants() ?: emptySequence()) }

/** Every LSP client of the open projects, through every registered provider, with its process. */
private fun clients(host: Host): Map<LspClient, Process?> =
    ProjectManager.getInstance().openProjects.flatMap { project ->
        host.registry.instances<LspIntegrationProvider>(LSP_PROVIDERS).flatMap { LspClientManager.getInstance(project).getClients(it.javaClass) }
    }.associateWith { it.process }

/** The client's command line, as started. */
private fun command(client: LspClient): String =
    client.commandLine?.commandLineList?.joinToString(" ") ?: "(no command line)"

/** The variables the client's command line adds to the environment. */
private fun environment(client: LspClient): String =
    client.commandLine?.environment.orEmpty().entries.joinToString(" ").ifEmpty { "none" }

fun open(host: Host, args: List<String>) {
    val path = args.only("open FILE")
    val before = clients(host)
    val shown = mutableListOf<Notification>()
    Notification.setListener { shown += it }
    val opened = try {
        host.open(path)
    } finally {
        Notification.setListener(null)
    }
    for (notification in shown) {
        for (action in notification.actions) {
            print("  running the action: ")
            (action as NotificationAction).actionPerformed(notification)
        }
    }
    val started = clients(host).keys.filter { it !in before }
    if (started.isEmpty()) println("${opened.file.name}: no language server started")
    for (client in started) {
        println("${opened.file.name}: language server started: ${command(client)}")
        println("  environment added: ${environment(client)}")
        println("  state: ${client.state}")
        val provider = host.registry.instances<LspIntegrationProvider>(LSP_PROVIDERS).first { it.javaClass == client.providerClass }
        val item = provider.createWidgetItem(client, opened.file)
        println("  widget item: " + (item?.let { "icon ${it.icon}, settings page ${it.settingsPageClass.name}" } ?: "none"))
    }
}

/** The language the IDE gives a file that no plug-in claims. */
private object PlainTextLanguage : Language("TEXT")

/** The PSI of a file of no registered language, as the IDE has it: plain text, with its name and file. */
private fun plainText(file: VirtualFile): PsiFile =
    Proxy.newProxyInstance(PsiFile::class.java.classLoader, arrayOf(PsiFile::class.java)) { proxy, method, arguments ->
        when (method.name) {
            "getLanguage" -> PlainTextLanguage
            "getName" -> file.name
            "getVirtualFile" -> file
            "toString" -> "plain text ${file.name}"
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === arguments[0]
            else -> throw UnsupportedOperationException("plain text PSI has no ${method.name}")
        }
    } as PsiFile

fun lsp(host: Host, args: List<String>) {
    val usage = "lsp FILE [--token TYPE MODIFIER...] [--inlay LABEL LEFT RIGHT]"
    val path = args.firstOrNull()?.takeIf { !it.startsWith("--") } ?: throw IllegalArgumentException("usage: $usage")
    val token = args.indexOf("--token").takeIf { it > 0 }?.let { start ->
        args.drop(start + 1).takeWhile { it != "--inlay" }.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("usage: $usage")
    }
    val inlay = args.indexOf("--inlay").takeIf { it > 0 }?.let { start ->
        args.drop(start + 1).take(3).takeIf { it.size == 3 } ?: throw IllegalArgumentException("usage: $usage")
    }
    val opened = host.open(path)
    val file = opened.file
    val psi = opened.psi ?: plainText(file)
    val clients = clients(host).keys
    if (clients.isEmpty()) return println("no language server client in the project")
    for (client in clients) {
        val customization = client.descriptor.lspCustomization
        println("${client.descriptor.presentableName} language server client (${client.state}), for ${file.name}:")
        println("  formatting by the server alone: ${customization.formattingCustomizer.shouldFormatThisFileExclusivelyByServer(file, false, false)}")
        println("  semantic tokens asked: ${customization.semanticTokensCustomizer.shouldAskServerForSemanticTokens(psi)}")
        println("  rename run: ${customization.renameCustomizer.shouldRunRename(psi)}")
        println("  document highlights asked: ${customization.documentHighlightsCustomizer.shouldAskServerForDocumentHighlights(psi)}")
        println("  code actions run: ${customization.codeActionsCustomizer.shouldRunRefactoring(psi)}")
        println("  inlay hints asked: ${customization.inlayHintCustomizer.shouldAskServerForInlayHints(file)}")
        println("  selection ranges asked: ${customization.selectionRangeCustomizer.shouldAskServerForSelectionRange(file)}")
        println("  folding ranges asked: ${if (customization.foldingRangeCustomizer === LspFoldingRangeDisabled) "never" else "yes"}")
        val symbols = customization.documentSymbolCustomizer
        println("  document symbols in the structure view: ${symbols.structureViewSupport}, in the breadcrumbs: ${symbols.breadcrumbsSupport}")
        println("  signature help: ${support(customization.signatureHelpCustomizer, LspSignatureHelpSupport::class.java)}")
        println("  type definition: ${support(customization.goToTypeDefinitionCustomizer, LspGoToTypeDefinitionSupport::class.java)}")
        println("  workspace symbols: ${support(customization.workspaceSymbolCustomizer, LspWorkspaceSymbolSupport::class.java)}")
        if (token != null) {
            val key = customization.semanticTokensCustomizer.getTextAttributesKey(token[0], token.drop(1))
            println("  semantic token ${token.joinToString(" ")}: ${key ?: "no colour"}")
        }
        if (inlay != null) {
            val (label, left, right) = inlay
            val hint = InlayHint(Position(0, 0), Either.forLeft(label))
            hint.paddingLeft = left.toBooleanStrictOrNull()
            hint.paddingRight = right.toBooleanStrictOrNull()
            val labels = List(2) {
                val displayed = customization.inlayHintCustomizer.shouldDisplayInlayHint(file, hint)
                "${if (displayed) "shown" else "hidden"} as ${shownLabel(hint)}"
            }
            println("  inlay hint ${quote(label)} padding left $left, right $right: ${labels[0]}; asked again: ${labels[1]}")
        }
    }
}

/** "default" for the platform's own support class, else the customizer's class. */
private fun support(customizer: Any, default: Class<*>): String =
    if (customizer.javaClass == default) "default" else "customized (${customizer.javaClass.name})"

/** The hint's label text in quotes, a thin space written as \u2009. */
private fun shownLabel(hint: InlayHint): String = quote(hint.label.left).replace("\u2009", "\\u2009")
