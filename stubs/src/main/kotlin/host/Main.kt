/*
 * The host's entry point, standing in for the IDE's start: `[--project DIR] COMMAND ARGS
 * [+ COMMAND ARGS ...]` runs the commands in order in one process with one project (the working
 * directory unless --project), so state carries from one command to the next. The command table
 * names every command; each group of commands lives in a file of its own.
 */
package host

import java.nio.file.Path
import kotlin.system.exitProcess

/** A command: runs on the host with its arguments and prints its result. */
typealias Command = (Host, List<String>) -> Unit

val COMMANDS: Map<String, Command> = mapOf(
    "filetype" to ::filetype,
    "tree" to ::tree,
    "highlight" to ::highlight,
    "colors" to ::colors,
    "fold" to ::fold,
    "structure" to ::structure,
    "breadcrumbs" to ::breadcrumbs,
    "navbar" to ::navbar,
    "spell" to ::spell,
    "icon" to ::icon,
    "type" to ::type,
    "enter" to ::enter,
    "comment" to ::comment,
    "codestyle" to ::codestyle,
    "template" to ::template,
    "settings" to ::settings,
    "open" to ::open,
    "lsp" to ::lsp,
    "run" to ::run,
    "gutter" to ::gutter,
    "console" to ::console,
    "new" to ::newFile,
    "bundles" to ::bundles,
    "format-on-save" to ::formatOnSave,
)

fun main(args: Array<String>) {
    val project = if (args.firstOrNull() == "--project") args.getOrNull(1) else null
    val commands = if (project != null) args.drop(2) else args.toList()
    try {
        runCommands(Host(Path.of(project ?: ""), configDirectory()), commands)
    } catch (e: IllegalArgumentException) {
        System.err.println("ide: ${e.message}")
        exitProcess(2)
    }
}

/** Runs [args], commands with their arguments joined by `+`, one after the other. */
fun runCommands(host: Host, args: List<String>) {
    val commands = args.fold(listOf(listOf<String>())) { all, arg ->
        if (arg == "+") all + listOf(listOf()) else all.dropLast(1) + listOf(all.last() + arg)
    }.filter { it.isNotEmpty() }
    if (commands.isEmpty()) {
        throw IllegalArgumentException("usage: ide [--project DIR] COMMAND ARGS [+ COMMAND ARGS ...]; commands: ${COMMANDS.keys.joinToString()}")
    }
    try {
        for (words in commands) {
            val command = COMMANDS[words[0]]
                ?: throw IllegalArgumentException("unknown command ${words[0]}; commands: ${COMMANDS.keys.joinToString()}")
            command(host, words.drop(1))
        }
    } finally {
        host.application.save()
    }
}

/** The one argument of a command, or its usage as the error. */
fun List<String>.only(usage: String): String = singleOrNull() ?: throw IllegalArgumentException("usage: $usage")

/** [text] in double quotes, with backslashes, quotes, newlines and tabs escaped. */
fun quote(text: String): String =
    "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t") + "\""
