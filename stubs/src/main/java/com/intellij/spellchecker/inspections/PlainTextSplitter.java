/*
 * Stand-in for the IntelliJ platform's PlainTextSplitter: breaks prose, such as a comment or a
 * string's text, into its words, the runs of letters (with apostrophes inside them). There is one
 * instance.
 */
package com.intellij.spellchecker.inspections;

import com.intellij.openapi.util.TextRange;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public class PlainTextSplitter extends Splitter {
    private static final PlainTextSplitter instance = new PlainTextSplitter();
    private static final Pattern WORD = Pattern.compile("\\p{L}+(?:'\\p{L}+)*");

    public static PlainTextSplitter getInstance() {
        return instance;
    }

    @Override
    public void split(String text, TextRange range, Consumer<TextRange> consumer) {
        words(WORD, text, range, consumer);
    }
}
