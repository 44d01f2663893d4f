/*
 * Stand-in for the IntelliJ platform's service<T>() functions: fetch a service by its class, from a
 * given component manager or from the application.
 */
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().service<T>()
