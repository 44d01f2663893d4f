package tf.bop.tinto.intellij

/** The configured paths of the tinto and go executables; empty when unset. */
data class TintoPaths(val tinto: String = "", val go: String = "")
