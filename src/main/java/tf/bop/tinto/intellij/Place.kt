package tf.bop.tinto.intellij

/** Where a declaration lives. */
internal enum class Place { TOP, BLOCK, STRUCT, CLASS, TRAIT, ENUM, EXTEND }
