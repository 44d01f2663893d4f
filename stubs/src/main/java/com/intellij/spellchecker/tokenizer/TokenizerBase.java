/*
 * Stand-in for the IntelliJ platform's TokenizerBase: a tokenizer that reads an element's whole
 * text through one splitter.
 */
package com.intellij.spellchecker.tokenizer;

import com.intellij.psi.PsiElement;
import com.intellij.spellchecker.inspections.Splitter;

public class TokenizerBase<T extends PsiElement> extends Tokenizer<T> {
    private final Splitter splitter;

    public TokenizerBase(Splitter splitter) {
        this.splitter = splitter;
    }

    public static <T extends PsiElement> TokenizerBase<T> create(Splitter splitter) {
        return new TokenizerBase<>(splitter);
    }

    @Override
    public void tokenize(T element, TokenConsumer consumer) {
        consumer.consumeToken(element, splitter);
    }
}
