/*
 * Stand-in for the IntelliJ platform's EnterBetweenBracesDelegate: decides, for a language, which
 * brackets Enter splits, and how the line is formatted afterwards. By default it pairs round and
 * curly brackets and formats nothing, as there is no formatter here.
 */
package com.intellij.codeInsight.editorActions.enter;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public class EnterBetweenBracesDelegate {
    protected boolean isBracePair(char lBrace, char rBrace) {
        return lBrace == '(' && rBrace == ')' || lBrace == '{' && rBrace == '}';
    }

    protected void formatAtOffset(PsiFile file, Editor editor, int offset, Language language) {
    }
}
