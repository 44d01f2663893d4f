/*
 * Gives TextMate the Tinto bundle, located from this plugin's install path as found by the plugin
 * manager. If the plugin can't be found, the path is null and no bundles are returned.
 */
package tf.bop.tinto.intellij

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import org.jetbrains.plugins.textmate.api.TextMateBundleProvider

class TintoTextMateBundleProvider : TextMateBundleProvider {

    override fun getBundles(): List<TextMateBundleProvider.PluginBundle> =
        tintoBundles(PluginManagerCore.getPlugin(PluginId.getId(PLUGIN_ID))?.pluginPath)
}
