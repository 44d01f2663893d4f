/*
 * Stand-in for the part of the IntelliJ platform's Enter handling that splits a bracket pair: when
 * the caret sits between two characters the language's EnterBetweenBracesDelegate pairs, the closer
 * goes to a line of its own and the delegate formats that line; the caret stays where it was, for
 * the Enter that follows.
 */
package com.intellij.codeInsight.editorActions.enter;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public final class EnterBetweenBracesHandler {
    private EnterBetweenBracesHandler() {
    }

    /** Splits the pair around the caret, if [delegate] pairs it; returns whether it did. */
    public static boolean splitBraces(EnterBetweenBracesDelegate delegate, PsiFile file, Editor editor, Language language) {
        Document document = editor.getDocument();
        CharSequence text = document.getCharsSequence();
        int caret = editor.getCaretModel().getOffset();
        if (caret == 0 || caret >= text.length() || !delegate.isBracePair(text.charAt(caret - 1), text.charAt(caret))) {
            return false;
        }
        document.insertString(caret, "\n");
        editor.getCaretModel().moveToOffset(caret);
        delegate.formatAtOffset(file, editor, caret + 1, language);
        return true;
    }
}
