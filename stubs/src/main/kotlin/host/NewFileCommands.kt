/*
 * The host's commands for new files and for what the plug-in ships beside its code, each through
 * what plugin.xml registers: new (the New menu's action, with the IDE's template machinery
 * creating the file from the plug-in's internal file templates, fileTemplates/internal/NAME[.EXT].ft),
 * bundles (the TextMate bundle providers' bundles, and whether each path holds a bundle: a
 * package.json whose grammars exist) and format-on-save (the file types formatted on save by
 * default).
 */
package host

import com.google.gson.JsonParser
import com.intellij.codeInsight.actions.onSave.FormatOnSaveOptionsBase
import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.actions.CreateFileFromTemplateDialog
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import java.io.File
import java.net.URL
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.Icon
import kotlin.io.path.name
import org.jetbrains.plugins.textmate.api.TextMateBundleProvider

fun newFile(host: Host, args: List<String>) {
    if (args.size != 3) throw IllegalArgumentException("usage: new DIR NAME KIND")
    val (dirArg, name, kind) = args
    val dir = LocalFileSystem.getInstance().findFileByIoFile(File(dirArg))?.takeIf { it.isDirectory }
        ?: throw IllegalArgumentException("no such directory: $dirArg")
    val action = host.registry.actions.filter { "NewGroup" in it.groups }.map { it.instance }
        .filterIsInstance<CreateFileFromTemplateAction>().firstOrNull()
        ?: throw IllegalArgumentException("no new-file action in the New menu")
    val templates = internalTemplates(host.registry)
    CreateFileFromTemplateAction.setFileCreator { fileName, template, target -> createFile(host, fileName, template as Template, target) }
    val dialog = Dialog(name, kind, templates)
    val psi = action.createFromNewMenu(host.project, object : PsiDirectory {
        override fun getName(): String = dir.name

        override fun getVirtualFile(): VirtualFile = dir
    }, dialog)
    println("${dialog.title}: ${dialog.kinds.joinToString { "${it.first} (${it.second})" }}")
    if (psi == null) return println("no file created" + if (name.isBlank()) ": the name is empty" else "")
    val match = host.fileTypes.match(psi.virtualFile)
    val created = Path.of(dirArg).resolve(Path.of(dir.path).relativize(Path.of(psi.virtualFile.path)))
    println("created $created from ${dialog.getTemplate().name}: ${match?.let { "${it.first.name} (${it.second})" } ?: "no registered file type"}")
    if (psi.text.isEmpty()) println("  (empty)") else psi.text.removeSuffix("\n").lines().forEach { println("  $it") }
}

fun bundles(host: Host, args: List<String>) {
    if (args.isNotEmpty()) throw IllegalArgumentException("usage: bundles")
    println("plug-in ${host.registry.id} at ${PluginManagerCore.getPlugin(PluginId.getId(host.registry.id))?.pluginPath}")
    for (provider in host.registry.instances<TextMateBundleProvider>("com.intellij.textmate.bundleProvider")) {
        println("${provider.javaClass.simpleName}:")
        provider.bundles.forEach { println("  ${it.name} ${it.path}: ${bundleAt(it.path)}") }
    }
}

fun formatOnSave(host: Host, args: List<String>) {
    if (args.isNotEmpty()) throw IllegalArgumentException("usage: format-on-save")
    for (provider in host.registry.instances<FormatOnSaveOptionsBase.DefaultsProvider>("com.intellij.formatOnSaveOptions.defaultsProvider")) {
        println("${provider.javaClass.simpleName}: ${provider.fileTypesFormattedOnSaveByDefault.joinToString { it.name }}")
    }
}

/** An internal file template: its name, the extension of the files made from it (may be empty), its text. */
private class Template(private val templateName: String, val extension: String, val text: String) : FileTemplate {
    override fun getName(): String = templateName
}

/** The New File dialog: the action fills in title and kinds; the host has typed [typed] and picks [kind]. */
private class Dialog(private val typed: String, private val kind: String, private val templates: Map<String, Template>) :
    CreateFileFromTemplateAction.NewFileDialog {
    var title = ""
    val kinds = mutableListOf<Pair<String, String>>()

    override fun setTitle(title: String): CreateFileFromTemplateDialog.Builder = apply { this.title = title }

    override fun addKind(kind: String, icon: Icon?, templateName: String): CreateFileFromTemplateDialog.Builder =
        apply { kinds += kind to templateName }

    override fun getName(): String = typed

    override fun getTemplate(): FileTemplate {
        val templateName = kinds.firstOrNull { it.first == kind }?.second
            ?: throw IllegalArgumentException("no kind $kind; kinds: ${kinds.joinToString { it.first }}")
        return templates[templateName] ?: throw IllegalArgumentException("no internal file template $templateName")
    }
}

/** The internal file templates plugin.xml registers, read from the plug-in's fileTemplates/internal. */
private fun internalTemplates(registry: PluginRegistry): Map<String, Template> {
    val names = registry.extensions("com.intellij.internalFileTemplate").map { it.attributes.getValue("name") }
    return inPlugin(registry.source) { root ->
        Files.list(root.resolve("fileTemplates/internal")).use { it.toList() }.map { file ->
            val base = file.name.removeSuffix(".ft")
            Template(base.substringBeforeLast('.'), base.substringAfterLast('.', ""), Files.readString(file))
        }.filter { it.name in names }.associateBy { it.name }
    }
}

/** [read] on the root of the plug-in's jar, or of the classes directory plugin.xml was read from. */
private fun <T> inPlugin(source: URL, read: (Path) -> T): T =
    pluginJar(source)?.let { jar -> FileSystems.newFileSystem(jar).use { read(it.getPath("/")) } }
        ?: read(Path.of(source.toURI()).parent.parent)

/**
 * The template machinery: [name] gets the template's extension unless it has it, and the file the
 * template's text; the folders a name such as `sub/inner` names are made when missing.
 */
private fun createFile(host: Host, name: String, template: Template, dir: PsiDirectory): PsiFile? {
    val fileName = if (template.extension.isEmpty() || name.endsWith(".${template.extension}")) name else "$name.${template.extension}"
    val file = File(dir.virtualFile.path, fileName)
    if (file.exists()) throw IllegalArgumentException("${file.path} already exists")
    file.parentFile.mkdirs()
    file.writeText(template.text)
    return host.parse(LocalFileSystem.getInstance().findFileByIoFile(file)!!)
}

/** Whether [path] holds a bundle: a package.json naming grammars that all exist; what they are. */
private fun bundleAt(path: Path): String {
    val manifest = path.resolve("package.json")
    if (!Files.isRegularFile(manifest)) return "no bundle (no package.json)"
    val grammars = JsonParser.parseString(Files.readString(manifest)).asJsonObject
        .getAsJsonObject("contributes")?.getAsJsonArray("grammars")?.map { path.resolve(it.asJsonObject["path"].asString).normalize() }
    if (grammars.isNullOrEmpty()) return "no bundle (package.json names no grammar)"
    grammars.firstOrNull { !Files.isRegularFile(it) }?.let { return "no bundle (no ${path.relativize(it)})" }
    return "bundle, " + grammars.joinToString { file ->
        val grammar = JsonParser.parseString(Files.readString(file)).asJsonObject
        "grammar ${grammar["scopeName"].asString} (${path.relativize(file)}) for file types ${grammar["fileTypes"]}"
    }
}
