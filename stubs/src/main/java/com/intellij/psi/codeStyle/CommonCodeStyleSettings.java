/*
 * Stand-in for the IntelliJ platform's CommonCodeStyleSettings: a language's code style settings,
 * with the indent options nested in it.
 */
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;

public class CommonCodeStyleSettings {
    private final Language language;

    public CommonCodeStyleSettings(Language language) {
        this.language = language;
    }

    public Language getLanguage() {
        return language;
    }

    /** Indentation: tabs or spaces, and the widths. */
    public static class IndentOptions {
        public boolean USE_TAB_CHARACTER = false;
        public int TAB_SIZE = 4;
        public int INDENT_SIZE = 4;
        public int CONTINUATION_INDENT_SIZE = 8;
    }
}
