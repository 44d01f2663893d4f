/*
 * Stand-in for the IntelliJ platform's SpellcheckingStrategy: a language's choice of tokenizer for
 * each PSI element. The shared tokenizers are for comments and for plain text, both split into
 * plain words, and for nothing (the default).
 */
package com.intellij.spellchecker.tokenizer;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.spellchecker.inspections.PlainTextSplitter;

public class SpellcheckingStrategy {
    public static final Tokenizer<PsiElement> EMPTY_TOKENIZER = new Tokenizer<>() {
        @Override
        public void tokenize(PsiElement element, TokenConsumer consumer) {
        }
    };
    public static final Tokenizer<PsiElement> TEXT_TOKENIZER = TokenizerBase.create(PlainTextSplitter.getInstance());

    protected final Tokenizer<PsiComment> myCommentTokenizer = TokenizerBase.create(PlainTextSplitter.getInstance());

    public Tokenizer<?> getTokenizer(PsiElement element) {
        return EMPTY_TOKENIZER;
    }
}
