/*
 * Stand-in for the IntelliJ platform's Application: the running IDE as a component manager, from
 * which application-level services are fetched.
 */
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;

public interface Application extends ComponentManager {
}
