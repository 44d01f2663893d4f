/*
 * The host's plug-in loading, standing in for the IDE's: reads META-INF/plugin.xml from the class
 * path and holds what it declares, as the IDE does: extensions by extension point name with their
 * attributes, each created on first use (a Kotlin object through its INSTANCE field, a fieldName
 * through that static field, any other class through its no-arg constructor), and actions with
 * their groups. Language-scoped points are looked up for a language, by the language attribute.
 */
package host

import com.intellij.lang.Language
import com.intellij.openapi.actionSystem.AnAction
import java.lang.reflect.Modifier
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** One entry under <extensions>: its point's qualified name and its attributes. */
class Extension(val point: String, val attributes: Map<String, String>) {
    val language: String? get() = attributes["language"]

    /** The extension object, created on first use; null for an entry that names no class. */
    val instance: Any? by lazy {
        (attributes["implementation"] ?: attributes["implementationClass"] ?: attributes["instance"])
            ?.let { create(it, attributes["fieldName"]) }
    }
}

/** One <action>: its id, text, the groups it is added to, and the action object, made on first use. */
class ActionEntry(val id: String, val className: String, val text: String?, val groups: List<String>) {
    val instance: AnAction by lazy { create(className, null) as AnAction }
}

/** A Kotlin object's INSTANCE, a named static field, or a new instance through the no-arg constructor. */
private fun create(className: String, fieldName: String?): Any {
    val type = Class.forName(className)
    val field = type.declaredFields.firstOrNull {
        Modifier.isStatic(it.modifiers) && (it.name == fieldName || fieldName == null && it.name == "INSTANCE" && it.type == type)
    }
    return field?.get(null) ?: type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
}

class PluginRegistry(val id: String, val source: URL, val extensions: List<Extension>, val actions: List<ActionEntry>) {
    fun extensions(point: String): List<Extension> = extensions.filter { it.point == point }

    /** Every extension object of [point], for instance "com.intellij.fileTypeDetector". */
    inline fun <reified T> instances(point: String): List<T> = extensions(point).map { it.instance as T }

    /** The extension objects of a language-scoped [point] registered for [language]. */
    inline fun <reified T> forLanguage(point: String, language: Language): List<T> =
        extensions(point).filter { it.language == language.id }.map { it.instance as T }

    companion object {
        fun load(): PluginRegistry {
            val source = PluginRegistry::class.java.classLoader.getResource("META-INF/plugin.xml")
                ?: error("no META-INF/plugin.xml on the class path")
            val root = source.openStream().use {
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement
            }
            val extensions = root.elements("extensions").flatMap { block ->
                val namespace = block.getAttribute("defaultExtensionNs")
                block.elements().map { Extension("$namespace.${it.tagName}", it.attributeMap()) }
            }
            val actions = root.elements("actions").flatMap { it.elements("action") }.map { action ->
                ActionEntry(
                    action.getAttribute("id"),
                    action.getAttribute("class"),
                    action.getAttribute("text").ifEmpty { null },
                    action.elements("add-to-group").map { it.getAttribute("group-id") },
                )
            }
            return PluginRegistry(root.elements("id").single().textContent.trim(), source, extensions, actions)
        }

        private fun Element.attributeMap(): Map<String, String> =
            (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }
    }
}

/** The child elements, those named [tag] when given. */
fun Element.elements(tag: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
