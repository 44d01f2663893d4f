/*
 * Stand-in for the IntelliJ platform's spellchecker Tokenizer: what turns a PSI element of type T
 * into the words the spellchecker reads.
 */
package com.intellij.spellchecker.tokenizer;

import com.intellij.psi.PsiElement;

public abstract class Tokenizer<T extends PsiElement> {
}
