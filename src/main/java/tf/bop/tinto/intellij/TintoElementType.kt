package tf.bop.tinto.intellij

import com.intellij.psi.tree.IElementType

/** Element type of the Tinto language. */
class TintoElementType(debugName: String) : IElementType(debugName, TintoLanguage)
