/*
 * Maps each PSI element to a spellchecker tokenizer by the kind TintoSpelling gives it. Comments
 * use the inherited comment tokenizer and text the plain text one. NONE yields no words. The
 * `when` covers every Kind, so a new kind needs a branch here.
 */
package tf.bop.tinto.intellij

import com.intellij.psi.PsiElement
import com.intellij.spellchecker.inspections.IdentifierSplitter
import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy
import com.intellij.spellchecker.tokenizer.Tokenizer
import com.intellij.spellchecker.tokenizer.TokenizerBase

/**
 * Which pieces of a Tinto file the spellchecker reads, chosen by the kind [TintoSpelling] gives each
 * element. Names are split as identifiers.
 */
class TintoSpellcheckingStrategy : SpellcheckingStrategy() {
    companion object {
        /**
         * Built once and shared by all calls. IdentifierSplitter breaks compound names into words
         * before they are checked.
         */
        private val NAMES: Tokenizer<PsiElement> = TokenizerBase.create(IdentifierSplitter.getInstance())
    }

    override fun getTokenizer(element: PsiElement): Tokenizer<*> = when (TintoSpelling.kindOf(element)) {
        TintoSpelling.Kind.COMMENT -> myCommentTokenizer
        TintoSpelling.Kind.TEXT -> TEXT_TOKENIZER
        TintoSpelling.Kind.NAME -> NAMES
        TintoSpelling.Kind.NONE -> EMPTY_TOKENIZER
    }
}
