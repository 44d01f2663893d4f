/*
 * Stand-in for the IntelliJ platform's ComponentManager: something that hands out services by
 * class, such as the application.
 */
package com.intellij.openapi.components;

public interface ComponentManager {
    <T> T getService(Class<T> serviceClass);
}
