/*
 * The host's core, standing in for the running IDE with one open project: it loads the plug-in
 * from plugin.xml, wires the stand-in platform's hooks to it (application and its light services,
 * file types, PSI manager, open projects, the plug-in's descriptor, notification groups, run
 * configuration types, the Settings dialog), and opens files as the IDE does: the file type by
 * extension or by the registered detectors, the PSI through the parser definition registered for
 * the file type's language, then every LSP integration provider told of the file. OFFSET
 * arguments are a character offset or LINE:COLUMN counted from 1. Application state lives in
 * configDir, saved there when the commands have run.
 */
package host

import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.lang.ParserDefinition
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.io.ByteSequence
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspClientManager
import com.intellij.platform.lsp.api.LspIntegrationProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.PsiFiles
import java.io.File
import java.net.URI
import java.net.URL
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** $TINTO_IDE_CONFIG, or ~/.config/tinto-ide. */
fun configDirectory(): Path =
    System.getenv("TINTO_IDE_CONFIG")?.let { Path.of(it) } ?: Path.of(System.getProperty("user.home"), ".config", "tinto-ide")

/** A file as opened: its virtual file and, for a file of a registered language, its PSI. */
class OpenedFile(val file: VirtualFile, val psi: PsiFile?)

class Host(projectDir: Path, val configDir: Path) {
    val registry = PluginRegistry.load()
    val project: Project = HostProject(projectDir.toAbsolutePath().normalize())
    val application = HostApplication(configDir)
    val fileTypes = HostFileTypes(registry)

    private val psiManager = object : PsiManager() {
        override fun getProject(): Project = this@Host.project

        override fun findFile(file: VirtualFile): PsiFile? = parse(file)
    }

    init {
        ApplicationManager.setApplication(application)
        FileTypeRegistry.setInstance(fileTypes)
        PsiManager.setInstances { psiManager }
        ProjectManager.setInstance(object : ProjectManager() {
            override fun getOpenProjects(): Array<Project> = arrayOf(project)
        })
        val pluginPath = pluginPath(registry.source)
        PluginManagerCore.addPlugin(object : IdeaPluginDescriptor {
            override fun getPluginId(): PluginId = PluginId.getId(registry.id)

            override fun getPluginPath(): Path = pluginPath
        })
        registry.extensions("com.intellij.notificationGroup").forEach {
            NotificationGroupManager.getInstance().registerNotificationGroup(NotificationGroup(it.attributes.getValue("id")))
        }
        ConfigurationTypeUtil.setRegisteredTypes { registry.instances<ConfigurationType>("com.intellij.configurationType") }
        ShowSettingsUtil.setInstance(HostSettingsUtil(registry))
    }

    /** Opens [path] (relative to the working directory) as the IDE does; see the file's header. */
    fun open(path: String): OpenedFile {
        val file = LocalFileSystem.getInstance().findFileByIoFile(File(path))
            ?: throw IllegalArgumentException("no such file: $path")
        val psi = parse(file)
        val clients = LspClientManager.getInstance(project)
        registry.instances<LspIntegrationProvider>("com.intellij.platform.lsp.integrationProvider").forEach {
            it.fileOpened(project, file, clients.clientStarter(it.javaClass))
        }
        return OpenedFile(file, psi)
    }

    /**
     * The PSI of [text], [file]'s content unless given, through the parser definition registered
     * for its file type's language, or null.
     */
    fun parse(file: VirtualFile, text: CharSequence = file.text()): PsiFile? {
        val language = (file.fileType as? LanguageFileType)?.language ?: return null
        val definition = registry.forLanguage<ParserDefinition>("com.intellij.lang.parserDefinition", language)
            .firstOrNull() ?: return null
        return PsiFiles.parse(definition, file.name, text, file, project)
    }
}

/** The file's content, read as UTF-8. */
fun VirtualFile.text(): String = inputStream.use { String(it.readAllBytes(), Charsets.UTF_8) }

/** [this] and everything below it, each element before its children. */
fun PsiElement.walk(): Sequence<PsiElement> = sequenceOf(this) + children.asSequence().flatMap { it.walk() }

/** The plug-in's jar, when plugin.xml was read from one ([source] is its URL), else null. */
fun pluginJar(source: URL): Path? =
    if (source.protocol == "jar") Path.of(URI(source.path.substringBefore("!/"))) else null

/**
 * The plug-in's install directory: <dir>/lib/<jar> gives <dir>; a classes directory, the install
 * layout the build makes beside it (tinto/).
 */
private fun pluginPath(source: URL): Path =
    pluginJar(source)?.parent?.parent ?: Path.of(source.toURI()).parent.parent.parent.resolve("tinto")

/** OFFSET as commands take it: a character offset, or LINE:COLUMN counted from 1. */
fun offset(text: CharSequence, arg: String): Int {
    val (line, column) = arg.split(':').map { it.toInt() }.let { if (it.size == 1) return it[0] else it }
    var start = 0
    repeat(line - 1) {
        start = text.indexOf('\n', start) + 1
        if (start == 0) throw IllegalArgumentException("no line $line")
    }
    return start + column - 1
}

/** [offset] as LINE:COLUMN, counted from 1. */
fun position(text: CharSequence, offset: Int): String {
    val lineStart = text.lastIndexOf('\n', offset - 1) + 1
    return "${text.substring(0, lineStart).count { it == '\n' } + 1}:${offset - lineStart + 1}"
}

class HostProject(private val dir: Path) : Project {
    override fun getBasePath(): String = dir.toString()

    override fun isDisposed(): Boolean = false

    override fun toString(): String = "project $dir"
}

/** The application: light services (@Service) are created on first use, a persistent one loaded from its storage. */
class HostApplication(val configDir: Path) : Application {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    override fun <T> getService(serviceClass: Class<T>): T =
        services.getOrPut(serviceClass) {
            serviceClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance().also { loadState(it!!, configDir) }
        } as T

    /** The services created so far that keep persistent state (@State). */
    fun persistentComponents(): List<Any> = services.values.filter { stateOf(it) != null }

    /** Writes the persistent services' state to their storage files, as the IDE saves its settings. */
    fun save() = saveStates(persistentComponents(), configDir)
}

/** File types from the registered fileType points by extension, else from the fileTypeDetector points. */
class HostFileTypes(private val registry: PluginRegistry) : FileTypeRegistry() {
    override fun getFileTypeByFile(file: VirtualFile): FileType? = match(file)?.first

    /** The file's type and how it was found ("extension to", "detector NAME"), or null. */
    fun match(file: VirtualFile): Pair<FileType, String>? {
        val extension = file.extension
        registry.extensions("com.intellij.fileType")
            .firstOrNull { extension != null && extension in it.attributes["extensions"].orEmpty().split(';') }
            ?.let { return it.instance as FileType to "extension $extension" }
        if (file.isDirectory) return null
        for (detector in registry.instances<FileTypeRegistry.FileTypeDetector>("com.intellij.fileTypeDetector")) {
            val bytes = file.inputStream.use { it.readNBytes(detector.desiredContentPrefixLength) }
            val text = if (0.toByte() in bytes) null else String(bytes, Charsets.UTF_8)
            detector.detect(file, Bytes, text)?.let { return it to "detector ${detector.javaClass.simpleName}" }
        }
        return null
    }

    /** The detectors' first bytes, which the plug-in's detector does not read (it reads the text). */
    private object Bytes : ByteSequence
}
