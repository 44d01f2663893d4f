/*
 * Registers the Tinto run configuration type with its id, name, description and file icon, and
 * holds its single factory.
 */
package tf.bop.tinto.intellij

import com.intellij.execution.configurations.ConfigurationTypeBase
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.openapi.util.NotNullLazyValue

internal class TintoRunConfigurationType :
    ConfigurationTypeBase(
        ID,
        "Tinto",
        "Runs a Tinto script with tinto run, or the tests of a file or directory with tinto test",
        NotNullLazyValue.createValue { TintoIcons.FILE },
    ) {
    init {
        addFactory(TintoRunConfigurationFactory(this))
    }

    companion object {
        const val ID = "TintoRunConfiguration"

        /**
         * Looks up the instance the platform registered rather than creating a new one.
         */
        fun instance(): TintoRunConfigurationType =
            ConfigurationTypeUtil.findConfigurationType(TintoRunConfigurationType::class.java)
    }
}
