/*
 * Stand-in for the IntelliJ platform's spellchecker Tokenizer: what turns a PSI element of type T
 * into the words the spellchecker reads, by handing the element's text to a token consumer with
 * the splitter that breaks it into words.
 */
package com.intellij.spellchecker.tokenizer;

import com.intellij.psi.PsiElement;

public abstract class Tokenizer<T extends PsiElement> {
    public abstract void tokenize(T element, TokenConsumer consumer);
}
