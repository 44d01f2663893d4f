/*
 * Turns the PSI location a user runs from into Tinto configuration settings, and recognises
 * existing configurations for that location so they are reused rather than duplicated.
 */
package tf.bop.tinto.intellij

import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.LazyRunConfigurationProducer
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.io.FileUtil
import com.intellij.psi.PsiElement

/** Creates saved Tinto run/test configurations from PSI locations. */
internal class TintoRunConfigurationProducer : LazyRunConfigurationProducer<TintoRunConfiguration>() {
    /**
     * single() throws unless the type holds exactly one factory, and TintoRunConfigurationType
     * registers just one.
     */
    override fun getConfigurationFactory(): ConfigurationFactory =
        TintoRunConfigurationType.instance().configurationFactories.single()

    override fun setupConfigurationFromContext(
        configuration: TintoRunConfiguration,
        context: ConfigurationContext,
        sourceElement: Ref<PsiElement>,
    ): Boolean {
        // Returning false when the location yields no settings means no Tinto configuration is
        // offered there.
        val settings = TintoRunTargets.settingsFor(context.psiLocation) ?: return false
        configuration.settings = settings
        configuration.name = TintoRunCommand.name(settings)
        return true
    }

    override fun isConfigurationFromContext(
        configuration: TintoRunConfiguration,
        context: ConfigurationContext,
    ): Boolean {
        val settings = TintoRunTargets.settingsFor(context.psiLocation) ?: return false
        val current = configuration.settings

        // Only mode and path are compared, so a configuration with its own arguments or working
        // directory still matches.
        return current.mode == settings.mode &&
            FileUtil.pathsEqual(current.path, settings.path)
    }
}
