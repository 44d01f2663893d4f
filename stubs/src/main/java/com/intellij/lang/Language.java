/*
 * Stand-in for the IntelliJ platform's Language: a named language that PSI, element types and
 * extensions are registered under. Two languages are equal only when they are the same object.
 */
package com.intellij.lang;

public abstract class Language {
    private final String id;

    protected Language(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    public String getDisplayName() {
        return id;
    }

    public boolean isCaseSensitive() {
        return false;
    }

    @Override
    public String toString() {
        return "Language: " + id;
    }
}
