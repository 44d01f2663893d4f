/*
 * Packs lexer state stacks into single int states: encode gives each distinct stack prefix a
 * 1-based id, decode copies it back, and both lock the object because they share ids and stacks.
 */
package tf.bop.tinto.intellij

object TintoLexerStates {
    private val ids = mutableMapOf<List<Int>, Int>()
    private val stacks = mutableListOf<IntArray>()

    private const val LIMIT = 1_048_576

    /** The state returned once [LIMIT] distinct lexer stacks have been encoded. */
    const val UNKNOWN = Int.MAX_VALUE

    @Synchronized
    fun encode(stack: IntArray, depth: Int): Int {
        if (depth == 0) return 0
        val key = stack.copyOf(depth).toList()
        return ids.getOrPut(key) {
            // This returns from encode itself, so nothing is stored for the key.
            if (stacks.size >= LIMIT) return UNKNOWN
            stacks.add(key.toIntArray())
            stacks.size
        }
    }

    @Synchronized
    fun decode(state: Int): IntArray {
        if (state <= 0 || state > stacks.size) return IntArray(0)
        return stacks[state - 1].copyOf()
    }
}
