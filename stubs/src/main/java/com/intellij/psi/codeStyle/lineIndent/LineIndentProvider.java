/*
 * Stand-in for the IntelliJ platform's LineIndentProvider: the indent of a new line at an offset,
 * for the languages it is suitable for.
 */
package com.intellij.psi.codeStyle.lineIndent;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

public interface LineIndentProvider {
    /** The indent, or null when the provider cannot tell. */
    String getLineIndent(Project project, Editor editor, Language language, int offset);

    boolean isSuitableFor(Language language);
}
