package tf.bop.tinto.intellij

/**
 * Successful lookup: the command to run and the environment it needs.
 */
data class Found(val command: String, val environment: Map<String, String>) : Located
