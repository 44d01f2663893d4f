/*
 * Stand-in for the IntelliJ platform's LanguageFileType: the file type of a language's source
 * files.
 */
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;

public abstract class LanguageFileType implements FileType {
    private final Language language;

    protected LanguageFileType(Language language) {
        this.language = language;
    }

    public final Language getLanguage() {
        return language;
    }
}
