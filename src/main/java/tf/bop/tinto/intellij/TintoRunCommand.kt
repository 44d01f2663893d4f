/*
 * Builds the process command line for a Tinto run or test configuration from its settings and the
 * located executable, and derives the configuration's display name.
 */
package tf.bop.tinto.intellij

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.util.execution.ParametersListUtil
import java.io.File

/** Builds Tinto command lines for run and test targets. */
internal object TintoRunCommand {
    fun commandLine(
        settings: TintoRunSettings,
        located: Found,
        projectDirectory: String?,
    ): GeneralCommandLine {
        val commandLine = GeneralCommandLine(located.command, settings.mode.command)

        if (settings.path.isNotBlank()) {
            commandLine.addParameter(settings.path)
        }
        if (settings.mode == TintoRunMode.RUN) {
            // Program arguments apply only in RUN mode, and the string is split on spaces with
            // quoted parts kept together.
            commandLine.addParameters(ParametersListUtil.parse(settings.arguments))
        }

        val directory =
            settings.workingDirectory.ifBlank {
                // The fallback order is the explicit directory, then the project directory, then
                // the path's parent, and with none set no directory is applied. For example, path
                // scripts/a.to with no project gives scripts.
                projectDirectory ?: File(settings.path).parent ?: ""
            }
        if (directory.isNotBlank()) {
            commandLine.withWorkDirectory(directory)
        }

        return commandLine
            .withEnvironment(located.environment)
            .withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE)
    }

    fun name(settings: TintoRunSettings): String {
        val fileName = File(settings.path).name.ifEmpty { settings.path }

        return when (settings.mode) {
            TintoRunMode.RUN -> fileName
            // With a blank path this gives "tinto test", because trimEnd drops the trailing space.
            TintoRunMode.TEST -> "tinto test $fileName".trimEnd()
        }
    }
}
