/*
 * Stand-in for the IntelliJ platform's Project: an open project, which the host provides.
 */
package com.intellij.openapi.project;

public interface Project {
    /** The project's directory, or null when it has none. */
    String getBasePath();

    boolean isDisposed();
}
