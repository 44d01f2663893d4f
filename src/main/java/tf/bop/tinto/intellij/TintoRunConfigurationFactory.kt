/*
 * Creates Tinto run configurations, including the template, and tells the platform which options
 * class to store them in.
 */
package tf.bop.tinto.intellij

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project

internal class TintoRunConfigurationFactory(type: ConfigurationType) :
    ConfigurationFactory(type) {
    /**
     * The platform records this factory id with stored configurations.
     */
    override fun getId(): String = "Tinto"

    override fun createTemplateConfiguration(project: Project): RunConfiguration =
        TintoRunConfiguration(project, this, "Tinto")

    override fun getOptionsClass(): Class<TintoRunOptions> = TintoRunOptions::class.java
}
