package tf.bop.tinto.intellij

/** Import paths for Tinto and Go sources; empty when unset. */
data class TintoPaths(val tinto: String = "", val go: String = "")
