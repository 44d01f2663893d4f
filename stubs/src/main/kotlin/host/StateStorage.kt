/*
 * The host's storage of persistent state, standing in for the IDE's: a service marked @State is
 * loaded from its storage file in the config directory when the host creates it, and written back
 * there when the host saves. A file holds <component name="NAME"> elements, one per state, each
 * with an <option name="PROPERTY" value="VALUE"/> per property of the state object that has a
 * getter and a setter (BaseState's string delegates); a property never set is left out.
 */
package host

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import java.beans.Introspector
import java.beans.PropertyDescriptor
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Element

/** The @State of [component]'s class, or null for a service that keeps no state. */
fun stateOf(component: Any): State? = component.javaClass.getAnnotation(State::class.java)

/** The storage file of [state] in [configDir]. */
private fun storageFile(state: State, configDir: Path): Path = configDir.resolve(state.storages.first().value)

/** [component]'s state object. */
private fun stateObject(component: Any): Any = (component as PersistentStateComponent<*>).state!!

/** The stored properties of [state]: those with a getter and a setter, declared below BaseState. */
private fun properties(state: Any): List<PropertyDescriptor> =
    Introspector.getBeanInfo(state.javaClass, BaseState::class.java).propertyDescriptors
        .filter { it.readMethod != null && it.writeMethod != null }

/** The properties of [component]'s state and their values, by name. */
fun stateValues(component: Any): Map<String, Any?> =
    stateObject(component).let { state -> properties(state).associate { it.name to it.readMethod.invoke(state) } }

/** Sets [component]'s state from its storage file, when there is one that names it. */
fun loadState(component: Any, configDir: Path) {
    val state = stateOf(component) ?: return
    val file = storageFile(state, configDir)
    if (!Files.isRegularFile(file)) return
    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).documentElement
    val element = root.elements("component").firstOrNull { it.getAttribute("name") == state.name } ?: return
    val options = element.elements("option").associate { it.getAttribute("name") to it.getAttribute("value") }
    val stateObject = stateObject(component)
    for (property in properties(stateObject)) {
        options[property.name]?.let { property.writeMethod.invoke(stateObject, it) }
    }
}

/** Writes the state of [components], each marked @State, one storage file at a time. */
fun saveStates(components: Collection<Any>, configDir: Path) {
    components.groupBy { storageFile(stateOf(it)!!, configDir) }.forEach { (file, group) ->
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        val root = document.appendChild(document.createElement("application"))
        for (component in group) {
            val element = root.appendChild(document.createElement("component")) as Element
            element.setAttribute("name", stateOf(component)!!.name)
            stateValues(component).filterValues { it != null }.forEach { (name, value) ->
                val option = element.appendChild(document.createElement("option")) as Element
                option.setAttribute("name", name)
                option.setAttribute("value", value.toString())
            }
        }
        Files.createDirectories(file.parent)
        TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.INDENT, "yes")
            setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
        }.transform(DOMSource(document), StreamResult(file.toFile()))
    }
}
