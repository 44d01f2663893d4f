/*
 * Stand-in for the IntelliJ platform's Navigatable: something the IDE can move the editor to.
 */
package com.intellij.pom;

public interface Navigatable {
    void navigate(boolean requestFocus);

    boolean canNavigate();

    boolean canNavigateToSource();
}
