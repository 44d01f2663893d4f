/*
 * Stand-in for the IntelliJ platform's Configurable: one page of the Settings dialog, which builds
 * its form, reports edits, applies them and resets the form from the stored values.
 */
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable {
    String getDisplayName();

    JComponent createComponent();

    boolean isModified();

    void apply();

    default void reset() {
    }

    default void disposeUIResources() {
    }
}
