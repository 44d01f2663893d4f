/*
 * The host's commands for the run jobs, each through the extensions plugin.xml registers: run (a
 * run configuration made from a file by the registered producers, or the one they recognise for
 * it, edited through its own settings editor, checked and run, its output shown in a console),
 * gutter (the run line markers, asked leaf by leaf) and console (the console filters' links in a
 * text). The console stands in for the IDE's run console: each line of output, then the links the
 * registered console filters find in it, at offsets counted from the console's start. The
 * project's run configurations live as long as the host, as the IDE's run manager keeps them.
 */
package host

import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.LazyRunConfigurationProducer
import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.filters.OpenFileHyperlinkInfo
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement
import java.util.WeakHashMap
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.text.JTextComponent

private const val RUN_USAGE = "run FILE [--mode run/test] [--path P] [--args A] [--dir D]"

/** Each option of run and the start of the editor's label for the field it sets. */
private val RUN_FIELDS = mapOf("--mode" to "Command", "--path" to "Script", "--args" to "Program arguments", "--dir" to "Working directory")

/** The run configurations of each project, as the run manager keeps them. */
private val runManager = WeakHashMap<Project, MutableList<RunConfiguration>>()

fun run(host: Host, args: List<String>) {
    val options = args.drop(1).chunked(2).associate { option ->
        if (option.size != 2 || option[0] !in RUN_FIELDS) throw IllegalArgumentException("usage: $RUN_USAGE")
        RUN_FIELDS.getValue(option[0]) to option[1]
    }
    val opened = host.open(args.firstOrNull() ?: throw IllegalArgumentException("usage: $RUN_USAGE"))
    val psi = opened.psi ?: return println("${opened.file.name}: not a file of a registered language")
    val configuration = fromContext(host, ConfigurationContext(psi))
        ?: return println("${opened.file.name}: no run configuration from this context")
    @Suppress("UNCHECKED_CAST")
    val editor = configuration.configurationEditor as SettingsEditor<RunConfiguration>
    editor.resetFrom(configuration)
    val fields = editor.component.labelledFields()
    if (options.isNotEmpty()) {
        options.forEach { (label, value) -> fields.entries.first { it.key.startsWith(label) }.value.setValue(value) }
        editor.applyTo(configuration)
        editor.resetFrom(configuration)
    }
    fields.forEach { (label, field) -> println("  $label ${quote(field.value())}") }
    try {
        configuration.checkConfiguration()
    } catch (e: RuntimeConfigurationException) {
        return println("check failed: ${e.message}")
    }
    val executor = Executor("Run")
    val handler = try {
        (configuration.getState(executor, ExecutionEnvironment(host.project, executor)) as CommandLineState).startProcess()
    } catch (e: ExecutionException) {
        return println("launch failed: ${e.message}")
    }
    println("console:")
    val console = Console(host)
    handler.addProcessListener(object : ProcessListener {
        override fun onTextAvailable(handler: ProcessHandler, text: String) = console.print(text)
    })
    handler.startNotify()
    handler.waitFor()
    console.flush()
}

/** The configuration a registered producer recognises for [context], else a new one a producer sets up, or null. */
private fun fromContext(host: Host, context: ConfigurationContext): RunConfiguration? {
    val producers = host.registry.instances<LazyRunConfigurationProducer<RunConfiguration>>("com.intellij.runConfigurationProducer")
    val configurations = runManager.getOrPut(host.project) { mutableListOf() }
    for (producer in producers) {
        val type = producer.configurationFactory.type
        configurations.firstOrNull { it.factory.type == type && producer.isConfigurationFromContext(it, context) }
            ?.let { println("configuration ${quote(it.name)} (existing, ${type.displayName})"); return it }
    }
    for (producer in producers) {
        val factory = producer.configurationFactory
        val configuration = factory.createTemplateConfiguration(host.project)
        if (producer.setupConfigurationFromContext(configuration, context, Ref<PsiElement>(context.psiLocation))) {
            configurations += configuration
            println("configuration ${quote(configuration.name)} (new, ${factory.type.displayName})")
            return configuration
        }
    }
    return null
}

/** Sets a field as a user would: types into a text field, picks the combo box entry named [value]. */
private fun JComponent.setValue(value: String) = when (this) {
    is TextFieldWithBrowseButton -> text = value
    is JTextComponent -> text = value
    is JComboBox<*> -> selectedItem = (0 until itemCount).map { getItemAt(it) }
        .firstOrNull { (it as? Enum<*>)?.name.equals(value, ignoreCase = true) || it.toString() == value }
        ?: throw IllegalArgumentException("no entry $value")
    else -> throw IllegalArgumentException("cannot fill a ${javaClass.simpleName}")
}

private fun JComponent.value(): String = when (this) {
    is TextFieldWithBrowseButton -> text
    is JTextComponent -> text
    is JComboBox<*> -> selectedItem.toString()
    else -> javaClass.simpleName
}

/** The console a run's output is shown in; see the file's header. */
class Console(host: Host) {
    private val filters = host.registry.instances<ConsoleFilterProvider>("com.intellij.consoleFilterProvider")
        .flatMap { it.getDefaultFilters(host.project).asList() }
    private val text = StringBuilder()
    private var lineStart = 0
    var links = 0
        private set

    fun print(output: String) {
        text.append(output)
        var newline = text.indexOf("\n", lineStart)
        while (newline >= 0) {
            line(newline + 1)
            newline = text.indexOf("\n", lineStart)
        }
    }

    /** Shows the last line when it has no line break. */
    fun flush() {
        if (lineStart < text.length) line(text.length)
    }

    private fun line(end: Int) {
        val line = text.substring(lineStart, end)
        lineStart = end
        println("  ${line.removeSuffix("\n")}")
        for (item in filters.mapNotNull { it.applyFilter(line, end) }.flatMap { it.resultItems }) {
            val (start, stop) = item.highlightStartOffset to item.highlightEndOffset
            println("    link $start..$stop ${quote(text.substring(start, stop))} -> ${describe(item.hyperlinkInfo)}")
            links++
        }
    }

    private fun describe(link: HyperlinkInfo?): String = when (link) {
        is OpenFileHyperlinkInfo -> "${link.virtualFile.path}:${link.documentLine + 1}:${link.documentColumn + 1}"
        else -> link?.javaClass?.simpleName ?: "nothing"
    }
}

fun console(host: Host, args: List<String>) {
    val console = Console(host)
    console.print(args.only("console TEXT"))
    console.flush()
    if (console.links == 0) println("no links")
}

fun gutter(host: Host, args: List<String>) {
    val opened = host.open(args.only("gutter FILE"))
    val psi = opened.psi ?: return println("${opened.file.name}: not a file of a registered language")
    val contributors = host.registry.forLanguage<RunLineMarkerContributor>("com.intellij.runLineMarkerContributor", psi.language)
    val text = psi.text
    val markers = psi.walk().filter { it.firstChild == null }.flatMap { leaf -> contributors.mapNotNull { it.getInfo(leaf) }.map { leaf to it } }.toList()
    markers.forEach { (leaf, info) -> println("${position(text, leaf.textRange.startOffset)} ${quote(leaf.text)} ${info.icon}") }
    if (markers.isEmpty()) println("${opened.file.name}: no run markers")
}
