/*
 * Stand-in for the IntelliJ platform's AnAction: a user action with its text, such as a menu entry
 * or a notification's link.
 */
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
    private final String text;

    protected AnAction() {
        this(null);
    }

    protected AnAction(String text) {
        this.text = text;
    }

    public String getTemplateText() {
        return text;
    }
}
