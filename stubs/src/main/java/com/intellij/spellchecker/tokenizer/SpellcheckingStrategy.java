/*
 * Stand-in for the IntelliJ platform's SpellcheckingStrategy: a language's choice of tokenizer for
 * each PSI element. The shared tokenizers are for comments, for plain text, and for nothing (the
 * default).
 */
package com.intellij.spellchecker.tokenizer;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;

public class SpellcheckingStrategy {
    public static final Tokenizer<PsiElement> EMPTY_TOKENIZER = new Tokenizer<>() {
    };
    public static final Tokenizer<PsiElement> TEXT_TOKENIZER = new Tokenizer<>() {
    };

    protected final Tokenizer<PsiComment> myCommentTokenizer = new Tokenizer<>() {
    };

    public Tokenizer<?> getTokenizer(PsiElement element) {
        return EMPTY_TOKENIZER;
    }
}
