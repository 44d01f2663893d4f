/*
 * Stand-in for the IntelliJ platform's CodeFoldingSettings: the user's "collapse by default"
 * choices, one instance for the IDE. Imports start collapsed and doc comments do not, as in a fresh
 * IDE.
 */
package com.intellij.codeInsight.folding;

public class CodeFoldingSettings {
    private static final CodeFoldingSettings instance = new CodeFoldingSettings();

    public boolean COLLAPSE_IMPORTS = true;
    public boolean COLLAPSE_DOC_COMMENTS = false;

    public static CodeFoldingSettings getInstance() {
        return instance;
    }
}
