/*
 * Stand-in for the IntelliJ platform's LanguageCodeStyleSettingsProvider: a language's code style
 * defaults and the code sample shown for each group of settings.
 */
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;

public abstract class LanguageCodeStyleSettingsProvider {
    public enum SettingsType {
        INDENT_SETTINGS,
        SPACING_SETTINGS,
        WRAPPING_AND_BRACES_SETTINGS,
        BLANK_LINES_SETTINGS,
        COMMENTER_SETTINGS,
        LANGUAGE_SPECIFIC
    }

    public abstract Language getLanguage();

    public abstract String getCodeSample(SettingsType settingsType);

    public void customizeDefaults(CommonCodeStyleSettings commonSettings, CommonCodeStyleSettings.IndentOptions indentOptions) {
    }
}
