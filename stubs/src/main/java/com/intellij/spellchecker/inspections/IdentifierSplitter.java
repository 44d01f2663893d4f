/*
 * Stand-in for the IntelliJ platform's IdentifierSplitter: the splitter that breaks identifiers
 * into words at underscores, digits and case changes: `parseHttpHeader` gives parse, Http and
 * Header, `HTTPServer` HTTP and Server, `snake_case` snake and case. There is one instance.
 */
package com.intellij.spellchecker.inspections;

import com.intellij.openapi.util.TextRange;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public final class IdentifierSplitter extends Splitter {
    private static final IdentifierSplitter instance = new IdentifierSplitter();
    /** A capitalised or lower-case word, or a run of capitals not followed by a lower-case letter. */
    private static final Pattern WORD = Pattern.compile("\\p{Lu}?\\p{Ll}+|\\p{Lu}+(?!\\p{Ll})");

    private IdentifierSplitter() {
    }

    public static IdentifierSplitter getInstance() {
        return instance;
    }

    @Override
    public void split(String text, TextRange range, Consumer<TextRange> consumer) {
        words(WORD, text, range, consumer);
    }
}
