/*
 * Stand-in for the IntelliJ platform's HighlightSeverity: how serious an annotation is, by name.
 */
package com.intellij.lang.annotation;

public final class HighlightSeverity {
    public static final HighlightSeverity INFORMATION = new HighlightSeverity("INFORMATION");

    private final String name;

    private HighlightSeverity(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
