package tf.bop.tinto.intellij

import com.intellij.psi.tree.IElementType

/** A lexer token type of [TintoLanguage]. */
class TintoTokenType(debugName: String) : IElementType(debugName, TintoLanguage)
