/*
 * Maps each file role to an icon path, loaded through IconLoader relative to TintoRole on first
 * read and kept afterwards.
 */
package tf.bop.tinto.intellij

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

/** The role of a Tinto file, with its icon loaded on first use. */
enum class TintoRole(val path: String) {
    SCRIPT("/icons/script.svg"),

    NAMESPACE("/icons/namespace.svg"),

    TEST("/icons/test.svg"),

    LOCK("/icons/lock.svg");

    val icon: Icon by lazy { IconLoader.getIcon(path, TintoRole::class.java) }
}
