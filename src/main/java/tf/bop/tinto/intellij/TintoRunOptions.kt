/*
 * Holds a run configuration's persisted string fields; mode defaults to the run command and the
 * others to empty.
 */
package tf.bop.tinto.intellij

import com.intellij.execution.configurations.LocatableRunConfigurationOptions

class TintoRunOptions : LocatableRunConfigurationOptions() {
    var mode by string(TintoRunMode.RUN.command)
    var path by string("")
    var arguments by string("")
    var workingDirectory by string("")
}
