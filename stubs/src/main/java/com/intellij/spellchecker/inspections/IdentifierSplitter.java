/*
 * Stand-in for the IntelliJ platform's IdentifierSplitter: the splitter that breaks identifiers,
 * such as camelCase or snake_case names, into words. There is one instance.
 */
package com.intellij.spellchecker.inspections;

public final class IdentifierSplitter extends Splitter {
    private static final IdentifierSplitter instance = new IdentifierSplitter();

    private IdentifierSplitter() {
    }

    public static IdentifierSplitter getInstance() {
        return instance;
    }
}
