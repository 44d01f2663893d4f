/*
 * Launches a run configuration as an external process. It locates the executable through
 * locateTinto, using the configured paths, the PATH variable, the user's home directory and the
 * project base. It then builds a command line from the configuration's settings and returns a
 * colored process handler for it.
 */
package tf.bop.tinto.intellij

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessHandlerFactory
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.util.EnvironmentUtil

internal class TintoRunState(private val configuration: TintoRunConfiguration, environment: ExecutionEnvironment) :
    CommandLineState(environment) {
    override fun startProcess(): ProcessHandler {
        val project = configuration.project
        val located = locateTinto(
            currentPaths(),
            EnvironmentUtil.getValue("PATH"),
            System.getProperty("user.home"),
            project.basePath,
        )
        // locateTinto yields Found or Missing; anything not Found is treated as Missing, and its
        // message aborts the launch as an ExecutionException.
        val executable = located as? Found ?: throw ExecutionException((located as Missing).message)
        val commandLine = TintoRunCommand.commandLine(configuration.settings, executable, project.basePath)
        val processHandler = ProcessHandlerFactory.getInstance().createColoredProcessHandler(commandLine)
        // The terminated listener reports the process exit code when the process ends.
        ProcessTerminatedListener.attach(processHandler)
        return processHandler
    }
}
