package tf.bop.tinto.intellij

/**
 * Result of locating the command: either [Found] or [Missing].
 */
sealed interface Located
