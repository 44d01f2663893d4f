/*
 * Immutable run request: a mode and path, with arguments and working directory defaulting to
 * empty.
 */
package tf.bop.tinto.intellij

internal data class TintoRunSettings(
    val mode: TintoRunMode,
    val path: String,
    val arguments: String = "",
    val workingDirectory: String = "",
)
