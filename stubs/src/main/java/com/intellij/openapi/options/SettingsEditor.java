/*
 * Stand-in for the IntelliJ platform's SettingsEditor: the form that edits a settings object, such
 * as a run configuration. The subclass builds the form and copies values between it and the object;
 * getComponent, resetFrom and applyTo are how the IDE drives it, and the form is built once.
 */
package com.intellij.openapi.options;

import javax.swing.JComponent;

public abstract class SettingsEditor<Settings> {
    private JComponent component;

    protected abstract void resetEditorFrom(Settings s);

    protected abstract void applyEditorTo(Settings s);

    protected abstract JComponent createEditor();

    public final JComponent getComponent() {
        if (component == null) {
            component = createEditor();
        }
        return component;
    }

    public final void resetFrom(Settings s) {
        resetEditorFrom(s);
    }

    public final void applyTo(Settings s) {
        applyEditorTo(s);
    }
}
