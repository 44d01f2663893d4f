/*
 * Stand-in for the IntelliJ platform's StructureAwareNavBarModelExtension: a language's contribution
 * to the navigation bar, the text and icon of each item it knows.
 */
package com.intellij.ide.navigationToolbar

import com.intellij.lang.Language
import javax.swing.Icon

abstract class StructureAwareNavBarModelExtension {
    abstract val language: Language

    abstract fun getPresentableText(item: Any?): String?

    open fun getIcon(item: Any?): Icon? = null
}
