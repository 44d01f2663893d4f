/*
 * Stand-in for the IntelliJ platform's spellchecker Splitter: how a piece of text is broken into
 * the words that are checked, each given as its range in the text.
 */
package com.intellij.spellchecker.inspections;

import com.intellij.openapi.util.TextRange;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Splitter {
    /** Gives [consumer] the range of each word in [text] within [range]. */
    public abstract void split(String text, TextRange range, Consumer<TextRange> consumer);

    /** Gives [consumer] the range of each match of [word] in [text] within [range]. */
    protected static void words(Pattern word, String text, TextRange range, Consumer<TextRange> consumer) {
        Matcher match = word.matcher(text).region(range.getStartOffset(), range.getEndOffset());
        while (match.find()) {
            consumer.accept(new TextRange(match.start(), match.end()));
        }
    }
}
