/*
 * Builds the Tinto TextMate bundle entry at bundles/tinto under the plugin directory. It returns
 * an empty list when the path is null.
 */
package tf.bop.tinto.intellij

import java.nio.file.Path

import org.jetbrains.plugins.textmate.api.TextMateBundleProvider

const val PLUGIN_ID = "tf.bop.tinto"

fun tintoBundles(pluginPath: Path?): List<TextMateBundleProvider.PluginBundle> =
    listOfNotNull(pluginPath?.let {
        TextMateBundleProvider.PluginBundle("Tinto", it.resolve("bundles").resolve("tinto"))
    })
