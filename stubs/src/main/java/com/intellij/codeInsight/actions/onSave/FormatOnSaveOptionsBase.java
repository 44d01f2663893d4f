/*
 * Stand-in for the IntelliJ platform's FormatOnSaveOptionsBase: the "reformat on save" options.
 * Only DefaultsProvider is used: an extension that names the file types reformatted on save unless
 * the user says otherwise.
 */
package com.intellij.codeInsight.actions.onSave;

import com.intellij.openapi.fileTypes.FileType;
import java.util.Collection;

public abstract class FormatOnSaveOptionsBase {
    public interface DefaultsProvider {
        Collection<? extends FileType> getFileTypesFormattedOnSaveByDefault();
    }
}
