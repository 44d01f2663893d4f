/*
 * Loads the Tinto file icon from plugin resources once, for shared use.
 */
package tf.bop.tinto.intellij

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object TintoIcons {
    @JvmField
    val FILE: Icon = IconLoader.getIcon("/icons/tinto.svg", TintoIcons::class.java)
}
