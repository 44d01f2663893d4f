/*
 * Stand-in for the IntelliJ platform's BaseState: a state object whose properties are declared
 * through delegates. Each string() delegate stores its property's value in the object's map, keyed
 * by the property name; a property never set reads as its default.
 */
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BaseState {
    private val values = LinkedHashMap<String, Any?>()

    protected fun string(defaultValue: String? = null): ReadWriteProperty<BaseState, String?> =
        StringProperty(defaultValue)

    private class StringProperty(private val defaultValue: String?) : ReadWriteProperty<BaseState, String?> {
        override fun getValue(thisRef: BaseState, property: KProperty<*>): String? =
            if (property.name in thisRef.values) thisRef.values[property.name] as String? else defaultValue

        override fun setValue(thisRef: BaseState, property: KProperty<*>, value: String?) {
            thisRef.values[property.name] = value
        }
    }
}
