/*
 * Holds a Tinto run configuration's options and exposes them as a TintoRunSettings value, which
 * the editor, the producer and the command builder read and write. Validation, the suggested name
 * and the execution state all start from that value.
 */
package tf.bop.tinto.intellij

import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.LocatableConfigurationBase
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project

/** A persisted Tinto run or test configuration. */
internal class TintoRunConfiguration(
    project: Project,
    factory: ConfigurationFactory,
    name: String,
) : LocatableConfigurationBase<TintoRunOptions>(project, factory, name) {
    /**
     * The factory's getOptionsClass makes the platform create TintoRunOptions, which is why this
     * cast holds.
     */
    override fun getOptions(): TintoRunOptions = super.getOptions() as TintoRunOptions

    /**
     * Each read builds a fresh snapshot. Null options become empty strings, and the stored mode
     * string is parsed back by TintoRunMode.of, which falls back to RUN.
     */
    var settings: TintoRunSettings
        get() =
            TintoRunSettings(
                mode = TintoRunMode.of(options.mode),
                path = options.path.orEmpty(),
                arguments = options.arguments.orEmpty(),
                workingDirectory = options.workingDirectory.orEmpty(),
            )
        set(value) {
            options.mode = value.mode.command
            options.path = value.path
            options.arguments = value.arguments
            options.workingDirectory = value.workingDirectory
        }

    override fun getConfigurationEditor(): SettingsEditor<out RunConfiguration> = TintoRunEditor()

    override fun checkConfiguration() {
        val current = settings
        // Only RUN needs a path, and TEST with a blank path passes and runs tinto test with no
        // target.
        if (current.mode == TintoRunMode.RUN && current.path.isBlank()) {
            throw RuntimeConfigurationError("Choose the Tinto script to run")
        }
    }

    override fun suggestedName(): String = TintoRunCommand.name(settings)

    override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState =
        TintoRunState(this, environment)
}
