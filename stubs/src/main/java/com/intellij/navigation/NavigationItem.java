/*
 * Stand-in for the IntelliJ platform's NavigationItem: a navigatable item with a name and a
 * presentation.
 */
package com.intellij.navigation;

import com.intellij.pom.Navigatable;

public interface NavigationItem extends Navigatable {
    String getName();

    ItemPresentation getPresentation();
}
