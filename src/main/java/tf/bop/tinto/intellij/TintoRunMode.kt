/*
 * command is both the CLI subcommand and the persisted value, while title is what the editor
 * shows.
 */
package tf.bop.tinto.intellij

internal enum class TintoRunMode(
    val command: String,
    val title: String,
) {
    RUN("run", "Run a script"),
    TEST("test", "Run the tests");

    override fun toString(): String = title

    companion object {
        fun of(command: String?): TintoRunMode = entries.firstOrNull { it.command == command } ?: RUN
    }
}
