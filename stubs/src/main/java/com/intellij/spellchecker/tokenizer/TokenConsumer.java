/*
 * Stand-in for the IntelliJ platform's spellchecker TokenConsumer: the spellchecker's side of a
 * tokenizer, which takes an element's text and the splitter that breaks it into words.
 */
package com.intellij.spellchecker.tokenizer;

import com.intellij.psi.PsiElement;
import com.intellij.spellchecker.inspections.Splitter;

public abstract class TokenConsumer {
    public abstract void consumeToken(PsiElement element, Splitter splitter);
}
